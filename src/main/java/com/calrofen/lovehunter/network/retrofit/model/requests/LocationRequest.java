/*
 * Wraps one coordinate pair as the JSON array sent under "location".
 */
package com.calrofen.lovehunter.network.retrofit.model.requests;

import com.google.gson.annotations.SerializedName;

public class LocationRequest {

    @SerializedName("location")
    private double[] location;

    public LocationRequest( double latitude, double longitude) {
        // Longitude comes first, the reverse of the argument order, so new LocationRequest(52.5,
        // 13.4) sends [13.4, 52.5].
        this.location = new double[]{longitude, latitude};
    }

}
