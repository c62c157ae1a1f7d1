/*
 * Holds a user's extra ext-id and email values, tracks whether they still need uploading, and
 * persists them as JSON under "UserSpecialParams". The setters clear the sent flag whenever a
 * value changes to something non-empty. sendParams posts the values only while that flag is false
 * and sets it again on success. The flag changes only in memory, so saveToPhone must follow for
 * the state to outlive the instance. fromJSONString writes the fields directly, bypassing the
 * setters, so a loaded record keeps its stored sent flag.
 */
package me.caldavio.model;

import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import me.caldavio.model.utils.CallbackNetwork;
import me.caldavio.network.NetworkRequest;

import org.apache.http.entity.StringEntity;

public class SpecialUserParams {
    
    private User user;
    private String extId;
    private String email;
    private boolean isSent;
    
    /**
     * The setters run while both fields are still null. Passing "" never clears the sent flag, and
     * setSent(true) then marks the empty pair as already sent. setUser runs last, and sendParams
     * needs a non-null user.
     */
    public SpecialUserParams(User user){
        
        setExtId("");
        setEmail("");
        setSent(true);
        
        setUser(user);
        
    }
    
    public void sendParams(){
        
        
        
        // Skips the request when nothing has changed since the last successful send, or when the
        // user has no id yet.
        if (!isSent && !user.getId().equals("")){
        
            CallbackNetwork cb = new CallbackNetwork(){

                @Override
                public void run() {

                    // The success callback only updates the flag and does not save it.
                    SpecialUserParams.this.setSent(true);

                }

            };

            CallbackNetwork failCb = new CallbackNetwork(){

                @Override
                public void run() {

                    System.out.print("Special Params failed ");

                }

            };

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("user-id", user.getId());
            
            // Builds the form body from whichever values are non-empty: both gives
            // "email=a&ext-id=b", only the ext-id gives "ext-id=b", and neither gives an empty
            // body. Values are URL-encoded, so a "+" or "&" in them arrives as sent.
            String input = "email=" + Uri.encode(this.email);
            String pe = "ext-id=" + Uri.encode(this.extId);
            
            if (this.email != null && !this.email.equals("")){
                if (this.extId != null && !this.extId.equals("")) {
                    input += "&" + pe;
                }
            } else {
                if (this.extId != null && !this.extId.equals("")){
                    input = pe;
                } else {
                    input = "";
                }
            }
            
            StringEntity en = null;

            try {
                en = new StringEntity(input, "UTF-8");
                en.setContentType("application/x-www-form-urlencoded;");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            NetworkRequest request = new NetworkRequest ();
            int partnerId = Partner.getInstance().getId();
            // With partner id 0 no request goes out and isSent stays false, so a later call tries
            // again. For user id "u1" and partner 7 the path is
            // "caldavio-server/rest/users/u1/companies/7/spec-params/".
            if (partnerId != 0){
                request.httpSent("caldavio-server/rest/users/"+user.getId()+"/companies/" + partnerId + "/spec-params/", "post", headers, en, cb, failCb);
            }
        }
    }
    
    public void saveToPhone(SharedPreferences prefs){
        
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("UserSpecialParams", toJSONString());
        prefEditor.apply();
        
    }

    /**
     * Clears both values and marks them sent so no empty upload follows. It then overwrites the
     * stored record with the blank values rather than removing the key.
     */
    public void deleteFromPhone(SharedPreferences prefs){
        setExtId("");
        setEmail("");
        setSent(true);

        saveToPhone(prefs);

    }
    
    public SpecialUserParams loadFromPhone(SharedPreferences prefs){
        
        String jsons = prefs.getString("UserSpecialParams", "");
        
        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(jsons);
        
        try {
            fromJSONString(element);
        } catch (Exception e) {
            
        }
        
        return this;
        
    }
    
    public String toJSONString(){
        
        JsonObject json = new JsonObject();
        json.addProperty("ext-id", getExtId());
        json.addProperty("email", getEmail());
        json.addProperty("isSent", isSent());
        return new GsonBuilder().create().toJson(json);
        
    }
    
    /**
     * Fields are read in order, and a failure is swallowed without a reset. Keys read before a
     * missing one keep their new values, while later fields keep their old ones.
     */
    public SpecialUserParams fromJSONString(JsonElement json){
        
        try {
            extId = json.getAsJsonObject().get("ext-id").getAsString();
            email = json.getAsJsonObject().get("email").getAsString();
            isSent = json.getAsJsonObject().get("isSent").getAsBoolean();
        } catch (Exception e) {
            
        }
        return this;
        
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getExtId() {
        return extId;
    }

    public void setExtId(String extId) {
        // Throws if extId is null. Setting the same value again, or "", leaves the sent flag as it
        // is; any other new value marks the params as needing a send.
        if (!extId.equals(this.extId) && !extId.equals("")){
            setSent(false);
        }
        this.extId = extId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        // Follows the same rule as setExtId: only a changed, non-empty email clears the sent flag.
        if (!email.equals(this.email) && !email.equals("")){
            setSent(false);
        }
        this.email = email;
    }

    public boolean isSent() {
        return isSent;
    }

    public void setSent(boolean isSent) {
        this.isSent = isSent;
    }
    
}
