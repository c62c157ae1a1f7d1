/*
 * Collects profile values for a request body that Gson serializes using each field's
 * @SerializedName key. Every field is a String, boxed number, boxed Boolean or object, so a field
 * left unset stays null. Under Gson's default settings a null field is left out, which lets a
 * caller send only the values it sets. The accessors only read and write fields, and the nested
 * Target groups three Boolean flags that are sent as one object under "target".
 */
package com.calrofen.lovehunter.network.retrofit.model.requests;

import com.google.gson.annotations.SerializedName;

public class ProfileRequest {
    /**
     * Two getters, isViewedTour and getViewedTour, return this same field.
     */
    @SerializedName("viewedTour")
    private Boolean viewedTour;

    /**
     * Nothing here keeps ageRangeStart at or below ageRangeEnd; both are sent exactly as set.
     */
    @SerializedName("ageRangeEnd")
    private Integer ageRangeEnd;

    @SerializedName("ageRangeStart")
    private Integer ageRangeStart;

    /**
     * timeStart, timeEnd, their two Offset fields and timeRangeStart/timeRangeEnd are six separate
     * keys, and no setter links or checks one against another.
     */
    @SerializedName("timeEnd")
    private Integer timeEnd;

    @SerializedName("timeStart")
    private Integer timeStart;

    @SerializedName("timeEndOffset")
    private Integer timeEndOffset;

    @SerializedName("timeStartOffset")
    private Integer timeStartOffset;

    /**
     * Kept as a plain String and sent unparsed; this class does not check its format.
     */
    @SerializedName("dob")
    private String dob;

    /**
     * gender, language and targetGender are sent as raw integers, with no range check in this
     * class.
     */
    @SerializedName("gender")
    private Integer gender;

    @SerializedName("language")
    private Integer language;

    @SerializedName("targetGender")
    private Integer targetGender;

    /**
     * Serialized as a nested JSON object; a null Target leaves the "target" key out under default
     * Gson settings.
     */
    @SerializedName("target")
    private Target target;

    /**
     * gcmId and fcmId are separate JSON keys, and setting one does not fill the other.
     */
    @SerializedName("gcmId")
    private String gcmId;

    @SerializedName("name")
    private String name;

    @SerializedName("timeRangeStart")
    private Integer timeRangeStart;

    @SerializedName("timeRangeEnd")
    private Integer timeRangeEnd;

    @SerializedName("fcmId")
    private String fcmId;

    /**
     * Returns the boxed Boolean, which is null until set, so unboxing it straight into a boolean
     * throws NullPointerException.
     */
    public Boolean isViewedTour() {
        return viewedTour;
    }

    public  String getGcmId() {
        return gcmId;
    }

    public  void setGcmId(String gcmId) {
        this.gcmId = gcmId;
    }

    public  Target getTarget() {
        return target;
    }

    public  void setTarget(Target target) {
        this.target = target;
    }

    public  Integer getTargetGender() {
        return targetGender;
    }

    public  void setTargetGender(Integer targetGender) {
        this.targetGender = targetGender;
    }

    public  Integer getLanguage() {
        return language;
    }

    public  void setLanguage(Integer language) {
        this.language = language;
    }

    public  Integer getGender() {
        return gender;
    }

    public  void setGender(Integer gender) {
        this.gender = gender;
    }

    public  String getDob() {
        return dob;
    }

    public  void setDob(String dob) {
        this.dob = dob;
    }

    public  Integer getTimeEndOffset() {
        return timeEndOffset;
    }

    public  void setTimeEndOffset(Integer timeEndOffset) {
        this.timeEndOffset = timeEndOffset;
    }

    public  Integer getTimeStartOffset() {
        return timeStartOffset;
    }

    public  void setTimeStartOffset(Integer timeStartOffset) {
        this.timeStartOffset = timeStartOffset;
    }

    public  Integer getTimeEnd() {
        return timeEnd;
    }

    public  void setTimeEnd(Integer timeEnd) {
        this.timeEnd = timeEnd;
    }

    public  Integer getTimeStart() {
        return timeStart;
    }

    public  void setTimeStart(Integer timeStart) {
        this.timeStart = timeStart;
    }

    public  Integer getAgeRangeEnd() {
        return ageRangeEnd;
    }

    public  void setAgeRangeEnd(Integer ageRangeEnd) {
        this.ageRangeEnd = ageRangeEnd;
    }

    public  Integer getAgeRangeStart() {
        return ageRangeStart;
    }

    public  void setAgeRangeStart(Integer ageRangeStart) {
        this.ageRangeStart = ageRangeStart;
    }

    public  Boolean getViewedTour() {
        return viewedTour;
    }

    public  void setViewedTour(Boolean viewedTour) {
        this.viewedTour = viewedTour;
    }

    public String getName() {
        return name;
    }

    public  void setName(String name) {
        this.name = name;
    }

    public  Integer getTimeRangeStart() {
        return timeRangeStart;
    }

    public  void setTimeRangeStart(Integer timeRangeStart) {
        this.timeRangeStart = timeRangeStart;
    }

    public  Integer getTimeRangeEnd() {
        return timeRangeEnd;
    }

    public  void setTimeRangeEnd(Integer timeRangeEnd) {
        this.timeRangeEnd = timeRangeEnd;
    }

    public  String getFcmId() {
        return fcmId;
    }

    public  void setFcmId(String fcmId) {
        this.fcmId = fcmId;
    }

    /**
     * Each flag is a nullable Boolean, so a Target can carry any subset: setting only love to true
     * sends {"love":true} under default Gson settings.
     */
    public static class Target {
        @SerializedName("friendship")
        private Boolean friendship;

        @SerializedName("love")
        private Boolean love;

        @SerializedName("flirtation")
        private Boolean flirtation;

        public Boolean getFlirtation() {
            return flirtation;
        }

        public void setFlirtation(Boolean flirtation) {
            this.flirtation = flirtation;
        }

        public Boolean getFriendship() {
            return friendship;
        }

        public void setFriendship(Boolean friendship) {
            this.friendship = friendship;
        }

        public Boolean getLove() {
            return love;
        }

        public void setLove(Boolean love) {
            this.love = love;
        }
    }

}
