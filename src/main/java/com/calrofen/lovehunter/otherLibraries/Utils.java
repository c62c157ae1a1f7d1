/*
 * Stores small app values in the private SharedPreferences file "love_hunter": two strings, three
 * boolean flags and four longs, each with a save and get pair on its own key. Every save commits
 * synchronously on the calling thread. Every getter falls back to "", false or 0 when its key has
 * never been written.
 */
package com.calrofen.lovehunter.otherLibraries;

import android.content.Context;
import android.content.SharedPreferences;

public class Utils {
    /**
     * Every method opens the preferences file by this name in MODE_PRIVATE, so all keys live in
     * one file and must stay distinct.
     */
    public final static String LOVE_HUNTER = "love_hunter";
    public final static String FINISH_STATE = "finish_state";

    /**
     * save hunter count to memory;
     */

    public static void  saveHunterCount(Context context,String message) {
        SharedPreferences pref = context.getSharedPreferences(LOVE_HUNTER, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = pref.edit();
        mEditor.putString("HunterCount", message);
        // commit writes to storage before returning, so this call blocks the calling thread until
        // the write ends.
        mEditor.commit();
    }

    /**
     * get hunter count from memory;
     */
    public static String getHunterCount(Context context) {
        SharedPreferences pref = context.getSharedPreferences(LOVE_HUNTER, Context.MODE_PRIVATE);
        // Returns "" when nothing was saved. Saving a null message removes the key, so that too
        // reads back as "", the same as a saved empty string.
        return pref.getString("HunterCount","");
    }


    /**
     * save registerState to memory;
     */
    public static void saveRegisterState(Context context, String registerState) {
        SharedPreferences pref = context.getSharedPreferences(LOVE_HUNTER, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = pref.edit();
        // RegisterState is a free-form string, and nothing here limits which values are saved.
        mEditor.putString("RegisterState", registerState);
        mEditor.commit();
    }

    /**
     * get registerState from memory;
     */
    public static String getRegisterState(Context context) {
        SharedPreferences pref = context.getSharedPreferences(LOVE_HUNTER, Context.MODE_PRIVATE);
        return pref.getString("RegisterState", "");
    }

    /**
     * save hunter signal flag to memory
     */
    public static void saveHunterSConst(Context context, Boolean bTrue) {
        SharedPreferences pref = context.getSharedPreferences(LOVE_HUNTER, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = pref.edit();
        // bTrue is unboxed for putBoolean, so passing null throws NullPointerException before
        // anything is written.
        mEditor.putBoolean("hunter_signal", bTrue);
        mEditor.commit();
    }

    /**
     * get hunter signal flag from memory
     */
    public static Boolean getHunterSConst(Context context) {
        SharedPreferences pref = context.getSharedPreferences(LOVE_HUNTER, Context.MODE_PRIVATE);
        // Boxes a primitive read, so the result is never null and is false when the flag was never
        // saved.
        return pref.getBoolean("hunter_signal", false);
    }


    /**
     * save announcement signal flag to memory
     */
    public static void saveAnnouncement(Context context, Boolean bTrue) {
        SharedPreferences pref = context.getSharedPreferences(LOVE_HUNTER, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = pref.edit();
        // As with hunter_signal, a null bTrue throws NullPointerException on unboxing.
        mEditor.putBoolean("announcement_signal", bTrue);
        mEditor.commit();
    }

    /**
     * get announcement signal flag from memory
     */
    public static Boolean getAnnouncement(Context context) {
        SharedPreferences pref = context.getSharedPreferences(LOVE_HUNTER, Context.MODE_PRIVATE);
        return pref.getBoolean("announcement_signal", false);
    }

    /**
     * save video signal flag to memory
     */
    public static void saveVideo(Context context, Boolean bTrue) {
        SharedPreferences pref = context.getSharedPreferences(LOVE_HUNTER, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = pref.edit();
        // The same null rule applies: bTrue must be non-null.
        mEditor.putBoolean("video_signal", bTrue);
        mEditor.commit();
    }

    /**
     * get video signal flag from memory
     */
    public static Boolean getVideo(Context context) {
        SharedPreferences pref = context.getSharedPreferences(LOVE_HUNTER, Context.MODE_PRIVATE);
        return pref.getBoolean("video_signal", false);
    }

    /**
     * save the near chat access date to memory
     */
    public static void saveNearChatAccess(Context context, long result) {
        SharedPreferences pref = context.getSharedPreferences(LOVE_HUNTER, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = pref.edit();
        // Writes key "hunter_signal_date", and getNearChatAccess reads the same key, so both must
        // change together if it is renamed.
        mEditor.putLong("hunter_signal_date", result);
        mEditor.commit();
    }

    /**
     * get the near chat access date from memory
     */
    public static long getNearChatAccess(Context context) {
        SharedPreferences pref = context.getSharedPreferences(LOVE_HUNTER, Context.MODE_PRIVATE);
        // Returns 0 when the key is missing, so a saved 0 cannot be told apart from no value at
        // all.
        return pref.getLong("hunter_signal_date", 0);
    }

    /**
     * save the announcement signal date to memory
     */
    public static void saveAnnouncementDate(Context context, long result) {
        SharedPreferences pref = context.getSharedPreferences(LOVE_HUNTER, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = pref.edit();
        mEditor.putLong("announcement_signal_date", result);
        mEditor.commit();
    }

    /**
     * get the announcement signal date from memory
     */
    public static long getAnnouncementDate(Context context) {
        SharedPreferences pref = context.getSharedPreferences(LOVE_HUNTER, Context.MODE_PRIVATE);
        // Returns 0 when never saved, the same as a stored 0.
        return pref.getLong("announcement_signal_date", 0);
    }

    /**
     * save the video signal date to memory
     */
    public static void saveVideoDate(Context context, long result) {
        SharedPreferences pref = context.getSharedPreferences(LOVE_HUNTER, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = pref.edit();
        mEditor.putLong("video_signal_date", result);
        mEditor.commit();
    }

    /**
     * get the video signal date from memory
     */
    public static long getVideoDate(Context context) {
        SharedPreferences pref = context.getSharedPreferences(LOVE_HUNTER, Context.MODE_PRIVATE);
        // Returns 0 when never saved, the same as a stored 0.
        return pref.getLong("video_signal_date", 0);
    }

    /**
     * save all signal date to memory
     */
    public static void saveAllDate(Context context, long result) {
        SharedPreferences pref = context.getSharedPreferences(LOVE_HUNTER, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = pref.edit();
        // all_date is its own key; saving it leaves the three per-signal dates unchanged.
        mEditor.putLong("all_date", result);
        mEditor.commit();
    }

    /**
     * get all signal date from memory
     */
    public static long getAllDate(Context context) {
        SharedPreferences pref = context.getSharedPreferences(LOVE_HUNTER, Context.MODE_PRIVATE);
        // Reads only all_date and returns 0 when it was never saved.
        return pref.getLong("all_date", 0);
    }
}
