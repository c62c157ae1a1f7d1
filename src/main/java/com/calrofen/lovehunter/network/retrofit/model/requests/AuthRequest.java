package com.calrofen.lovehunter.network.retrofit.model.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Body of register, log-in and new-code requests; unset fields are left out.
 */
public class AuthRequest {

    @SerializedName("phone")
    private String phone;

    @SerializedName("password")
    private String password;

    @SerializedName("name")
    private String name;

    @SerializedName("gender")
    private String gender;

    @SerializedName("dob")
    private String dob;

    /**
     * Boolean rather than boolean, so an unset flag is left out of the body instead of sent as
     * false.
     */
    @SerializedName("voice")
    private Boolean voice;

    /**
     * Used with the setters, e.g. only a phone for a new code.
     */
    public AuthRequest() {
    }

    /**
     * Log-in with the phone number.
     */
    public AuthRequest(String phone, String password) {
        this.phone = phone;
        this.password = password;
    }

    /**
     * Registration; the server answers with the new profile and its password.
     */
    public AuthRequest(String name, String phone, String gender, String dob) {
        this.name = name;
        this.phone = phone;
        this.gender = gender;
        this.dob = dob;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setVoice(Boolean voice) {
        this.voice = voice;
    }
}
