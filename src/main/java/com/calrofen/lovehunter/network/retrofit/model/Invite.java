/*
 * A Gson model of a chat invite. Each field is filled from the JSON key named in its annotation
 * and exposed read-only, and the sender's full profile is carried next to the sender's id.
 */
package com.calrofen.lovehunter.network.retrofit.model;

import com.google.gson.annotations.SerializedName;
import com.calrofen.lovehunter.network.retrofit.model.responses.ProfileResponse;

/**
 * A chat invite between two users (their ids); status is "pending", "allow" or "deny".
 */
public class Invite {

    @SerializedName("_id")
    private String _id;

    @SerializedName("status")
    private String status;

    @SerializedName("sender")
    private String sender;

    @SerializedName("receiver")
    private String receiver;

    /**
     * Gson leaves this null when the response has no "senderProfile" key, so callers have only the
     * sender id then.
     */
    @SerializedName("senderProfile")
    private ProfileResponse senderProfile;

    public String get_id() {
        return _id;
    }

    public String getStatus() {
        return status;
    }

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public ProfileResponse getSenderProfile() {
        return senderProfile;
    }
}
