/*
 * Holds one conversation as shown in a chat list and fills it from server JSON. Top-level keys
 * give the id, time and last message text, and the nested "receiver" object gives the other
 * party's id, name, photo and age. Some setters transform their input: setCreatedAt reformats a
 * server timestamp for display, and setReceiverPhoto prefixes the media host. The ban flag is not
 * read from JSON and is set only through setBanned.
 */
package com.calrofen.lovehunter.models;

import com.calrofen.lovehunter.BuildConfig;
import com.calrofen.lovehunter.helpers.HLConst;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/* Класс діалога*/
public class HLConversation {
    private String _id;
    private String receiverId;
    private String receiverName;
    private String receiverAge;
    private String receiverPhoto;
    private String createdAt;
    private String lastMessage;
    private boolean isBanned; // флаг бана
    /**
     * Each key is read only if present and not null, but all keys share one catch. So a nested
     * object missing a required member, such as lastMessage without "body" or photo without
     * profile.url, aborts the rest of the parse and leaves the later fields unset.
     */
    public void initDataFromJson(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("_id")) {
                set_id(jsonObject.getString("_id"));
            }
            if (!jsonObject.isNull("updatedAt")) {
                // createdAt is filled from the server's "updatedAt" value.
                setCreatedAt(jsonObject.getString("updatedAt"));
            }
            if (!jsonObject.isNull("lastMessage")) {
                setLastMessage((jsonObject.getJSONObject("lastMessage").getString("body")));
            }
            if (!jsonObject.isNull("receiver")) {
                 JSONObject receiverObject = jsonObject.getJSONObject("receiver");
                if (!receiverObject.isNull("_id")) {
                    setReceiverId(receiverObject.getString("_id"));
                }
                if (!receiverObject.isNull("name")) {
                    setReceiverName(receiverObject.getString("name"));
                }
                if (!receiverObject.isNull("photo")) {
                    setReceiverPhoto(receiverObject.getJSONObject("photo").getJSONObject("profile").getString("url"));
                }
                if (!receiverObject.isNull("age")) {
                    // Stored as text; getString also turns a numeric age into its string form.
                    setReceiverAge(receiverObject.getString("age"));
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
    public String getReceiverAge() {
        return receiverAge;
    }
    public void setReceiverAge(String receiverAge) {
        this.receiverAge = receiverAge;
    }
    public String getLastMessage() {
        return lastMessage;
    }
    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }
    public String getCreatedAt() {
        return createdAt;
    }
    /**
     * The server-format text is parsed and re-rendered in chat format. On any failure, including a
     * null argument, the raw input is stored unchanged.
     */
    public void setCreatedAt(String createdAt) {
        try {
            Date sentDate = HLConst.formatForServer.parse(createdAt);
            this.createdAt = HLConst.formatForChat.format(sentDate);
        } catch (Exception ex) {
            ex.printStackTrace();
            this.createdAt = createdAt;
        }
    }
    public String get_id() {
        return _id;
    }
    public void set_id(String _id) {
        this._id = _id;
    }
    public String getReceiverId() {
        return receiverId;
    }
    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }
    public String getReceiverName() {
        return receiverName;
    }
    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }
    public String getReceiverPhoto() {
        return receiverPhoto;
    }
    public void setReceiverPhoto(String receiverPhoto) {
        // The stored URL is BuildConfig.MEDIA_HOST_URL followed by the given value, so callers
        // pass the path as read from JSON, as initDataFromJson does.
        this.receiverPhoto = BuildConfig.MEDIA_HOST_URL + receiverPhoto;
    }
    public boolean isBanned() {
        return isBanned;
    }
    public void setBanned(boolean banned) {
        isBanned = banned;
    }
}
