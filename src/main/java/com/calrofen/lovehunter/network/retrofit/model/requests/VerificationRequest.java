package com.calrofen.lovehunter.network.retrofit.model.requests;

import com.google.gson.annotations.SerializedName;

/**
 * The SMS code for a phone, with the device's push token and OS.
 */
public class VerificationRequest {

    @SerializedName("phone")
    private String phone;

    @SerializedName("smsCode")
    private String smsCode;

    @SerializedName("pushToken")
    private String pushToken;

    @SerializedName("deviceOS")
    private String deviceOS;

    /**
     * There are no setters, so each request is built whole here and not changed afterwards.
     */
    public VerificationRequest(String phone, String smsCode, String pushToken, String deviceOS) {
        this.phone = phone;
        this.smsCode = smsCode;
        this.pushToken = pushToken;
        this.deviceOS = deviceOS;
    }
}
