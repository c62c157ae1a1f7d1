/*
 * Gson model of one entry in the chat list, holding the chat id, update time, last message body
 * and the other person. Only the receiver and its photo have getters here, so the other values are
 * reached only through the fields themselves.
 */
package com.calrofen.lovehunter.network.retrofit.model.responses;

import com.google.gson.annotations.SerializedName;

/**
 * A chat of the list, read into HLConversation by ChatResponseToHLConversation.
 */
public class ChatResponse {

    @SerializedName("_id")
    private String _id;

    @SerializedName("updatedAt")
    private String updatedAt;

    @SerializedName("lastMessage")
    private LastMessage lastMessage;

    @SerializedName("receiver")
    private Receiver receiver;

    public Receiver getReceiver() {
        return receiver;
    }

    public static class LastMessage {
        @SerializedName("body")
        private String body;
    }

    /**
     * The other person of the chat.
     */
    public static class Receiver {
        @SerializedName("_id")
        private String _id;

        @SerializedName("name")
        private String name;

        @SerializedName("age")
        private String age;

        /**
         * Shares ProfileResponse.Photo, so a chat avatar is read through getProfile().getUrl()
         * exactly like a profile photo.
         */
        @SerializedName("photo")
        private ProfileResponse.Photo photo;

        public ProfileResponse.Photo getPhoto() {
            return photo;
        }
    }
}
