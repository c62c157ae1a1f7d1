/*
 * Holds the SDK customer's identity and rating settings as a lazily built singleton persisted in
 * shared preferences. setApikey stores the key and at once validates it with the server. On
 * success the response fills id, name and rating data, marks the partner verified and triggers the
 * user's token and parameter uploads before the callback runs. loadFromPhone and saveToPhone
 * mirror the "Partner" JSON entry, with rating data and usage kept beside it. The rateData getters
 * feed RateManager's timing thresholds and its choice of prompt message.
 */
package me.caldavio.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Random;

import me.caldavio.Caldavio;
import me.caldavio.model.utils.CallbackNetwork;
import me.caldavio.model.utils.CallbackCaldavio;
import me.caldavio.network.NetworkRequest;

/**
 * Data associated with current Partner (SDK Customer).
 */
public class Partner {

    /**
     * Zero after a failed load or after deleteFromPhone.
     */
    private int id;
    private String apikey;
    private String appName;
    private String name;
    /**
     * Not part of the saved JSON, so it starts false after every load until validation succeeds.
     */
    private boolean isVerified;

    private CaldavioRateData rateData;
    private CaldavioRateUsageManager rateUsages;

    private static Partner ourInstance;

    /**
     * openRateStarsMessage returns one of these, and RateManager uses it as the name of a boolean
     * extra in the overlay intent.
     */
    public final static String SEND_MESSAGE_RATE = "caldavio.send_rate";
    public final static String SEND_MESSAGE_STARS = "caldavio.send_stars";

    /**
     * Lazily created singleton loaded from the "com.caldavio.caldavioLib" preferences; this check is
     * not synchronized.
     */
    public static Partner getInstance() {
        if (ourInstance == null) {
            ourInstance = new Partner();
            ourInstance.loadFromPhone(Caldavio.getInstance().getContext().getSharedPreferences("com.caldavio.caldavioLib", Context.MODE_PRIVATE));
        }
        return ourInstance;
    }

    /**
     * Asynchronous: returns this at once, and the callback runs later with success set according
     * to which network callback fired.
     */
    public Partner validateApiKey(final CallbackCaldavio callback) {
        CallbackNetwork callbackOK = new CallbackNetwork() {
            @Override
            public void run() {
                setVerified(true);
                String responseString = new String(getResponseBody(), Charset.forName("UTF-8"));
                JsonElement json = new JsonParser().parse(responseString);
                // The response is expected to carry id, name and stars fields.
                id = json.getAsJsonObject().get("id").getAsInt();
                name = json.getAsJsonObject().get("name").getAsString();

                rateData = new CaldavioRateData().fromJSONString(json.getAsJsonObject().get("stars"));

                User.getInstance().sentToken();
                User.getInstance().sendSpecParams();

                callback.setSuccess(true);
                callback.run();
            }
        };
        CallbackNetwork callbackKO = new CallbackNetwork() {
            @Override
            public void run() {
                callback.setSuccess(false);
                callback.run();
            }
        };

        HashMap header = new HashMap<String, String>();
        header.put("apikey", this.apikey);
        header.put("app-name", this.getAppName());
        new NetworkRequest().httpSent("caldavio-server/rest/companies/by_apikey/", "get", header, null, callbackOK, callbackKO);

        return this;
    }

    /**
     * Only name, apikey and id are written; appName, the verified flag and rating data are stored
     * elsewhere or not at all.
     */
    public String toJSONString(){
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("name", this.name);
        jsonObject.addProperty("apikey", this.apikey);
        jsonObject.addProperty("id", this.id);
        return new GsonBuilder().create().toJson(jsonObject);
    }

    /**
     * rateUsages persists itself without the settings argument, while rateData writes into the
     * same preferences as the Partner entry.
     */
    public void saveToPhone(SharedPreferences settings) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Partner", this.toJSONString());
        editor.apply();
        rateUsages.saveToPhone();
        rateData.saveToPhone(settings);
    }

    /**
     * A missing or malformed entry makes one of the reads throw, and the catch resets id and name.
     * apikey keeps whatever value it had before.
     */
    public Partner loadFromPhone(SharedPreferences settings) {
        String jsonString = settings.getString("Partner", "");
        JsonElement json = new JsonParser().parse(jsonString);
        try {
            this.id = json.getAsJsonObject().get("id").getAsInt();
            this.apikey = json.getAsJsonObject().get("apikey").getAsString();
            this.name = json.getAsJsonObject().get("name").getAsString();
            // On the success path rateData is read back from settings; the catch path builds fresh
            // defaults without reading.
            this.rateData = new CaldavioRateData();
            rateData.loadFromPhone(settings);
            rateUsages = new CaldavioRateUsageManager();

        } catch (Exception e) {
            this.id = 0;
            this.name = "";
            this.rateData = new CaldavioRateData();
            this.rateUsages = new CaldavioRateUsageManager();

        }
        return this;

    }

    /**
     * Resets every field and writes that empty state back, so the next loadFromPhone sees id 0 and
     * an empty key.
     */
    public void deleteFromPhone(android.content.SharedPreferences settings){
        this.id = 0;
        this.apikey = "";
        this.appName = "";
        this.name = "";
        this.isVerified = false;
        rateData = new CaldavioRateData();
        rateUsages = new CaldavioRateUsageManager();

        saveToPhone(settings);

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getApikey() {
        return apikey;
    }

    /**
     * Each call starts a validation request whose result the empty callback ignores; only the side
     * effects inside validateApiKey remain.
     */
    public void setApikey(String apikey) {
        this.apikey = apikey;
        this.validateApiKey(new CallbackCaldavio() {
            @Override
            public void run() {
            }
        });
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setVerified(boolean isVerified) {
        this.isVerified = isVerified;
    }

    public int getLaunchUntilPromptCount() {
        return rateData.rateAfterLaunch;
    }

    public int getDaysUntilPromptCount() {
        return rateData.rateAfterDays;
    }

    public int getDaysBeforeRemindCount() {
        return rateData.remindAfterDays;
    }

    /**
     * Uses the partner's androidUrl when it is set and non-empty; otherwise it falls back to a
     * fixed market URI.
     */
    public Uri getMarketUrl() {
        Uri uri;
        if (rateData.androidUrl != null && !rateData.androidUrl.equals("")) {
            uri = Uri.parse(rateData.androidUrl);
        } else {
            uri = Uri.parse("market://details?id=com.google.android.apps.maps");
        }
        return uri;
    }

    /**
     * With both prompts enabled, one is picked at random with equal odds; with neither enabled the
     * result is null.
     */
    public String openRateStarsMessage(){
        if (rateData.activatedRate && rateData.activatedStars){
            return getRandomMessage();
        } else if (rateData.activatedRate) {
            return SEND_MESSAGE_RATE;
        } else if (rateData.activatedStars) {
            return SEND_MESSAGE_STARS;
        } else return null;
    }

    private String getRandomMessage() {
        Random r = new Random();
        // nextInt(2) returns 0 or 1, giving each message half the chance.
        if (r.nextInt(2) == 0) {
            return Partner.SEND_MESSAGE_RATE;
        } else {
            return Partner.SEND_MESSAGE_STARS;
        }
    }

    public CaldavioRateUsageManager getRateUsages() {
        return rateUsages;
    }

    public CaldavioRateData getRateData() {
        return rateData;
    }
}
