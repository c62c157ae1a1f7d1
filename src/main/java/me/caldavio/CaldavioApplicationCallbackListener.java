/*
 * Detects when the whole app leaves the foreground by counting started activities per class name.
 * After each start or stop it checks whether every count is zero. If so, it saves Partner to the
 * shared preferences file and stops the CaldavioOverlay service. Caldavio.setContext registers one
 * instance for each application. After a start the checked count is at least 1, so only a stop can
 * lead to the save.
 */
package me.caldavio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;

import me.caldavio.model.Partner;

public class CaldavioApplicationCallbackListener implements Application.ActivityLifecycleCallbacks {
    /**
     * Keys come from getLocalClassName; values never drop below 0 because onActivityStopped clamps
     * at zero.
     */
    HashMap<String, Integer> activities = new HashMap<>();

    CaldavioApplicationCallbackListener() {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStarted(Activity activity) {
        // Started instances are counted per class, so two instances of one class share one entry.
        Integer started = this.activities.get(activity.getLocalClassName());
        this.activities.put(activity.getLocalClassName(), started == null ? 1 : started + 1);
        applicationStatus(activity);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityResumed(Activity activity) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityPaused(Activity activity) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStopped(Activity activity) {
        // A stopped instance is taken off its count; a class at 0 is kept in the map rather than removed.
        Integer started = this.activities.get(activity.getLocalClassName());
        this.activities.put(activity.getLocalClassName(), started == null || started == 0 ? 0 : started - 1);
        applicationStatus(activity);
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Returns true when the map is empty or every class count is 0. For example, {Main=0,
     * CaldavioActivity=1} gives false.
     */
    private boolean isBackGround() {
        Iterator<String> iterator = this.activities.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (this.activities.get(key).intValue() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * stopService only asks the system to stop the overlay service; if that service is not
     * running, the call does nothing.
     */
    private void applicationStatus(Activity activity) {
        if (isBackGround()) {
            SharedPreferences prefs = activity.getSharedPreferences("com.caldavio.caldavioLib", 0);
            Partner.getInstance().saveToPhone(prefs);
            Intent stopIntent = new Intent(activity, CaldavioOverlay.class);
            activity.stopService(stopIntent);
        }
    }
}
