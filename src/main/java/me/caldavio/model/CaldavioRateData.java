/*
 * Holds rating-prompt settings and round-trips them through a JSON string in SharedPreferences.
 * saveToPhone writes toJSONString's output under "CaldavioRateData", and loadFromPhone reads that
 * string back and hands the parsed tree to fromJSONString, which fills the fields in place. The
 * two color fields live only in memory, since neither JSON method reads or writes them.
 */
package me.caldavio.model;

import android.content.SharedPreferences;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Rating-prompt settings, stored as JSON under the "CaldavioRateData" preference key.
 */
public class CaldavioRateData {

    boolean activatedRate = false;
    boolean activatedStars = false;

    String androidUrl= "";

    /**
     * Integer.MAX_VALUE, the largest int, is the starting value of all three counters and the
     * value fromJSONString falls back to.
     */
    int rateAfterDays = Integer.MAX_VALUE;
    int rateAfterLaunch = Integer.MAX_VALUE;
    int remindAfterDays = Integer.MAX_VALUE;

    /**
     * Display colors with plain getters and setters; because toJSONString skips them, a fresh
     * instance always starts from these defaults.
     */
    private int rateBackgroundColor = 0xFF007AFF;
    private int rateTextColor = 0xFFFFFFFF;

    CaldavioRateData(){

    }

    /**
     * Writes the six persisted fields as one flat JSON object whose keys match the ones
     * fromJSONString reads, so a saved string loads back to the same values.
     */
    public String toJSONString(){

        JsonObject json = new JsonObject();

        json.addProperty("android_url", androidUrl);
        json.addProperty("rate_stars", activatedStars);
        json.addProperty("rate_choice", activatedRate);
        json.addProperty("rate_after_days", rateAfterDays);
        json.addProperty("rate_after_launch", rateAfterLaunch);
        json.addProperty("remind_after_days", remindAfterDays);

        return new GsonBuilder().create().toJson(json);

    }

    public void saveToPhone(SharedPreferences prefs){

        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("CaldavioRateData", toJSONString());
        // apply() commits the edit asynchronously, so this method returns before the write reaches
        // storage.
        prefEditor.apply();

    }

    /**
     * Reads the six keys in order. If any key is missing or has the wrong type, or the element is
     * not an object, the catch resets every field to its default, so a half-read record never
     * survives. Returns this for chaining.
     */
    public CaldavioRateData fromJSONString(JsonElement json){

        try {

            activatedRate = json.getAsJsonObject().get("rate_choice").getAsBoolean();
            activatedStars = json.getAsJsonObject().get("rate_stars").getAsBoolean();
            androidUrl = json.getAsJsonObject().get("android_url").getAsString();
            rateAfterDays = json.getAsJsonObject().get("rate_after_days").getAsInt();
            rateAfterLaunch = json.getAsJsonObject().get("rate_after_launch").getAsInt();
            remindAfterDays = json.getAsJsonObject().get("remind_after_days").getAsInt();

        } catch (Exception e) {

            activatedRate = false;
            activatedStars = false;
            androidUrl= "";
            rateAfterDays = Integer.MAX_VALUE;
            rateAfterLaunch = Integer.MAX_VALUE;
            remindAfterDays = Integer.MAX_VALUE;

        }

        return this;

    }

    public CaldavioRateData loadFromPhone(SharedPreferences prefs){

        String jsons = prefs.getString("CaldavioRateData", "");

        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(jsons);

        try {
            fromJSONString(element);
        } catch (Exception e) {

        }

        return this;

    }

    public int getRateTextColor() {
        return rateTextColor;
    }

    public void setRateTextColor(int rateTextColor) {
        this.rateTextColor = rateTextColor;
    }

    public int getRateBackgroundColor() {
        return rateBackgroundColor;
    }

    public void setRateBackgroundColor(int rateBackgroundColor) {
        this.rateBackgroundColor = rateBackgroundColor;
    }

}
