/*
 * Models one chat message, built from notification JSON in one of two shapes. In the first shape
 * "sender" is an object carrying name, id, age and photo. In the second it is a plain id string,
 * used by initWithJSONDataFromNotificationForChats. Both shapes share the id, body, createdAt and
 * chatId keys. Dates are converted from the server format to the chat display format through
 * HLConst, photo paths get the media host prefix, and isMyMessage is never set by parsing, so it
 * stays false unless a caller sets it.
 */
package com.calrofen.lovehunter.models;

import com.calrofen.lovehunter.BuildConfig;
import com.calrofen.lovehunter.helpers.HLConst;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/* Модель сообщения */
public class HLMessage {
    private String chatId;
    private String senderId;
    private String senderName;
    private int senderAge;
    private String senderPhoto;
    private String id;
    private String text;
    private String date;
    private boolean isMyMessage;
    /**
     * JSONException reaches the caller. Unlike the other keys, sender "name" and "_id" are read
     * without a null check, so a sender object lacking them throws, and fields set before that
     * point keep their values.
     */
    public void initWithJSONDataFromNotification(JSONObject jsonData) throws JSONException {
        if (!jsonData.isNull("_id")) {
            setId(jsonData.getString("_id"));
        }
        if (!jsonData.isNull("sender")) {
            JSONObject senderObject = jsonData.getJSONObject("sender");
            if (!senderObject.isNull("age")) {
                setSenderAge(senderObject.getInt("age"));
            }
            // Required here: a missing name throws out of the whole method.
            setSenderName(senderObject.getString("name"));
            setSenderId(senderObject.getString("_id"));
            if (!senderObject.isNull("photo")) {
                setSenderPhoto(senderObject.getJSONObject("photo").getJSONObject("profile").getString("url"));
            }
        }
        if (!jsonData.isNull("body")) {
            setText(jsonData.getString("body"));
        }
        if (!jsonData.isNull("createdAt")) {
            // The whole object is passed, and setDateToString reads "createdAt" from it itself.
            setDateToString(jsonData);
        }
        if (!jsonData.isNull("chatId")) {
            setChatId(jsonData.getString("chatId"));
        }
    }
    public void initWithJSONDataFromNotificationForChats(JSONObject jsonData) throws JSONException {
        if (!jsonData.isNull("_id")) {
            setId(jsonData.getString("_id"));
        }
        if (!jsonData.isNull("sender")) {
            // In this shape the sender is only an id string, so name, age and photo stay unset.
            setSenderId(jsonData.getString("sender"));
        }
        if (!jsonData.isNull("body")) {
            setText(jsonData.getString("body"));
        }
        if (!jsonData.isNull("createdAt")) {
            setDateToString(jsonData);
        }
        if (!jsonData.isNull("chatId")) {
            setChatId(jsonData.getString("chatId"));
        }
    }
    public String getChatId() {
        return chatId;
    }
    public void setChatId(String chatId) {
        this.chatId = chatId;
    }
    public String getSenderId() {
        return senderId;
    }
    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }
    public String getSenderName() {
        return senderName;
    }
    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }
    public int getSenderAge() {
        return senderAge;
    }
    public void setSenderAge(int senderAge) {
        this.senderAge = senderAge;
    }
    public String getSenderPhoto() {
        return senderPhoto;
    }
    public void setSenderPhoto(String senderPhoto) {
        // The stored URL is BuildConfig.MEDIA_HOST_URL followed by the given path.
        this.senderPhoto = BuildConfig.MEDIA_HOST_URL + senderPhoto;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    /**
     * The server timestamp is parsed and rendered in chat format, then handed to setDate. setDate
     * tries to parse that text with the server format again and stores it unchanged if that fails.
     * If this first parse fails, the date field keeps its previous value.
     */
    private void setDateToString(JSONObject jsonData) {
        try {
            Date sentDate = HLConst.formatForServer.parse(jsonData.getString("createdAt"));
            setDate(HLConst.formatForChat.format(sentDate));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }
    public String getDate() {
        return date;
    }
    /**
     * Accepts a server-format timestamp and stores its chat-format rendering, falling back to the
     * raw text when parsing fails.
     */
    public void setDate(String date) {
        try {
            Date sentDate = HLConst.formatForServer.parse(date);
            this.date = HLConst.formatForChat.format(sentDate);
        } catch (Exception ex) {
            ex.printStackTrace();
            this.date = date;
        }
    }
    public boolean isMyMessage() {
        return isMyMessage;
    }
    public void setIsMyMessage(boolean isMyMessage) {
        this.isMyMessage = isMyMessage;
    }
}
