/*
 * Holds the chat id and page number that Gson turns into the JSON body of a paged chat request.
 * Both fields are set through the two-argument constructor or the setters.
 */
package com.calrofen.lovehunter.network.retrofit.model.requests;

import com.google.gson.annotations.SerializedName;

public class ChatRequest {

    /**
     * Leaves both fields null, and Gson leaves null fields out of the JSON under its default
     * settings.
     */
    public ChatRequest(){}

    public ChatRequest(String chatId, Integer page){
        this.chatId = chatId;
        this.page = page;
    }

    @SerializedName("page")
    private Integer page;

    @SerializedName("chatId")
    private String chatId;


    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

}
