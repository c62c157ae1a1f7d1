/*
 * Holds the app user as a single shared instance: the server-assigned id, the device push token,
 * the avatar path and upload flags, and extra profile params. The constructor restores these from
 * SharedPreferences through the Caldavio context, so that context must exist before `getInstance`
 * is first called. `registration` gets the id, then sends the profile params, the token and any
 * avatar still pending. The token goes to the server only once a user id, a token and a company id
 * are present and it has not been sent yet, and a failure leaves it marked unsent so a later call
 * retries it.
 */
package me.caldavio.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import me.caldavio.Caldavio;
import me.caldavio.model.utils.CallbackNetwork;
import me.caldavio.model.utils.CallbackCaldavio;
import me.caldavio.network.NetworkRequest;

import org.apache.http.entity.StringEntity;

public class User {
    /**
     * Eager creation runs the constructor, and so reads preferences, when the class is first used.
     */
    private static User ourInstance = new User();
    private String id = "";
    private String token = "";
    private String pathToAvatar = "";
    /**
     * Set true only by a successful upload, and cleared when the token changes.
     */
    private boolean tokenWasSent = false;
    /**
     * False from the start of an avatar upload until it succeeds; `registration` retries the
     * upload while it is false.
     */
    private boolean avatarSent = true;
    private SpecialUserParams specParams;

    public static User getInstance() {
        return ourInstance;
    }

    private User() {
        // Must exist before `loadFromPhone`, which loads the params through it.
        specParams = new SpecialUserParams(this);
        loadFromPhone(Caldavio.getInstance().getContext().getSharedPreferences("com.caldavio.caldavioLib", Context.MODE_PRIVATE));
    }

    /**
     * Sends an empty GET; the response body becomes the new user id.
     */
    public void registration(final CallbackCaldavio cb) {
        CallbackNetwork onSuccess = new CallbackNetwork() {
            @Override
            public void run() {
                String response = new String(this.getResponseBody(), Charset.forName("UTF-8"));
                User.getInstance().setId(response);
                // The caller hears of success before the follow-up uploads start.
                cb.setSuccess(true);
                cb.run();
                sendSpecParams();
                // A token given before the user existed is sent now: the key check that sends it may be done.
                sentToken();
                if (!avatarSent) {
                    Caldavio.getInstance().saveNewAvatar(pathToAvatar);
                }
            }
        };

        CallbackNetwork onFailure = new CallbackNetwork() {
            @Override
            public void run() {
                cb.setSuccess(false);
                cb.run();
            }
        };
        Map<String, String> headers = new HashMap<>();
        StringEntity entity = null;
        try {
            entity = new StringEntity("", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        new NetworkRequest().httpSent("caldavio-server/rest/base-registration/", "get", headers, entity, onSuccess, onFailure);
    }

    public String toJSONString() {
        JsonObject jo = new JsonObject();
        jo.addProperty("id", id);
        jo.addProperty("token", token);
        jo.addProperty("tokenWasSent", tokenWasSent);
        jo.addProperty("pathToAvatar", pathToAvatar);
        jo.addProperty("avatarSent", avatarSent);
        return new GsonBuilder().create().toJson(jo);
    }

    public void saveToPhone(SharedPreferences sharedPref) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("User", this.toJSONString());
        editor.apply();
        if (specParams != null)
            specParams.saveToPhone(sharedPref);
    }

    /**
     * Fields are read in order, so a missing field stops the reading there and keeps the earlier
     * ones.
     */
    public User loadFromPhone(SharedPreferences sharedPref) {
        String json = sharedPref.getString("User", "");
        JsonElement json2 = new JsonParser().parse(json);
        try {
            id = json2.getAsJsonObject().get("id").getAsString();
            String storedToken = json2.getAsJsonObject().get("token").getAsString();
            // A token set in memory before this load wins over the stored one unless it is empty.
            // For example, memory "" with stored "abc" gives "abc", while memory "xyz" with stored
            // "abc" keeps "xyz".
            if (token.equals(storedToken) || token.equals("")) {
                token = storedToken;
            }
            tokenWasSent = json2.getAsJsonObject().get("tokenWasSent").getAsBoolean();
            avatarSent = json2.getAsJsonObject().get("avatarSent").getAsBoolean();
            pathToAvatar = json2.getAsJsonObject().get("pathToAvatar").getAsString();
        } catch (Exception ignored) {

        }
        specParams.loadFromPhone(sharedPref);
        specParams.setUser(this);
        return this;
    }

    /**
     * Clears identity, token, params and avatar, then saves the cleared state.
     */
    public void deleteFromPhone(SharedPreferences sharedPref) {
        id = "";
        token = "";
        tokenWasSent = false;
        specParams.deleteFromPhone(sharedPref);
        pathToAvatar = "";
        avatarSent = false;
        saveToPhone(sharedPref);
    }

    /**
     * An empty token is ignored; any other value is stored and its upload attempted.
     */
    public void setDeviceToken(String tokenReal) {
        if (!tokenReal.equals("")) {
            // A new token has not reached the server yet.
            if (!tokenReal.equals(token))
                tokenWasSent = false;
            token = tokenReal;
            sentToken();
        }
    }

    /**
     * Posts the token as a form. For example, token "t1" and company 7 give
     * "token=t1&type=android&company_id=7". The flags are not saved here.
     */
    public void sentToken() {
        if (id != null
                && token != null
                && !id.equals("")
                && !token.equals("")
                && !tokenWasSent) {
            CallbackNetwork onSuccess = new CallbackNetwork() {
                @Override
                public void run() {
                    User.getInstance().setTokenWasSent(true);
                }
            };

            CallbackNetwork onFailure = new CallbackNetwork() {
                @Override
                public void run() {
                    User.getInstance().setTokenWasSent(false);
                }
            };
            Map<String, String> headers = new HashMap<>();
            headers.put("user-id", getId());
            StringEntity entity = null;

            int companyId = Partner.getInstance().getId();
            // Without a partner id the token stays unsent, so a later call can send it.
            if (companyId == 0) //No request is sent without a company id
                return;
            try {
                entity = new StringEntity("token=" + token + "&type=android&company_id=" + companyId, "UTF-8");
                entity.setContentType("application/x-www-form-urlencoded;");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            new NetworkRequest().httpSent("caldavio-server/rest/user/dev-tokens/", "post", headers, entity, onSuccess, onFailure);
        }
    }

    /**
     * The path and the pending flag are set before the upload, so `registration` can retry it if
     * the upload fails.
     */
    public void sentAvatar(String pathToFile) {
        setPathToAvatar(pathToFile);
        setAvatarSent(false);
        Runnable onSuccess = new Runnable() {
            @Override
            public void run() {
                setAvatarSent(true);
            }
        };

        Runnable onFailure = new Runnable() {
            @Override
            public void run() {
                setAvatarSent(false);
            }
        };
        AvatarManager.getInstance().saveNewAvatar(pathToFile, onSuccess, onFailure);
    }

    /**
     * Stored and saved at once; it reaches the server only through `sendSpecParams`.
     */
    public void setEmail(String email) {
        specParams.setEmail(email);
        Context context = Caldavio.getInstance().getContext();
        specParams.saveToPhone(context.getSharedPreferences("com.caldavio.caldavioLib", Context.MODE_PRIVATE));
    }

    /**
     * Stored and saved in the same way as the email.
     */
    public void setExtId(String extId) {
        specParams.setExtId(extId);
        Context context = Caldavio.getInstance().getContext();
        specParams.saveToPhone(context.getSharedPreferences("com.caldavio.caldavioLib", Context.MODE_PRIVATE));
    }

    public void sendSpecParams() {
        specParams.sendParams();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isTokenWasSent() {
        return tokenWasSent;
    }

    public void setTokenWasSent(boolean tokenWasSent) {
        this.tokenWasSent = tokenWasSent;
    }

    public String getPathToAvatar() {
        return pathToAvatar;
    }

    public void setPathToAvatar(String pathToAvatar) {
        this.pathToAvatar = pathToAvatar;
    }

    public boolean isAvatarSent() {
        return avatarSent;
    }

    public void setAvatarSent(boolean avatarSent) {
        this.avatarSent = avatarSent;
    }
}
