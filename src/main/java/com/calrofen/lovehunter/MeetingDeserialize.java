/*
 * Gson deserializer that turns a JSON array into a list of MeetingsResponse objects, copying five
 * string fields from each element.
 */
package com.calrofen.lovehunter;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.calrofen.lovehunter.network.retrofit.model.responses.MeetingsResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class MeetingDeserialize implements JsonDeserializer<List<MeetingsResponse>> {
  /**
   * Expects a JSON array whose objects all have _id, name, website, phone and id. If one is
   * missing, get returns null and getAsString throws.
   */
  @Override
  public List<MeetingsResponse> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    List<MeetingsResponse> list = new ArrayList<>();
    // getAsJsonArray throws when the element is not an array, so an object fails instead of
    // yielding an empty list; an empty array yields an empty list.
    JsonArray array = json.getAsJsonArray();
    for (int i = 0; i < array.size(); i++) {
      MeetingsResponse meetingResponse = new MeetingsResponse();
      // A number is read as its text, for example 42 becomes "42", while a JSON null or nested
      // object throws.
      meetingResponse.set_id(array.get(i).getAsJsonObject().get("_id").getAsString());
      meetingResponse.setName(array.get(i).getAsJsonObject().get("name").getAsString());
      meetingResponse.setWebsite(array.get(i).getAsJsonObject().get("website").getAsString());
      meetingResponse.setPhone(array.get(i).getAsJsonObject().get("phone").getAsString());
      meetingResponse.setId(array.get(i).getAsJsonObject().get("id").getAsString());
      list.add(meetingResponse);
    }
    return list;
  }
}
