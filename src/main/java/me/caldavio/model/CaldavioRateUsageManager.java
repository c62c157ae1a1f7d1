/*
 * Keeps the list of rating-prompt usages, stores it in the "com.caldavio.caldavioLib" preferences
 * as {"usages":[...]}, and posts each usage to the stats server. Construction loads the stored
 * list and at once sends every usage whose sent flag is false. A successful send flips that flag
 * only in memory, so the change persists only when saveToPhone runs again. A failed send leaves
 * the flag false, and the usage is tried again the next time a manager is built.
 */
package me.caldavio.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.caldavio.Caldavio;
import me.caldavio.model.utils.CallbackNetwork;
import me.caldavio.network.NetworkRequest;

import org.apache.http.entity.StringEntity;

public class CaldavioRateUsageManager {

    List<CaldavioRateUsage> usages = new ArrayList<>();

    public List<CaldavioRateUsage> getUsages() {
        return usages;
    }

    CaldavioRateUsageManager(){

        loadFromPhone();

        for (final CaldavioRateUsage usage : usages){
            if (!usage.sent){
                sendUsage(usage);
            }
        }

    }

    /**
     * Builds a usage stamped with the current time but does not add it to usages, so the caller
     * must add and save it. repeated is true when at least one earlier usage is already in the
     * list. starType must be non-null: "rate" picks the rate header and body texts, and any other
     * value picks the stars texts.
     */
    public CaldavioRateUsage generateUsage(CaldavioRateUsage.CaldavioRateActionResult actionResult, String starType, int rateCount){

        CaldavioRateUsage usage = new CaldavioRateUsage();
        usage.actionResult = actionResult;
        usage.date = new Date();
        usage.starType = starType;
        usage.rateCount = rateCount;
        usage.repeated = usages.size() > 0;
        usage.sent = false;
        if (usage.starType.equals("rate")){
            usage.headerText = Caldavio.getInstance().getRateHeaderText();
            usage.bodyText = Caldavio.getInstance().getRateBodyText();
        } else {
            usage.headerText = Caldavio.getInstance().getStarsHeaderText();
            usage.bodyText = Caldavio.getInstance().getStarsBodyText();
        }

        return usage;

    }

    /**
     * A failure while reading, such as a missing "usages" key, is swallowed, and usages keeps its
     * current list, which is empty on a first run. One malformed entry makes parseUsagesJSON
     * throw, so the whole stored list is skipped.
     */
    public CaldavioRateUsageManager loadFromPhone(){

        SharedPreferences prefs = Caldavio.getInstance().getContext().getSharedPreferences("com.caldavio.caldavioLib", Context.MODE_PRIVATE);

        String jsons = prefs.getString("CaldavioRateUsage", "");

        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(jsons);

        try {
            usages = parseUsagesJSON(element.getAsJsonObject().get("usages").getAsJsonArray());
        } catch (Exception e) {

        }

        return this;

    }

    public void saveToPhone(){

        SharedPreferences.Editor prefEditor = Caldavio.getInstance().getContext().getSharedPreferences("com.caldavio.caldavioLib", Context.MODE_PRIVATE).edit();
        prefEditor.putString("CaldavioRateUsage", toJSONString());
        prefEditor.apply();

    }

    public String toJSONString(){

        JsonObject json = new JsonObject();

        JsonArray jsonUsages = new JsonArray();
        // addAll copies the freshly built array into the one stored under "usages".
        jsonUsages.addAll(usagesJSONArray());

        json.add("usages", jsonUsages);

        return new GsonBuilder().create().toJson(json);

    }

    private JsonArray usagesJSONArray(){

        JsonArray jsonUsages = new JsonArray();

        for (CaldavioRateUsage usage : usages)
            jsonUsages.add(usage.toJSONObject());

        return jsonUsages;

    }

    private ArrayList<CaldavioRateUsage> parseUsagesJSON(JsonArray jsonUsages){

        ArrayList<CaldavioRateUsage> loadedUsages = new ArrayList<>();

        for (JsonElement jsonElement : jsonUsages){

            CaldavioRateUsage usage = new CaldavioRateUsage();
            usage.parseJSON(jsonElement);
            loadedUsages.add(usage);

        }

        return loadedUsages;

    }

    /**
     * Posts the usage as a form body with the user id in the "user-id" header. Nothing is sent
     * while the partner id is 0. For partner id 42 the path becomes
     * "caldavio-server/stats/companies/42/stars-use/".
     */
    public void sendUsage(final CaldavioRateUsage usage){

        CallbackNetwork cb = new CallbackNetwork(){

            @Override
            public void run() {

                usage.sent = true;

            }
        };

        CallbackNetwork failCb = new CallbackNetwork(){

            @Override
            public void run() {

            }
        };

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("user-id", User.getInstance().getId());

        int partnerId = Partner.getInstance().getId();

        if (partnerId != 0){

            StringEntity en = null;

            try {

                en = new StringEntity(usage.getPostString(), "UTF-8");
                en.setContentType("application/x-www-form-urlencoded;");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            NetworkRequest request = new NetworkRequest ();

            String path = "caldavio-server/stats/companies/" + Integer.toString(partnerId) + "/stars-use/";
            request.httpSent(path, "post", headers, en, cb, failCb);

        }

    }

}
