/*
 * Holds the user's profile and matching preferences, and fills them from a JSON response passed
 * inside a Bundle under "response". Each key is optional and applied through its setter, so photo
 * paths get the media host prefix, and the id can also be handed to RetrofitApiManager when
 * requested. Goals are kept as a map of three boolean flags, and getPreferredPhoto chooses between
 * the original and the profile photo. Parsing errors are printed and swallowed, so a partly filled
 * object is possible.
 */
package com.calrofen.lovehunter.models;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.calrofen.lovehunter.BuildConfig;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HLUser {

    private String id;
    /**
     * Filled from JSON with exactly the keys love, friendship and flirtation; stays null until
     * set, or until getTarget creates an empty map.
     */
    private HashMap<String, Boolean> target;
    private String phone;
    private String password;
    private String photo;
    private String originalPhoto;
    private String name;
    private String dob;
    private int sex;
    /**
     * Filled from the "targetGender" JSON key.
     */
    private int sacrifice;
    private int ageRangeStart;
    private int ageRangeEnd;
    private int language;
    /**
     * Held as float but read from JSON with getInt, so a value such as 2.5 arrives as 2.0.
     */
    private float shots;
    private int timeRangeStart;
    private int timeRangeEnd;
    private String gcmId;
    private String chatId;
    private String status;
    private LatLng location;
    private boolean viewedTour;
    private boolean unlimitedShots;
    private boolean isVerified;

    /**
     * needUpdateId decides whether the parsed id is also pushed to RetrofitApiManager.setUserId. A
     * single catch covers every step, so the first failure, whether a malformed response or a
     * missing nested member, skips all remaining keys while earlier ones stay set.
     */
    public void initDataFromBundle(Bundle responseBundle, boolean needUpdateId) {
        try {
            JSONObject jsonObject = new JSONObject(responseBundle.getString("response"));
            if (!jsonObject.isNull("_id")) {
                setId(jsonObject.getString("_id"), needUpdateId);
            }
            if (!jsonObject.isNull("phone")) {
                setPhone(jsonObject.getString("phone"));
            }
            if (!jsonObject.isNull("name")) {
                setName(jsonObject.getString("name"));
            }
            // Each nesting level is checked, so a photo without profile or url is skipped instead
            // of throwing.
            if (!jsonObject.isNull("photo")
                    && !jsonObject.getJSONObject("photo").isNull("profile")
                    && !jsonObject.getJSONObject("photo").getJSONObject("profile").isNull("url")) {
                setPhoto(jsonObject.getJSONObject("photo").getJSONObject("profile").getString("url"));
            }
            if (!jsonObject.isNull("dob")) {
                setDob(jsonObject.getString("dob"));
            }
            if (!jsonObject.isNull("gender")) {
                // Filled from the "gender" key.
                setSex(jsonObject.getInt("gender"));
            }
            if (!jsonObject.isNull("targetGender")) {
                setSacrifice(jsonObject.getInt("targetGender"));
            }
            if (!jsonObject.isNull("ageRangeStart")) {
                setAgeRangeStart(jsonObject.getInt("ageRangeStart"));
            }
            if (!jsonObject.isNull("ageRangeEnd")) {
                setAgeRangeEnd(jsonObject.getInt("ageRangeEnd"));
            }
            if (!jsonObject.isNull("timeStart")) {
                setTimeRangeStart(jsonObject.getInt("timeStart"));
            }
            if (!jsonObject.isNull("timeEnd")) {
                setTimeRangeEnd(jsonObject.getInt("timeEnd"));
            }
            if (!jsonObject.isNull("target")) {
                // All three flags are required inside "target"; if one is missing,
                // setTargetFromJsonObject throws and aborts the rest of the parse.
                setTargetFromJsonObject(jsonObject.getJSONObject("target"));
            }
            if (!jsonObject.isNull("language")) {
                setLanguage(jsonObject.getInt("language"));
            }
            if (!jsonObject.isNull("shots")) {
                setShots(jsonObject.getInt("shots"));
            }
            if (!jsonObject.isNull("gcmId")) {
                setGcmId(jsonObject.getString("gcmId"));
            }
            if (!jsonObject.isNull("status")) {
                setStatus(jsonObject.getString("status"));
            }
            if (!jsonObject.isNull("chatId")) {
                setChatId(jsonObject.getString("chatId"));
            }
            if (!jsonObject.isNull("viewedTour")) {
                setViewedTour(jsonObject.getBoolean("viewedTour"));
            }
            if (!jsonObject.isNull("photoOriginal")
                    && !jsonObject.getJSONObject("photoOriginal").isNull("profile")
                    && !jsonObject.getJSONObject("photoOriginal").getJSONObject("profile").isNull("url")) {
                setOriginalPhoto(jsonObject.getJSONObject("photoOriginal").getJSONObject("profile").getString("url"));
            }
            // Unlike the other keys, an absent or null "unlimitedShots" resets the flag to false
            // rather than leaving its old value.
            if (!jsonObject.isNull("unlimitedShots")) {
                setUnlimitedShots(jsonObject.getBoolean("unlimitedShots"));
            } else {
                setUnlimitedShots(false);
            }
            if(!jsonObject.isNull("location")){
                JSONArray jsonArray = jsonObject.getJSONArray("location");
                // Element 0 is taken as latitude and element 1 as longitude. An array shorter than
                // two throws and ends the parse.
                location = new LatLng(jsonArray.getDouble(0), jsonArray.getDouble(1));
            }
            if(!jsonObject.isNull("isVerified")){
                // These two fields are assigned directly instead of through their setters.
                isVerified = jsonObject.getBoolean("isVerified");
            }
            if(!jsonObject.isNull("password")){
                password = jsonObject.getString("password");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public boolean isUnlimitedShots() {
        return unlimitedShots;
    }

    public void setUnlimitedShots(boolean unlimitedShots) {
        this.unlimitedShots = unlimitedShots;
    }

    public String getOriginalPhoto() {
        return originalPhoto;
    }

    public void setOriginalPhoto(String originalPhoto) {
        // The stored URL is BuildConfig.MEDIA_HOST_URL followed by the given path; the same
        // applies to setPhoto.
        this.originalPhoto = BuildConfig.MEDIA_HOST_URL + originalPhoto;
    }

    public boolean isViewedTour() {
        return viewedTour;
    }

    public void setViewedTour(boolean viewedTour) {
        this.viewedTour = viewedTour;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getGcmId() {
        return gcmId;
    }

    public void setGcmId(String gcmId) {
        this.gcmId = gcmId;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    /**
     * The same as setId(String) when needUpdateId is false; when true, the id is also passed to
     * RetrofitApiManager.setUserId.
     */
    public void setId(String id, boolean needUpdateId) {
        this.id = id;
        if (needUpdateId) RetrofitApiManager.setUserId(id);
    }

    public HashMap<String, Boolean> getTarget() {
        // Created lazily so callers can add entries to the returned map. The three getTarget...
        // accessors below read the field directly, so they need a target set first and return null
        // for an absent key.
        if (target == null) {
            target = new HashMap<>();
        }
        return target;
    }
    public void setTarget(HashMap<String, Boolean> target) {
        this.target = target;
    }
    public void setTargetFromJsonObject(JSONObject jsonObject) throws JSONException {
        HashMap<String, Boolean> hashMap = new HashMap<>();
        hashMap.put("love", jsonObject.getBoolean("love"));
        hashMap.put("friendship", jsonObject.getBoolean("friendship"));
        hashMap.put("flirtation", jsonObject.getBoolean("flirtation"));
        setTarget(hashMap);
    }
    public Boolean getTargetLove() {
        return target.get("love");
    }
    public Boolean getTargetFlirtation() {
        return target.get("flirtation");
    }
    public Boolean getTargetFriendship() {
        return target.get("friendship");
    }
    public String getPhone() {
        return phone;
    }
    public void setPhone(String phoneNumber) {
        this.phone = phoneNumber;
    }
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public String getPhoto() {
        return photo;
    }
    public void setPhoto(String photo) {
        this.photo = BuildConfig.MEDIA_HOST_URL + photo;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getDob() {
        return dob;
    }
    public void setDob(String dob) {
        this.dob = dob;
    }
    public int getSex() {
        return sex;
    }
    public void setSex(int sex) {
        this.sex = sex;
    }
    public int getSacrifice() {
        return sacrifice;
    }
    public void setSacrifice(int sacrifice) {
        this.sacrifice = sacrifice;
    }
    public int getAgeRangeStart() {
        return ageRangeStart;
    }
    public void setAgeRangeStart(int ageRangeStart) {
        this.ageRangeStart = ageRangeStart;
    }
    public int getAgeRangeEnd() {
        return ageRangeEnd;
    }
    public void setAgeRangeEnd(int ageRangeEnd) {
        this.ageRangeEnd = ageRangeEnd;
    }
    public int getLanguage() {
        return language;
    }
    public void setLanguage(int language) {
        this.language = language;
    }
    public float getShots() {
        return shots;
    }
    public void setShots(float shots) {
        this.shots = shots;
    }
    public int getTimeRangeStart() {
        return timeRangeStart;
    }
    public void setTimeRangeStart(int timeRangeStart) {
        this.timeRangeStart = timeRangeStart;
    }
    public int getTimeRangeEnd() {
        return timeRangeEnd;
    }
    public void setTimeRangeEnd(int timeRangeEnd) {
        this.timeRangeEnd = timeRangeEnd;
    }

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public String getPreferredPhoto(){
        // TextUtils.isEmpty covers both null and empty text. In either case the profile photo is
        // returned instead, which can itself be null.
        if(!TextUtils.isEmpty(originalPhoto)){
            return originalPhoto;
        } else {
            return photo;
        }
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setVerified(boolean verified) {
        isVerified = verified;
    }
}
