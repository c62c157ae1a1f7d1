/*
 * Holds a parsed invite-list response, with a code, a message and a list of invites. It offers
 * views of that list filtered by each invite's status string. The three filters each build a new
 * list, while getAllInvites hands back the stored list itself.
 */
package com.calrofen.lovehunter.network.retrofit.model.responses;

import com.google.gson.annotations.SerializedName;
import com.calrofen.lovehunter.network.retrofit.model.Invite;

import java.util.ArrayList;
import java.util.List;

public class InvitesResponse {

    @SerializedName("code")
    private int code;

    @SerializedName("data")
    private List<Invite> data;

    @SerializedName("message")
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Invite> getData() {
        return data;
    }

    public void setData(List<Invite> data) {
        this.data = data;
    }

    /**
     * get pending Invites
     */
    public List<Invite> getPendingInvites() {
        // Builds a new list on each call, so changing the result leaves data untouched, and a null
        // data gives an empty list. Every invite must have a non-null status, because equals is
        // called on it.
        List<Invite> result = new ArrayList<>();
        if (data != null) {
            for (Invite invite : data) {
                if (invite.getStatus().equals("pending")) {
                    result.add(invite);
                }
            }
        }
        return result;
    }

    /**
     * get denied Invites
     */
    public List<Invite> getDeniedInvites() {
        List<Invite> result = new ArrayList<>();
        if (data != null) {
            for (Invite invite : data) {
                // The match is exact and case-sensitive. An invite whose status is none of
                // "pending", "deny" or "allow" appears only in getAllInvites.
                if (invite.getStatus().equals("deny")) {
                    result.add(invite);
                }
            }
        }
        return result;
    }

    /**
     * get allowed Invites
     */
    public List<Invite> getAcceptedInvites() {
        List<Invite> result = new ArrayList<>();
        if (data != null) {
            for (Invite invite : data) {
                if (invite.getStatus().equals("allow")) {
                    result.add(invite);
                }
            }
        }
        return result;
    }

    /**
     * get all Invites
     */
    public List<Invite> getAllInvites() {
        // Unlike the filters, this returns the stored list object, which is null when no data was
        // set; changes to it change this response.
        return data;
    }
}
