/*
 * Static helpers that read and write one private SharedPreferences file, so each value is shared
 * across the app and survives restarts. Saves use apply, which updates the in-memory copy at once
 * and writes to disk in the background. A read right after a save therefore already sees the new
 * value. Most keys hold strings with flag-like values such as "yes"; a few hold ints, one a
 * boolean and one a string set.
 */
package com.calrofen.lovehunter.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Per-user state kept in the "users_local_data" preferences file. String getters give "" when
 * nothing was saved, so callers can compare the result with equals.
 */
public class UsersLocalData {
    private static final String USERS_LOCAL_DATA = "users_local_data";

    /**
     * Looked up on each call; Android caches the SharedPreferences instance per file name, so
     * repeated calls return the same object.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(USERS_LOCAL_DATA, Context.MODE_PRIVATE);
    }

    private static void saveString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    private static String getString(Context context, String key) {
        // Saving null removes the key, so a later read also gives "".
        return prefs(context).getString(key, "");
    }

    private static void saveInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void saveUserPhone(Context context, String phone) {
        saveString(context, "user_phone", phone);
    }

    /**
     * Returns "" when no phone was saved, e.g. on a fresh install.
     */
    public static String getUserPhone(Context context) {
        return getString(context, "user_phone");
    }

    /**
     * Hunt state as the last hunt command or server status named it.
     */
    public static void saveHuntState(Context context, String state) {
        saveString(context, "hunt_state", state);
    }

    /**
     * "yes" when a prey was spotted while the app was in the background.
     */
    public static void saveSpottedWhenBackground(Context context, String value) {
        saveString(context, "spotted_when_background", value);
    }

    public static String getSpottedWhenBackground(Context context) {
        return getString(context, "spotted_when_background");
    }

    /**
     * The prey JSON and its photo are kept under separate keys, so saving one leaves the other as
     * it was.
     */
    public static void savePreyJSON(Context context, String json) {
        saveString(context, "prey_json", json);
    }

    public static String getPreyJSON(Context context) {
        return getString(context, "prey_json");
    }

    public static void saveJSONPhoto(Context context, String photo) {
        saveString(context, "prey_json_photo", photo);
    }

    public static String getJSONPhoto(Context context) {
        return getString(context, "prey_json_photo");
    }

    public static void savePreyId(Context context, String id) {
        saveString(context, "prey_id", id);
    }

    public static void savePreyName(Context context, String name) {
        saveString(context, "prey_name", name);
    }

    public static void savePreyAge(Context context, String age) {
        saveString(context, "prey_age", age);
    }

    /**
     * "yes" while the prey's position may be shown on the map.
     */
    public static void savePreyLocationState(Context context, String state) {
        saveString(context, "prey_location_state", state);
    }

    public static String getPreyLocationState(Context context) {
        return getString(context, "prey_location_state");
    }

    public static void saveActionOnConnected(Context context, int action) {
        saveInt(context, "action_on_connected", action);
    }

    public static void saveHasUnreadMes(Context context, boolean hasUnread) {
        prefs(context).edit().putBoolean("has_unread_messages", hasUnread).apply();
    }

    public static boolean getHasUnreadMes(Context context) {
        // Reads false until a value has been saved.
        return prefs(context).getBoolean("has_unread_messages", false);
    }

    /**
     * Hours of the hunt window. The minute getters below read their own keys, 0 unless saved.
     */
    public static void saveStartTimeHunt(Context context, int hour) {
        // Saving an hour never touches the minute keys; e.g. saving 20 leaves getStartTimeHuntM at
        // whatever was stored before, or 0.
        saveInt(context, "start_time_hunt", hour);
    }

    public static void saveEndTimeHunt(Context context, int hour) {
        saveInt(context, "end_time_hunt", hour);
    }

    public static int getStartTimeHuntM(Context context) {
        return prefs(context).getInt("start_time_hunt_m", 0);
    }

    public static int getEndTimeHuntM(Context context) {
        return prefs(context).getInt("end_time_hunt_m", 0);
    }

    /**
     * Returns a copy, so callers may change it without touching the stored set.
     */
    public static Set<String> getBanned(Context context) {
        // Android does not allow the set returned by getStringSet to be modified, and the add and
        // remove methods below change the set they receive, so they depend on this fresh copy.
        return new HashSet<>(prefs(context).getStringSet("banned", new HashSet<String>()));
    }

    public static void addToBanned(Context context, String id) {
        // Adding an id that is already present leaves the set unchanged, since it is a Set.
        Set<String> banned = getBanned(context);
        banned.add(id);
        prefs(context).edit().putStringSet("banned", banned).apply();
    }

    public static void removeFromBanned(Context context, String id) {
        Set<String> banned = getBanned(context);
        // Removing an id that is not in the set writes the same contents back.
        banned.remove(id);
        prefs(context).edit().putStringSet("banned", banned).apply();
    }

    public static void saveChatTOKEN(Context context, String token) {
        saveString(context, "voice_chat_token", token);
    }

    public static void saveVideoSessionId(Context context, String sessionId) {
        // Stored under "voice_session_id"; getVideoSessionId reads the same key.
        saveString(context, "voice_session_id", sessionId);
    }

    public static String getVideoSessionId(Context context) {
        return getString(context, "voice_session_id");
    }

    /**
     * "create" or "list": where the current voice meeting was joined from.
     */
    public static void saveOnVideoChatFrom(Context context, String from) {
        // Compare with "create" or "list" using equals; an unset value reads "" and matches
        // neither.
        saveString(context, "voice_chat_from", from);
    }

    public static String getOnVideoChatFrom(Context context) {
        return getString(context, "voice_chat_from");
    }

    /**
     * "fromCreate" or "fromConnect": what the audio permission was asked for.
     */
    public static void saveCheckVideoType(Context context, String type) {
        // An unset value reads "", so it matches neither "fromCreate" nor "fromConnect".
        saveString(context, "voice_check_type", type);
    }

    public static String getCheckVideoType(Context context) {
        return getString(context, "voice_check_type");
    }

    public static void saveConnectToChatSessionId(Context context, String sessionId) {
        saveString(context, "voice_connect_session_id", sessionId);
    }

    public static String getConnectToChatSessionId(Context context) {
        return getString(context, "voice_connect_session_id");
    }

    public static void saveCreatorChatId(Context context, String creator) {
        saveString(context, "voice_creator", creator);
    }

    /**
     * "show" once the voice meeting hint was confirmed.
     */
    public static void saveDialogState(Context context, String state) {
        // Until a value is saved, getDialogState returns "", so comparing it with "show" gives
        // false.
        saveString(context, "voice_dialog_state", state);
    }

    public static String getDialogState(Context context) {
        return getString(context, "voice_dialog_state");
    }
}
