/*
 * Keeps the current Firebase instance ID token in a static field shared across the process. The
 * field is filled when the service is created and again on every token refresh. A refreshed token
 * is also sent on through FirebaseUtil.updateToken for the current user id. getToken returns null
 * before either callback has stored a value.
 */
package com.calrofen.lovehunter.otherLibraries;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.calrofen.lovehunter.FirebaseUtil;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseIIDService";

    private static String token;

    public FirebaseInstanceIDService(){
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        token = FirebaseInstanceId.getInstance().getToken();
    }

    public static String getToken(){
        return token;
    }

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token");

        // Send the Instance ID token to the app server.
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token){
        String userId = RetrofitApiManager.getUserId();
        // With no user id the refreshed token is not sent; it stays only in the static field.
        if (!TextUtils.isEmpty(userId)) {
            FirebaseUtil.updateToken(userId, token);
        }
    }
}
