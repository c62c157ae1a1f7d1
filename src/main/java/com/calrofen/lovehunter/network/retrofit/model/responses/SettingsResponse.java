package com.calrofen.lovehunter.network.retrofit.model.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Server settings: the catch radius in metres and the number of hunters.
 */
public class SettingsResponse {

    /**
     * A missing key reads as 0, so a radius or counter of 0 may mean it was not sent.
     */
    @SerializedName("smallRadius")
    private int smallRadius;

    @SerializedName("userCounter")
    private int userCounter;

    public int getSmallRadius() {
        return smallRadius;
    }

    public int getUserCounter() {
        return userCounter;
    }
}
