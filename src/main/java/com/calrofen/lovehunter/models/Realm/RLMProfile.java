/*
 * Persists the signed-in user's profile as a Realm object, with one getter and setter per stored
 * field. The field initialisers give new objects their defaults: hunt hours start at -1 and status
 * at an empty string, while the other numbers start at 0, the flags at false and the strings at
 * null. Code works with the fields through the accessors, which is how Realm reads and writes
 * managed objects.
 */
package com.calrofen.lovehunter.models.Realm;

import io.realm.RealmObject;

/**
 * The signed-in user's profile as stored in Realm; HLRealm fills it from the server's profile.
 * The hunt hours are -1 until known.
 */
public class RLMProfile extends RealmObject {
    private String phone;
    private String name;
    private String photo;
    /**
     * The date of birth is stored as text, not as a date.
     */
    private String dob;
    private int sex;
    private int sacrifice;
    /**
     * The age bounds have no sentinel, so 0 stands both for a zero bound and for an unset one.
     */
    private int ageRangeStart;
    private int ageRangeEnd;
    /**
     * Code that reads the hours must test for -1 before using start and end as a range.
     */
    private int timeRangeStart = -1;
    private int timeRangeEnd = -1;
    /**
     * The three target flags are independent, so any mix, including none, can be stored.
     */
    private boolean targetLove;
    private boolean targetFriendship;
    private boolean targetFlirtation;
    private int language;
    /**
     * shots is a float count; unlimitedShots is stored as a separate flag and is not reflected in
     * this value.
     */
    private float shots;
    private boolean unlimitedShots;
    /**
     * The status starts as "" rather than null, so a new object reads an empty string.
     */
    private String status = "";

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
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

    public boolean isTargetLove() {
        return targetLove;
    }

    public void setTargetLove(boolean targetLove) {
        this.targetLove = targetLove;
    }

    public boolean isTargetFriendship() {
        return targetFriendship;
    }

    public void setTargetFriendship(boolean targetFriendship) {
        this.targetFriendship = targetFriendship;
    }

    public boolean isTargetFlirtation() {
        return targetFlirtation;
    }

    public void setTargetFlirtation(boolean targetFlirtation) {
        this.targetFlirtation = targetFlirtation;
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

    public boolean isUnlimitedShots() {
        return unlimitedShots;
    }

    public void setUnlimitedShots(boolean unlimitedShots) {
        this.unlimitedShots = unlimitedShots;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
