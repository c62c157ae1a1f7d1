/*
 * Keeps the server's copy of this device's Firebase messaging token current. When Firebase reports
 * a new token, it is passed to FirebaseUtil and sent to the API in a profile edit, but only if a
 * user id is already known.
 */
package com.calrofen.lovehunter;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.network.retrofit.model.requests.ProfileRequest;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseIIDService";

    /**
     * Returns the current instance-ID token, which may be null if Firebase has not generated one
     * yet.
     */
    public static String getToken() {
        //Get instance ID token
       return FirebaseInstanceId.getInstance().getToken();

    }

    @Override
    public void onTokenRefresh() {
        //Get updated InstanceID token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        sendRegistrationToServer(refreshedToken);

    }

    private void sendRegistrationToServer(String token) {
        //Send the FCM IID Token to the app server
        String mUserId = RetrofitApiManager.getUserId();
        // Without a user id the new token is dropped, not queued, so it reaches the server only on
        // a later refresh.
        if (!TextUtils.isEmpty(mUserId)) {
            FirebaseUtil.updateToken(mUserId, token);
            ProfileRequest profileRequest = new ProfileRequest();
            profileRequest.setGcmId(token);
            //Rx request
            RetrofitApiManager.editProfile(profileRequest).retry(5).subscribe(profileResponse -> {
                Log.d(TAG, "sendRegistrationToServer: fcmID: " +profileResponse.getFcmId());
            }, Throwable::printStackTrace);
        }
    }
}
