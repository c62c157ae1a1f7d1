/*
 * Confirms a phone number by SMS through Firebase phone authentication. onCreate builds the
 * callbacks and then requests a code right away, because verifyPhoneNumber needs the callbacks.
 * onCodeSent stores the verification id and resend token that verifyCode and resendCode depend on.
 * A typed code and an automatic verification both end in signInWithPhoneAuthCredential. On
 * success, that method tells a host activity implementing PhoneNumberCheckListener.
 */
package com.calrofen.lovehunter.fragments.authFragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.fragments.BaseFragment;

import java.util.concurrent.TimeUnit;

public class ConfirmPhoneNumberFragment extends BaseFragment {

    private static final String _TAG = "ConfirmPhoneNumberTag";
    private FrameLayout startHunting;
    private TextView repeatSMS;
    private EditText confirmPassword;
    private EditText password;
    private EditText codeText;
    private FirebaseAuth fbAuth;
    /**
     * Shared by sendCode and resendCode, so both requests report to the same handlers.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;
    private String phoneNum;
    /**
     * Set only by onCodeSent, and cleared after one resend.
     */
    private PhoneAuthProvider.ForceResendingToken resendToken;
    /**
     * Stays null until onCodeSent runs; verifyCode refuses to build a credential without it.
     */
    private String phoneVerificationId;
    private TextView notComeSms;


    public static ConfirmPhoneNumberFragment newInstance(String phoneNumber) {
        ConfirmPhoneNumberFragment myFragment = new ConfirmPhoneNumberFragment();
        Bundle args = new Bundle();
        args.putString("phoneNumber", phoneNumber);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance skips onCreate when the activity is recreated, so sendCode runs once
        // per fragment rather than on every rotation.
        setRetainInstance(true);
        phoneNum = getArguments().getString("phoneNumber");

        setUpVerificationCallbacks();

        sendCode();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auth_confirm_phone, container, false);

        initializeViews(view);
        setListeners();

        // Assigned here rather than in onCreate, so any sign-in has to happen after the view has
        // been created.
        fbAuth = FirebaseAuth.getInstance();
        return view;
    }

    private void initializeViews(View view) {
        confirmPassword = (EditText) view.findViewById(R.id.confirm_sign_up_confirm_password);
        password = (EditText) view.findViewById(R.id.confirm_sign_up_password);
        codeText = (EditText) view.findViewById(R.id.confirm_sign_up_code);
        startHunting = (FrameLayout) view.findViewById(R.id.confirm_sign_up_start);
        repeatSMS = (TextView) view.findViewById(R.id.confirm_sign_up_repeat_sms);
    }

    private boolean doCheck() {
        return password.getText().toString().length() != 0;
    }

    private boolean checkPasswords() {
        return password.getText().toString().equals(confirmPassword.getText().toString());
    }

    private void setListeners() {

        startHunting.setOnClickListener(v -> {
            verifyCode();
        });

        repeatSMS.setOnClickListener(v -> {
            resendCode();
        });
    }

    /**
     * Asks Firebase to send the SMS with a 90-second timeout. Passing the activity scopes the
     * callbacks to it.
     */
    private void sendCode() {
        Log.d(_TAG, "sending Code: ");

        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNum,
                90,
                TimeUnit.SECONDS,
                getActivity(),
                verificationCallbacks
        );
    }

    /**
     * The token is used for only one resend and then cleared. A second press shows an error until
     * onCodeSent delivers a fresh token.
     */
    public void resendCode() {
        if (resendToken != null) {
            PhoneAuthProvider.getInstance().verifyPhoneNumber(
                    phoneNum,
                    90,
                    TimeUnit.SECONDS,
                    getActivity(),
                    verificationCallbacks,
                    resendToken
            );

            Toast.makeText(getActivity(), "Код отправлен снова", Toast.LENGTH_SHORT).show();
            resendToken = null;
        } else
            Toast.makeText(getActivity(), getContext().getString(R.string.error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Two guards come before the credential is built: the field must not be empty, and a
     * verification id must already have arrived.
     */
    public void verifyCode() {
        String verificationCode = codeText.getText().toString();
        if (verificationCode.isEmpty()) {
            Toast.makeText(getActivity(), "Введите код", Toast.LENGTH_SHORT).show();
            return;
        }

        if (phoneVerificationId == null || phoneVerificationId.isEmpty()) {
            Toast.makeText(getActivity(), getContext().getString(R.string.error), Toast.LENGTH_SHORT).show();
            return;
        }

        // The credential combines the id from onCodeSent with the typed code; Firebase checks
        // whether they match during sign-in.
        PhoneAuthCredential verificationCredential = PhoneAuthProvider.getCredential(phoneVerificationId, verificationCode);
        signInWithPhoneAuthCredential(verificationCredential);
    }

    /**
     * Firebase calls one of these three handlers for each verification request.
     */
    private void setUpVerificationCallbacks() {
        verificationCallbacks =
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                        // Automatic verification skips manual entry and goes straight to sign-in
                        // with the credential Firebase supplies.
                        signInWithPhoneAuthCredential(credential);
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                        // Only invalid-credential and quota errors produce a message; any other
                        // FirebaseException passes silently.
                        if (e instanceof FirebaseAuthInvalidCredentialsException) {
                            // Invalid request
                            Log.d(_TAG, "Invalid credential: "
                                    + e.getLocalizedMessage());
                            Toast.makeText(getActivity(), getContext().getString(R.string.error), Toast.LENGTH_SHORT).show();
                        } else if (e instanceof FirebaseTooManyRequestsException) {
                            // SMS quota exceeded
                            Log.d(_TAG, "SMS Quota exceeded.");
                            Toast.makeText(getActivity(), "На указанный номер отпралено слишком много " +
                                    "СМС!", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onCodeSent(String verificationId,
                                           PhoneAuthProvider.ForceResendingToken token) {
                        // Each new code request replaces both values, so a resend invalidates the
                        // older id for verifyCode.
                        phoneVerificationId = verificationId;
                        resendToken = token;
                    }
                };
    }

    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {

        // Writes the credential's code back into the field, so an automatic verification still
        // shows the code; the cursor then moves to the end.
        codeText.setText(credential.getSmsCode());
        codeText.setSelection(codeText.getText().length());

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setInverseBackgroundForced(false);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        // Registering the listener with the activity lets Firebase drop it when that activity
        // stops.
        fbAuth.signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), task -> {
                    progressDialog.dismiss();
                    if (task.isSuccessful()) {
                        task.getResult().getUser();
                        Toast.makeText(getActivity(), "Номер подтверждён", Toast.LENGTH_SHORT).show();

                        // The host is told only if it implements the listener. Failures other than
                        // an invalid credential just close the progress dialog.
                        if (getActivity() instanceof PhoneNumberCheckListener) {
                            ((PhoneNumberCheckListener) getActivity()).onPhoneConfirmed(phoneNum);
                        }

                    } else {
                        if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                            Toast.makeText(getActivity(), "Неверный код", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Implemented by the host activity to continue the flow after a successful sign-in with the
     * confirmed number.
     */
    public interface PhoneNumberCheckListener {
        void onPhoneConfirmed(String phoneNumber);
    }
}
