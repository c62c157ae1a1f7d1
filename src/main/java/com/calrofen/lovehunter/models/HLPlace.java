/*
 * Holds a meeting place's details and works out how far it is from the device. The coordinates
 * count as known once either setter has run. getDistance then takes the newest last-known fix
 * among the enabled providers and formats the distance with the app's metre and kilometre strings.
 * The context serves both the location service and those strings.
 */
package com.calrofen.lovehunter.models;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.calrofen.lovehunter.R;

/**
 * A meeting place. Its distance is measured from the device's last known location.
 */
public class HLPlace {
    private final Context context;
    private String name;
    private String phone;
    private String website;
    private String address;
    private double latitude;
    private double longitude;
    /**
     * This turns true when either coordinate setter runs, so a place with only one coordinate set
     * is measured with 0 as the other.
     */
    private boolean hasCoordinates;

    public HLPlace(Context context) {
        this.context = context;
    }

    /**
     * The distance as text, in metres up to 1000 and in whole kilometres above; "" when the place
     * has no coordinates or the device location is unknown.
     */
    public String getDistance() {
        Location device = getDeviceLocation();
        if (!hasCoordinates || device == null) {
            return "";
        }
        // distanceBetween writes the distance in metres into result[0].
        float[] result = new float[1];
        Location.distanceBetween(device.getLatitude(), device.getLongitude(), latitude, longitude, result);
        int meters = Math.round(result[0]);
        // Kilometres are truncated by integer division: 1999 m gives "1" plus the km string, while
        // exactly 1000 m stays "1000" plus the m string.
        if (meters > 1000) {
            return (meters / 1000) + " " + context.getString(R.string.nea_km);
        }
        return meters + " " + context.getString(R.string.nea_m);
    }

    /**
     * Picks the fix with the latest time among the enabled providers. It returns null when no
     * provider has a fix or the service is unavailable.
     */
    private Location getDeviceLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                // A missing location permission ends the search at once with null, even if an
                // earlier provider already gave a fix.
                return null;
            }
        }
        return best;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
        hasCoordinates = true;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
        hasCoordinates = true;
    }
}
