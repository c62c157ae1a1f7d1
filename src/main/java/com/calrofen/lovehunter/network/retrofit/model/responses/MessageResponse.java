package com.calrofen.lovehunter.network.retrofit.model.responses;

import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to starting a chat or paging its messages; data holds the messages, oldest first.
 */
public class MessageResponse {

    /**
     * This is raw JSON; callers turn each element into a message themselves.
     */
    @SerializedName("data")
    private JsonArray data;

    public JsonArray getData() {
        return data;
    }
}
