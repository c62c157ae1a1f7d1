/*
 * Gson model of a user profile as received. The boxed fields stay null when the JSON omits them,
 * while int fields such as gender and the age range read as 0. The target reuses
 * ProfileRequest.Target, so one type serves both the profile the app sends and the one it gets
 * back.
 */
package com.calrofen.lovehunter.network.retrofit.model.responses;

import com.google.gson.annotations.SerializedName;
import com.calrofen.lovehunter.network.retrofit.model.requests.ProfileRequest;

import java.util.List;

/**
 * A user's profile as the server sends it. The fields without a getter are read through
 * ProfileResponseToHLUser.
 */
public class ProfileResponse {

    @SerializedName("_id")
    private String _id;

    @SerializedName("phone")
    private String phone;

    @SerializedName("password")
    private String password;

    @SerializedName("name")
    private String name;

    @SerializedName("dob")
    private String dob;

    @SerializedName("gender")
    private int gender;

    @SerializedName("targetGender")
    private int targetGender;

    /**
     * Bounds of the match age range; as ints they read 0 when absent, so a missing bound cannot be
     * told apart from a real 0.
     */
    @SerializedName("ageRangeStart")
    private int ageRangeStart;

    @SerializedName("ageRangeEnd")
    private int ageRangeEnd;

    /**
     * Boxed, so null means the server sent no value; unboxing it into an int without a check
     * throws NullPointerException.
     */
    @SerializedName("timeStart")
    private Integer timeStart;

    @SerializedName("timeEnd")
    private Integer timeEnd;

    @SerializedName("target")
    private ProfileRequest.Target target;

    @SerializedName("language")
    private Integer language;

    /**
     * A Float, so the count may hold a fraction; it is null when the key is missing.
     */
    @SerializedName("shots")
    private Float shots;

    @SerializedName("unlimitedShots")
    private Boolean unlimitedShots;

    @SerializedName("gcmId")
    private String gcmId;

    @SerializedName("fcmId")
    private String fcmId;

    @SerializedName("status")
    private String status;

    @SerializedName("chatId")
    private String chatId;

    @SerializedName("viewedTour")
    private Boolean viewedTour;

    @SerializedName("isVerified")
    private Boolean isVerified;

    @SerializedName("photo")
    private Photo photo;

    @SerializedName("photoOriginal")
    private Photo photoOriginal;

    /**
     * [longitude, latitude], as the app sends it to user/location.
     */
    @SerializedName("location")
    private List<Double> location;

    public String get_id() {
        return _id;
    }

    /**
     * Same value as get_id; both return the "_id" field.
     */
    public String getId() {
        return _id;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public String getDob() {
        return dob;
    }

    public int getGender() {
        return gender;
    }

    public int getTargetGender() {
        return targetGender;
    }

    public int getAgeRangeStart() {
        return ageRangeStart;
    }

    public int getAgeRangeEnd() {
        return ageRangeEnd;
    }

    public ProfileRequest.Target getTarget() {
        return target;
    }

    public String getGcmId() {
        return gcmId;
    }

    public String getFcmId() {
        return fcmId;
    }

    public String getStatus() {
        return status;
    }

    public Photo getPhoto() {
        return photo;
    }

    /**
     * Read index 1 for the latitude and index 0 for the longitude. The list is null when the JSON
     * has no location.
     */
    public List<Double> getLocation() {
        return location;
    }

    /**
     * An uploaded image: its "profile" size holds the path relative to the media host.
     */
    public static class Photo {
        @SerializedName("profile")
        private Profile profile;

        public Profile getProfile() {
            return profile;
        }

        public static class Profile {
            @SerializedName("url")
            private String url;

            public String getUrl() {
                return url;
            }
        }
    }
}
