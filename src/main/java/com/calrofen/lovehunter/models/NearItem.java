/*
 * Plain data holder for one nearby person: id, name, age, photo, distance values, coordinates and
 * an invite id. It does no parsing or validation, and every value is set from outside, either
 * through setters or, for the coordinates and invite id, through public fields.
 */
package com.calrofen.lovehunter.models;

import java.util.List;

public class NearItem {
    public double lat; // его координаты
    public double lon; // его координаты
    /**
     * Public and also reachable through getInviteId and setInviteId; all of them use this one
     * field.
     */
    public String inviteId;
    private String _id;
    private String distanceInMeters;
    /**
     * Typed as Object, so callers must cast it to whatever form they stored.
     */
    private Object nearPhoto;
    private String nearName;
    /**
     * A list of doubles, separate from the string distanceInMeters; this class does not relate the
     * two.
     */
    private List<Double> nearDistance;
    private String nearAge;
    public String get_id() {
        return _id;
    }
    public void set_id(String _id) {
        this._id = _id;
    }
    public String getDistanceInMeters() {
        return distanceInMeters;
    }
    public void setDistanceInMeters(String distanceInMeters) {
        this.distanceInMeters = distanceInMeters;
    }
    public Object getNearPhoto() {
        return nearPhoto;
    }
    public void setNearPhoto(Object nearPhoto) {
        this.nearPhoto = nearPhoto;
    }
    public String getNearName() {
        return nearName;
    }
    public void setNearName(String nearName) {
        this.nearName = nearName;
    }
    public List<Double> getNearDistance() {
        return nearDistance;
    }
    public void setNearDistance(List<Double> nearDistance) {
        this.nearDistance = nearDistance;
    }
    public String getNearAge() {
        return nearAge;
    }
    public void setNearAge(String nearAge) {
        this.nearAge = nearAge;
    }
    public String getInviteId() {
        return inviteId;
    }
    public void setInviteId(String inviteId) {
        this.inviteId = inviteId;
    }
}
