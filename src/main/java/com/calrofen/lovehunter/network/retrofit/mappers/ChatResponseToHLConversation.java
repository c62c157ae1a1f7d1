/*
 * Maps a chat-list response to HLConversation by serialising it back to JSON with Gson and passing
 * the JSONObject to initDataFromJson. This works only while ChatResponse's JSON names match the
 * keys that method reads.
 */
package com.calrofen.lovehunter.network.retrofit.mappers;

import com.google.gson.Gson;
import com.calrofen.lovehunter.models.HLConversation;
import com.calrofen.lovehunter.network.retrofit.model.responses.ChatResponse;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Func1;

/**
 * Reads a chat of the list into HLConversation through HLConversation.initDataFromJson.
 */
public class ChatResponseToHLConversation implements Func1<ChatResponse, HLConversation> {

    @Override
    public HLConversation call(ChatResponse chatResponse) {
        HLConversation conversation = new HLConversation();
        // If the JSON cannot be parsed, the error is logged and the conversation is still
        // returned, unfilled.
        try {
            conversation.initDataFromJson(new JSONObject(new Gson().toJson(chatResponse)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return conversation;
    }
}
