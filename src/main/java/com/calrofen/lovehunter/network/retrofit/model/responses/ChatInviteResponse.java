package com.calrofen.lovehunter.network.retrofit.model.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to an invite: code 201 sent, 208 already invited, 200 the other side had invited us.
 */
public class ChatInviteResponse {

    /**
     * This is an int, so a missing code reads as 0, which matches none of the three values.
     */
    @SerializedName("code")
    private int code;

    @SerializedName("message")
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
