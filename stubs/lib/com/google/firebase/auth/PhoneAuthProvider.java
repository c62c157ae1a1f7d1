// Stand-in for Firebase Auth phone verification: issues a code per verification, logs it as the SMS would bring it, accepts only that code.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    private static final String TAG = "PhoneAuthProvider";
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static String lastSmsCode;

    /** verification id -> {phone number, code} */
    private final Map<String, String[]> pending = new HashMap<>();

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    /** The code of the last SMS "sent", for tests that play the user reading it. */
    public static synchronized String getLastSmsCode() {
        return lastSmsCode;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    /**
     * Timeout, unit and token are ignored, and onVerificationCompleted is never called, unlike
     * Firebase, which may auto-verify and then calls it.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        Handler main = new Handler(Looper.getMainLooper());
        if (TextUtils.isEmpty(phoneNumber) || !phoneNumber.matches("\\+?[0-9 ()-]{4,}")) {
            main.post(() -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                    "The format of the phone number provided is incorrect.")));
            return;
        }
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        String verificationId = UUID.randomUUID().toString();
        synchronized (PhoneAuthProvider.class) {
            pending.put(verificationId, new String[]{phoneNumber, code});
            lastSmsCode = code;
        }
        // No SMS is sent; the code only goes to logcat and getLastSmsCode.
        Log.i(TAG, "SMS to " + phoneNumber + ": " + code + " is your verification code.");
        main.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    /** Returns the phone number when the credential's code is the one issued for its verification. */
    String redeem(PhoneAuthCredential credential) {
        synchronized (PhoneAuthProvider.class) {
            String[] issued = pending.get(credential.verificationId);
            if (issued == null || !issued[1].equals(credential.getSmsCode())) {
                return null;
            }
            pending.remove(credential.verificationId);
            return issued[0];
        }
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }
}
