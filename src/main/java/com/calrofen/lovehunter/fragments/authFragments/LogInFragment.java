/*
 * Login screen with a phone input, three actions (log in, sign up, confirm) and a hunter counter
 * refreshed every ten seconds from the settings API. When a token is already stored,
 * autoAuthorization reports the login to the host at once and the click listeners are never set.
 * The arguments decide whether the number is already confirmed. If it is, log in and sign up are
 * shown, confirm is hidden, and the supplied number is locked in the field. Button presses are
 * forwarded to the host through OnInputCompleteListener. Log in also calls the authorization API
 * and, on success, reports onLoggedIn.
 */
package com.calrofen.lovehunter.fragments.authFragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.activities.DescriptionActivity;
import com.calrofen.lovehunter.fragments.BaseFragment;
import com.calrofen.lovehunter.fragments.listeners.OnAuthCompletedListener;
import com.calrofen.lovehunter.helpers.HLConst;
import com.calrofen.lovehunter.helpers.HLHelper;
import com.calrofen.lovehunter.helpers.HawkStorage;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.otherLibraries.Utils;
import com.calrofen.lovehunter.otherLibraries.intlphoneinput.IntlPhoneWhiteInput;
import com.calrofen.lovehunter.preferences.UsersLocalData;

import java.util.Timer;
import java.util.TimerTask;

public class LogInFragment extends BaseFragment {

    /**
     * Intent extra key set on the host activity's intent after a successful login.
     */
    private static final String FROM_LOGIN = "FromLogin";

    private TextView countHunters;
    private FrameLayout instruction;
    private FrameLayout logIn;
    private FrameLayout language;
    private IntlPhoneWhiteInput phone;
    private FrameLayout signUp;

    /**
     * One Timer per fragment instance; because the instance is retained, it survives activity
     * recreation until onDetach cancels it.
     */
    public Timer timerHunt = new Timer();
    private HuntersTimerTask huntersTimerTask = new HuntersTimerTask();

    private boolean phoneConfirmed = false;
    private FrameLayout confirm;

    public static LogInFragment newInstance(boolean phoneChecked) {
        LogInFragment myFragment = new LogInFragment();
        Bundle args = new Bundle();
        args.putBoolean("phoneConfirmed", phoneChecked);
        myFragment.setArguments(args);
        return myFragment;
    }

    public static LogInFragment newInstance(boolean phoneCheck, String phoneNumber) {
        LogInFragment myFragment = new LogInFragment();
        Bundle args = new Bundle();
        args.putBoolean("phoneConfirmed", phoneCheck);
        args.putString("phoneNumber", phoneNumber);
        myFragment.setArguments(args);
        return myFragment;
    }

    public void startTimer() {
        try {
            // The first run starts immediately, then repeats every 10000 ms. schedule throws
            // IllegalStateException if this task is already scheduled or the timer is cancelled.
            // The catch only logs this, and the screen keeps its last count.
            timerHunt.schedule(huntersTimerTask, 0, 10000L); // период - 10 секунд.
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopTimer() {
        try {
            // After cancel, the Timer accepts no new tasks, so this fragment instance cannot
            // restart the counter.
            timerHunt.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        // Stopped before detaching because each run calls getActivity(), which is null once the
        // fragment is detached.
        stopTimer();
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auth_login, container, false);

        // The first run posts setCountHunter to the UI thread. That only executes after this
        // method returns, so countHunters is already assigned by then.
        startTimer();

        initializeViews(view);

        // A stored token means the host is told right away, and the buttons stay without
        // listeners.
        if (!autoAuthorization()) {
            setListeners();
        }

        // Requires arguments, so the fragment must be created through one of the newInstance
        // methods.
        phoneConfirmed = getArguments().getBoolean("phoneConfirmed");
        if (phoneConfirmed) {
            logIn.setVisibility(View.VISIBLE);
            signUp.setVisibility(View.VISIBLE);
            confirm.setVisibility(View.GONE);
        }

        // Defaults to "", so the one-argument newInstance leaves the phone field editable.
        String phoneNumber = getArguments().getString("phoneNumber" , "");
        if (!phoneNumber.isEmpty() && phoneConfirmed) {

            phone.setText(phoneNumber);
            phone.setEnabled(false);
        }

        return view;
    }

    /**
     * Saves the count locally, where initializeViews reads it back on the next build. It then
     * shows the count and stores the small radius in HLConst.distance. Errors are only logged.
     */
    private void setCountHunter() {
        subscription().add(
                RetrofitApiManager.getSettings()
                .subscribe(settingsResponse -> {
                    Utils.saveHunterCount(getActivity(), String.valueOf(settingsResponse.getUserCounter()));

                    if (countHunters != null)
                        countHunters.setText(String.valueOf(settingsResponse.getUserCounter()));

                    HLConst.distance = String.valueOf(settingsResponse.getSmallRadius());
                }, throwable -> {
                    if (throwable != null && throwable.getMessage() != null)
                        Log.e("settingsResponse", throwable.getMessage());
                }));
    }

    /**
     * Any stored token counts as logged in. The host must implement OnAuthCompletedListener, or
     * the cast throws.
     */
    private boolean autoAuthorization() {
        if (HawkStorage.getToken() != null) {
            ((OnAuthCompletedListener) getActivity()).onLoggedIn();
            return true;
        }
        return false;
    }

    /**
     * Runs on the Timer's background thread, so it posts the settings request to the UI thread,
     * where the views are touched.
     */
    class HuntersTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.w("HuntersTimerTask", "execute");
            getActivity().runOnUiThread(() -> setCountHunter());
        }
    }

    private void initializeViews(View view) {
        countHunters = (TextView) view.findViewById(R.id.count_hunters);
        instruction = (FrameLayout) view.findViewById(R.id.login_instruction);
        logIn = (FrameLayout) view.findViewById(R.id.login_action_button);
        language = (FrameLayout) view.findViewById(R.id.login_language);
        phone = (IntlPhoneWhiteInput) view.findViewById(R.id.login_telephone);
        signUp = (FrameLayout) view.findViewById(R.id.login_sign_up);
        confirm = (FrameLayout) view.findViewById(R.id.confirm_action_button);

        // Shows the last saved count until the first network answer replaces it.
        String countUsers = Utils.getHunterCount(getActivity());
        countHunters.setText(countUsers);
    }

    private void setListeners() {
        instruction.setOnClickListener(v -> startActivity(new Intent(getActivity(), DescriptionActivity.class)));

        logIn.setOnClickListener(v -> {
            if (!phone.isValid()) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.valid_number), Toast.LENGTH_SHORT).show();
                return;
            }
            final String number = phone.getNumber();
            if (number == null || number.isEmpty()) {
                Toast.makeText(getActivity(), "Введите номер", Toast.LENGTH_SHORT).show();
                return;
            }


            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            // The progress dialog is shown on subscribe and dismissed on terminate, so both
            // success and error close it.
            subscription().add(RetrofitApiManager.authorization(number,"qwerty")
                .doOnSubscribe(() -> {
                    progressDialog.setIndeterminate(true);
                    progressDialog.setInverseBackgroundForced(false);
                    progressDialog.setCanceledOnTouchOutside(true);
                    progressDialog.setMessage(getString(R.string.loading));
                    progressDialog.show();
                })
                .doOnTerminate(progressDialog::dismiss)
                .subscribe(registrationResponse -> {
                    // On success, the number is saved in local preferences and stored as the
                    // token, which lets autoAuthorization skip this screen next time.
                    UsersLocalData.saveUserPhone(getActivity(),number);
                    HawkStorage.setToken(phone.getNumber());
                    getActivity().getIntent().putExtra(FROM_LOGIN, true);
                    ((OnAuthCompletedListener) getActivity()).onLoggedIn();
                }, throwable -> HLHelper.showDialog(getActivity(), getString(R.string.make_sure_fields))));

            // Called right after subscribing, without waiting for the server's answer, for every
            // valid, non-empty number.
            if (getActivity() instanceof OnInputCompleteListener) {
                ((OnInputCompleteListener) getActivity()).onLogInClicked(number);
            }
        });

        language.setOnClickListener(v -> {
        });

        // Only the validity check applies here. The number is passed to the host for registration
        // without calling the API.
        signUp.setOnClickListener(v -> {
            if (!phone.isValid()) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.valid_number), Toast.LENGTH_SHORT).show();
                return;
            }
            final String number = phone.getNumber();
            if (getActivity() instanceof OnInputCompleteListener) {
                ((OnInputCompleteListener) getActivity()).onRegisterClicked(number);
            }
        });

        // Same validity check as sign up; the host starts confirmation of the number, and this
        // fragment does no network work for it.
        confirm.setOnClickListener(v -> {
            if (!phone.isValid()) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.valid_number), Toast.LENGTH_SHORT).show();
                return;
            }
            final String number = phone.getNumber();
            if (getActivity() instanceof OnInputCompleteListener) {
                ((OnInputCompleteListener) getActivity()).onPhoneConfirmClicked(number);
            }
        });
    }

    /**
     * Implemented by the host activity to route each button press along with the entered number.
     */
    public interface OnInputCompleteListener {
        void onLogInClicked(String phoneNumber);

        void onRegisterClicked(String phoneNumber);

        void onPhoneConfirmClicked(String phoneNumber);
    }
}
