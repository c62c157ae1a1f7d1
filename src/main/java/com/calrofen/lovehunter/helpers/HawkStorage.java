/*
 * Keeps the login token, an image URI and the user's profile fields in Hawk key-value storage,
 * which is encrypted, backed by SharedPreferences and serialised with Gson. hawkInit must run
 * before the other methods, because they call Hawk directly. The profile writers store thirteen
 * fixed keys, some renamed: getSex goes to "gender", getSacrifice to "targetGender",
 * getTimeRangeStart to "timeStart" and getTimeRangeEnd to "timeEnd".
 */
package com.calrofen.lovehunter.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.calrofen.lovehunter.models.HLUser;
import com.orhanobut.hawk.Hawk;
import com.orhanobut.hawk.HawkBuilder;
import com.orhanobut.hawk.LogLevel;
import com.orhanobut.hawk.Parser;

import java.lang.reflect.Type;

public class HawkStorage {


    /**
     * One shared parser, given to Hawk in hawkInit, handles every put and get.
     */
    private static GsonParser gsonParser = new GsonParser(new com.google.gson.Gson());

    public static void hawkInit(Context context){
        Hawk.init(context)
                .setPassword("HAWK_PASSWORD_PLACEHOLDER")
                .setEncryptionMethod(HawkBuilder.EncryptionMethod.HIGHEST)
                .setStorage(HawkBuilder.newSharedPrefStorage(context))
                .setLogLevel(LogLevel.FULL)
                .setParser(gsonParser)
                .build();
    }

    public static void saveGcmId(String gcmId) {
        Hawk.put("gcmId", gcmId);
    }

    /**
     * The write runs on a new thread, so this returns before the token is stored, and a getToken
     * call straight after may still see the old value.
     */
    public static void setToken(final String token){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Hawk.put("token",token);
            }
        }).start();
    }

    /**
     * Returns null when no token has been stored.
     */
    public static String getToken(){
        return Hawk.get("token");
    }

    public static void removeToken(){
        Hawk.remove("token");
    }

    public static void setImageUri(String imageUri){
        Hawk.put("imageUri",imageUri);
    }

    public static String getImageUri(){
        return Hawk.get("imageUri");
    }

    public static void removeImageUri(){
        Hawk.remove("imageUri");
    }

    /**
     * Writes the same keys as writeToHawk but on a new thread, so the caller does not wait for the
     * encrypted writes to finish.
     */
    public static void writeToHawkThread(final HLUser profile){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Hawk.put("name", profile.getName());
                Hawk.put("photo", profile.getPhoto());
                Hawk.put("dob", profile.getDob());
                Hawk.put("gender", profile.getSex());
                Hawk.put("targetGender", profile.getSacrifice());
                Hawk.put("ageRangeStart", profile.getAgeRangeStart());
                Hawk.put("ageRangeEnd", profile.getAgeRangeEnd());
                Hawk.put("target", profile.getTarget());
                Hawk.put("language", profile.getLanguage());
                Hawk.put("shots", profile.getShots());
                Hawk.put("timeStart", profile.getTimeRangeStart());
                Hawk.put("timeEnd", profile.getTimeRangeEnd());
                Hawk.put("phone", profile.getPhone());
            }
        }).start();
    }

    public static void writeToHawk(HLUser profile){
        Hawk.put("name", profile.getName());
        Hawk.put("photo", profile.getPhoto());
        Hawk.put("dob", profile.getDob());
        Hawk.put("gender", profile.getSex());
        Hawk.put("targetGender", profile.getSacrifice());
        Hawk.put("ageRangeStart", profile.getAgeRangeStart());
        Hawk.put("ageRangeEnd", profile.getAgeRangeEnd());
        Hawk.put("target", profile.getTarget());
        Hawk.put("language", profile.getLanguage());
        Hawk.put("shots", profile.getShots());
        Hawk.put("timeStart", profile.getTimeRangeStart());
        Hawk.put("timeEnd", profile.getTimeRangeEnd());
        Hawk.put("phone", profile.getPhone());
    }

    public static class GsonParser implements Parser {

        private final Gson gson;

        public GsonParser(Gson gson
        ) {
            this.gson = gson;
        }

        @Override
        public <T> T fromJson(String content, Type type) throws JsonSyntaxException {
            // Null or empty stored content yields null without reaching Gson; malformed content
            // makes gson.fromJson throw JsonSyntaxException.
            if (TextUtils.isEmpty(content)){
                return null;
            }
            return gson.fromJson(content, type);
        }

        @Override public String toJson(Object body) {
            return gson.toJson(body);

        }
    }
}
