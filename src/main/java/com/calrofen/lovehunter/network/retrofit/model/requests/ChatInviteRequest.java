package com.calrofen.lovehunter.network.retrofit.model.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Invites the user with this id to a chat.
 */
public class ChatInviteRequest {

    @SerializedName("receiver")
    private String receiver;

    /**
     * receiver is the invited user's id and the body's only field.
     */
    public ChatInviteRequest(String receiver) {
        this.receiver = receiver;
    }
}
