/*
 * Gson model of a meeting place. The address and coordinates sit in nested objects: location holds
 * the name and a geometry, and the geometry's own location is a lat/lng point. A caller therefore
 * reaches the latitude through getLocation().getGeometry().getLocation().getLat(). Any of these
 * levels is null when the JSON omits it, so each one must be checked first.
 */
package com.calrofen.lovehunter.network.retrofit.model.responses;

import com.google.gson.annotations.SerializedName;

/**
 * A meeting place; its location has a name (the address) and, when known, the coordinates.
 */
public class MeetingsResponse {

    /**
     * The JSON carries both "_id" and "id"; each is mapped to its own field, and neither has a
     * getter.
     */
    @SerializedName("_id")
    private String _id;

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("website")
    private String website;

    @SerializedName("phone")
    private String phone;

    @SerializedName("location")
    private Location location;

    public void set_id(String _id) {
        this._id = _id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Location getLocation() {
        return location;
    }

    public static class Location {
        @SerializedName("name")
        private String name;

        @SerializedName("geometry")
        private Geometry geometry;

        public String getName() {
            return name;
        }

        public Geometry getGeometry() {
            return geometry;
        }
    }

    public static class Geometry {
        @SerializedName("location")
        private Point location;

        public Point getLocation() {
            return location;
        }
    }

    /**
     * lat and lng are primitives, so a point that is present but lacks them reads as 0.0 rather
     * than null.
     */
    public static class Point {
        @SerializedName("lat")
        private double lat;

        @SerializedName("lng")
        private double lng;

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }
}
