/*
 * Copies profile fields into HLApplication.currentProfile inside a write transaction on
 * HLApplication.realm, either from values kept in Hawk storage or from an HLUser. Each writer
 * commits first and only then calls the supplied PostWriteExecutor with Bundle.EMPTY, so callers
 * get a completion signal but no data. A Realm instance is bound to the thread that opened it, so
 * these methods must run on that thread.
 */
package com.calrofen.lovehunter.helpers;

import android.os.Bundle;
import android.util.Log;

import com.calrofen.lovehunter.HLApplication;
import com.calrofen.lovehunter.models.HLUser;
import com.calrofen.lovehunter.preferences.UsersLocalData;
import com.orhanobut.hawk.Hawk;

public class HLRealm {
    /**
     * Callback run after a successful commit. Both writers pass it an empty bundle.
     */
    public interface PostWriteExecutor {
        void execute(Bundle bundle);
    }

    /**
     * Reads each field by its Hawk key: gender feeds setSex and targetGender feeds setSacrifice.
     * Unlike writeToRealmFromBundle, it leaves unlimitedShots untouched. Any exception is logged
     * and swallowed, and then the callback is not run, so callers cannot rely on it firing.
     */
    public static void writeToRealmFromHawk(PostWriteExecutor postWriteExecutor) {
        Log.w("realm", "writeToRealmFromHawk start");
        try {
            HLApplication.realm.beginTransaction();
            HLApplication.currentProfile.setPhone(Hawk.get("phone"));
            HLApplication.currentProfile.setName(Hawk.get("name"));
            HLApplication.currentProfile.setPhoto(Hawk.get("photo"));
            HLApplication.currentProfile.setDob(Hawk.get("dob"));
            HLApplication.currentProfile.setSex(Hawk.get("gender"));
            HLApplication.currentProfile.setSacrifice(Hawk.get("targetGender"));
            HLApplication.currentProfile.setAgeRangeStart(Hawk.get("ageRangeStart"));
            HLApplication.currentProfile.setAgeRangeEnd(Hawk.get("ageRangeEnd"));
            HLApplication.currentProfile.setTimeRangeStart(Hawk.get("timeStart"));
            HLApplication.currentProfile.setTimeRangeEnd(Hawk.get("timeEnd"));
            HLApplication.currentProfile.setTargetLove(Hawk.get("love"));
            HLApplication.currentProfile.setTargetFriendship(Hawk.get("friendship"));
            HLApplication.currentProfile.setTargetFlirtation(Hawk.get("flirtation"));
            HLApplication.currentProfile.setLanguage(Hawk.get("language"));
            HLApplication.currentProfile.setShots(Hawk.get("shots"));
            HLApplication.currentProfile.setStatus(Hawk.get("status"));
            HLApplication.realm.commitTransaction();
            postWriteExecutor.execute(Bundle.EMPTY);
            Log.w("realm", "writeToRealmFromHawk success");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every profile field from user, including unlimitedShots. There is no catch here, so a
     * failure propagates to the caller and the callback is skipped.
     */
    public static void writeToRealmFromBundle(HLUser user, PostWriteExecutor postWriteExecutor) {
        Log.w("realm", "writeToRealmFromHawk start");
        HLApplication.realm.beginTransaction();
        HLApplication.currentProfile.setPhone(user.getPhone());
        HLApplication.currentProfile.setName(user.getName());
        HLApplication.currentProfile.setPhoto(user.getPhoto());
        HLApplication.currentProfile.setDob(user.getDob());
        HLApplication.currentProfile.setSex(user.getSex());
        HLApplication.currentProfile.setSacrifice(user.getSacrifice());
        HLApplication.currentProfile.setAgeRangeStart(user.getAgeRangeStart());
        HLApplication.currentProfile.setAgeRangeEnd(user.getAgeRangeEnd());
        HLApplication.currentProfile.setTimeRangeStart(user.getTimeRangeStart());
        HLApplication.currentProfile.setTimeRangeEnd(user.getTimeRangeEnd());
        HLApplication.currentProfile.setTargetLove(user.getTargetLove());
        HLApplication.currentProfile.setTargetFriendship(user.getTargetFriendship());
        HLApplication.currentProfile.setTargetFlirtation(user.getTargetFlirtation());
        HLApplication.currentProfile.setLanguage(user.getLanguage());
        HLApplication.currentProfile.setShots(user.getShots());
        HLApplication.currentProfile.setUnlimitedShots(user.isUnlimitedShots());
        HLApplication.currentProfile.setStatus(user.getStatus());
        HLApplication.realm.commitTransaction();
        // The hunt time window is kept in UsersLocalData as well, alongside Realm (AppService may
        // not run yet, as after the tour).
        UsersLocalData.saveEndTimeHunt(HLApplication.appContext, user.getTimeRangeEnd());
        // Both hunt times are saved after the commit and before the callback, so the callback runs
        // with them already stored.
        UsersLocalData.saveStartTimeHunt(HLApplication.appContext, user.getTimeRangeStart());
        postWriteExecutor.execute(Bundle.EMPTY);
        Log.w("realm", "writeToRealmFromHawk success");
    }

    public static void addBlockedUser() {
    }
}
