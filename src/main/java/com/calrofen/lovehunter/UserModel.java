/*
 * Holds the record as public fields, each with a setter that only assigns its value. Nothing here
 * reads, checks or links the values, so a record can carry a startAge above its endAge, or any int
 * as a gender.
 */
package com.calrofen.lovehunter;

/**
 * A user's record in the Firebase "UsersTable": the profile other devices need to reach them, and
 * the expiry times (ms) of their paid services.
 */
public class UserModel {
    public String id;
    public String phone;
    public String name;
    public String gcmId;
    public String photo;
    public String token;
    /**
     * The four expiry times are plain longs with the field default of zero until a setter runs;
     * nothing here compares them with the current time.
     */
    public long hunterSignal;
    public long announ;
    public long video;
    public long all;
    /**
     * Gender and the age fields take any int; no range is enforced here.
     */
    public int gender;
    public int targetGender;
    public int startAge;
    public int endAge;
    public int age;

    public void setId(String id) {
        this.id = id;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGcmId(String gcmId) {
        this.gcmId = gcmId;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setHunterSignal(long hunterSignal) {
        this.hunterSignal = hunterSignal;
    }

    public void setAnnoun(long announ) {
        this.announ = announ;
    }

    public void setVideo(long video) {
        this.video = video;
    }

    public void setAll(long all) {
        this.all = all;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setTargetGender(int targetGender) {
        this.targetGender = targetGender;
    }

    public void setStartAge(int startAge) {
        this.startAge = startAge;
    }

    public void setEndAge(int endAge) {
        this.endAge = endAge;
    }

    public void setAge(int age) {
        this.age = age;
    }
}
