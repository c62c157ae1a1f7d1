package com.calrofen.lovehunter.network.retrofit.model.responses;

import com.google.gson.annotations.SerializedName;
import com.calrofen.lovehunter.network.retrofit.model.Invite;

/**
 * Reply to an answered invite, with the invite itself as data.
 */
public class RespondToChatInviteResponse {

    @SerializedName("message")
    private String message;

    /**
     * This is null when the reply has no data; check it before reading the invite.
     */
    @SerializedName("data")
    private Invite data;

    public String getMessage() {
        return message;
    }

    public Invite getData() {
        return data;
    }
}
