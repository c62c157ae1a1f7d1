/*
 * Gson body for answering a chat invite; fill answer and inviteId through the setters before
 * sending, since no constructor takes them.
 */
package com.calrofen.lovehunter.network.retrofit.model.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Answers an invite: 1 accepts, 0 declines.
 */
public class RespondToChatInviteRequest {

    @SerializedName("answer")
    private int answer;

    @SerializedName("inviteId")
    private String inviteId;

    public void setAnswer(int answer) {
        this.answer = answer;
    }

    public void setInviteId(String inviteId) {
        this.inviteId = inviteId;
    }
}
