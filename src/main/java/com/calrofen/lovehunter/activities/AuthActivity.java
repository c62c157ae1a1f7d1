package com.calrofen.lovehunter.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.fragments.authFragments.ConfirmPhoneNumberFragment;
import com.calrofen.lovehunter.fragments.authFragments.LogInFragment;
import com.calrofen.lovehunter.fragments.authFragments.RestorePasswordFragment;
import com.calrofen.lovehunter.fragments.authFragments.SignUpFragment;
import com.calrofen.lovehunter.fragments.listeners.OnAuthCompletedListener;
import com.calrofen.lovehunter.helpers.HLHelper;
import com.calrofen.lovehunter.models.HLUser;

/**
 * Launcher screen: log in, sign up, phone confirmation and new code, each a fragment in
 * auth_container. A stored token passes straight on to MainActivity.
 */
public class AuthActivity extends AppCompatActivity implements OnAuthCompletedListener,
        LogInFragment.OnInputCompleteListener, ConfirmPhoneNumberFragment.PhoneNumberCheckListener {

    /**
     * Read from this activity's intent and passed on to MainActivity under the same key.
     */
    private static final String FROM_LOGIN = "FromLogin";

    /**
     * Filled by the sign-up and new-code screens; never null.
     */
    public static HLUser profile = new HLUser();
    /**
     * Read by TourActivity together with profile.
     */
    public static int age;

    private View restorePassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        final FragmentManager fragmentManager = getSupportFragmentManager();

        // The new-code link belongs to the first log-in screen only.
        restorePassword = findViewById(R.id.auth_restore_password);
        restorePassword.setOnClickListener(v -> showFragment(new RestorePasswordFragment()));
        // Every screen but the first is added to the back stack, so an empty stack means the first
        // log-in screen is shown.
        fragmentManager.addOnBackStackChangedListener(() -> restorePassword.setVisibility(
                fragmentManager.getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE));

        // On recreation the fragment manager restores the shown fragment; replacing it again would
        // drop its state.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .replace(R.id.auth_container, LogInFragment.newInstance(false))
                    .commit();
        }
    }

    /**
     * On the back stack, so Back returns to the previous screen. State loss is allowed, so a
     * change made after the state is saved is lost if the activity is then recreated.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.auth_container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * The log-in screen marks this activity's own intent, so the mark is passed on here.
     */
    @Override
    public void onLoggedIn() {
        Intent intent = new Intent(this, MainActivity.class);
        // False when the extra is absent.
        intent.putExtra(FROM_LOGIN, getIntent().getBooleanExtra(FROM_LOGIN, false));
        startActivity(intent);
        finish();
    }

    @Override
    public void onRegistrationCompleted(HLUser user) {
        // A new user goes through the tour before MainActivity.
        startActivity(new Intent(this, TourActivity.class));
        finish();
    }

    @Override
    public void onLogInClicked(String phoneNumber) {
        // Only hides the keyboard; the log-in result comes through onLoggedIn.
        HLHelper.hideSoftKeyboard(this);
    }

    @Override
    public void onRegisterClicked(String phoneNumber) {
        showFragment(SignUpFragment.newInstance(phoneNumber));
    }

    @Override
    public void onPhoneConfirmClicked(String phoneNumber) {
        showFragment(ConfirmPhoneNumberFragment.newInstance(phoneNumber));
    }

    /**
     * A confirmed phone returns to a log-in screen that offers log-in and sign-up for it.
     */
    @Override
    public void onPhoneConfirmed(String phoneNumber) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Popping with null and INCLUSIVE empties the whole stack, so Back cannot return to
        // sign-up or confirmation. The new-code link shows again. The replace below is not added
        // to the stack.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .replace(R.id.auth_container, LogInFragment.newInstance(true, phoneNumber))
                .commitAllowingStateLoss();
    }
}
