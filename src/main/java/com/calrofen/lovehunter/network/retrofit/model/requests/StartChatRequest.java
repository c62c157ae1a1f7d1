/*
 * Carries the slug and opening message for starting a chat. Both are set once in the constructor
 * and have no accessors, so only reflection-based serialization such as Gson reads them.
 */
package com.calrofen.lovehunter.network.retrofit.model.requests;

import com.google.gson.annotations.SerializedName;

public class StartChatRequest {

    @SerializedName("message")
    private String message;

    @SerializedName("slug")
    private String slug;

    public StartChatRequest(String slug, String message) {
        this.slug = slug;
        this.message = message;
    }

}
