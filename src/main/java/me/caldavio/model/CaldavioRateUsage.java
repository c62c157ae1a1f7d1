/*
 * Records one user response to a rating prompt and converts it three ways: to a JSON object for
 * local storage, from that JSON back into fields, and to a form string for upload. The date is
 * written and read with the same UTC pattern without fractional seconds, so a stored record parses
 * back to the same second. Only action, star type, count, date, repeated and sent go to JSON;
 * device, header text and body text appear only in the upload string.
 */
package me.caldavio.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CaldavioRateUsage {

    String device = "android";
    String starType;
    int rateCount;
    Date date;
    CaldavioRateActionResult actionResult;
    boolean repeated;
    boolean sent;

    String headerText;
    String bodyText;

    CaldavioRateUsage(){}

    /**
     * An action_result outside the four known strings matches no case and leaves actionResult as
     * it was, which is null on a fresh instance. A missing key throws from the chained get calls
     * and stops parsing partway.
     */
    public void parseJSON(JsonElement json){

        String actionResultString = json.getAsJsonObject().get("action_result").getAsString();
        switch (actionResultString){
            case "cancel":
                actionResult = CaldavioRateActionResult.cancel;
                break;
            case "later":
                actionResult = CaldavioRateActionResult.later;
                break;
            case "support":
                actionResult = CaldavioRateActionResult.support;
                break;
            case "store":
                actionResult = CaldavioRateActionResult.store;
                break;
        }

        starType = json.getAsJsonObject().get("star_type").getAsString();
        rateCount = json.getAsJsonObject().get("rate_count").getAsInt();
        repeated = json.getAsJsonObject().get("repeated").getAsBoolean();
        sent = json.getAsJsonObject().get("sent").getAsBoolean();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateString = json.getAsJsonObject().get("date").getAsString();
        // Drop any fractional seconds before parsing
        String[] splitString = dateString.split("\\.", -1);
        try {
            date = dateFormat.parse(splitString[0]);
        } catch (Exception e1) {
            try {
                date = dateFormat.parse(dateString);
            } catch (ParseException e2) {
                e2.printStackTrace();
            }
        }

    }

    public JsonObject toJSONObject(){

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateString = dateFormat.format(date);

        JsonObject json = new JsonObject();
        // actionResult and date must be non-null here. generateUsage and parseJSON are the paths
        // that set them.
        json.addProperty("action_result", this.actionResult.getStringValue());
        json.addProperty("rate_count", this.rateCount);
        json.addProperty("date", dateString);
        json.addProperty("repeated",this.repeated);
        json.addProperty("sent",this.sent);
        json.addProperty("star_type",this.starType);
        return json;

    }

    public String getDateString(){

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);

    }

    public String getPostString(){

        String postText = "star_type=" + starType +
                "&rate_count=" + rateCount +
                "&action=" + actionResult.getStringValue() +
                "&device=" + device +
                "&date=" + getDateString() +
                "&repeated=" + (repeated ? "1" : "") +
                "&header_text=" + headerText +
                "&body_text=" + bodyText;

        System.out.println(postText);

        return postText;

    }

    /**
     * Each constant's string equals its name and the strings matched in parseJSON, so
     * getStringValue output parses back to the same constant.
     */
    public enum CaldavioRateActionResult{

        cancel ("cancel"),
        store ("store"),
        support ("support"),
        later ("later");

        private final String value;

        CaldavioRateActionResult(String value){
            this.value = value;
        }

        public String getStringValue(){
            return this.value;
        }

    }


}
