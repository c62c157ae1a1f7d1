/*
 * Drives AuthActivity's sign-in screens under Robolectric against a fresh stub server each test.
 * Covered paths: stored sign-in, the log-in screen's hunter count, SMS confirmation using the code
 * from PhoneAuthProvider.getLastSmsCode, a new code for a known phone, sign-up with a picked birth
 * date, and refusals for bad phones, under-age dates and server errors. Tests move between screens
 * by clicking views, then look up the fragment in auth_container. Results are checked through
 * toasts, dialog messages, started intents, local storage and the server's records. Asynchronous
 * answers are awaited by polling with TestSupport.waitFor or flushed with TestSupport.idle.
 */
package com.calrofen.lovehunter.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.UserModel;
import com.calrofen.lovehunter.TestSupport;
import com.calrofen.lovehunter.fragments.authFragments.ConfirmPhoneNumberFragment;
import com.calrofen.lovehunter.fragments.authFragments.LogInFragment;
import com.calrofen.lovehunter.fragments.authFragments.RestorePasswordFragment;
import com.calrofen.lovehunter.fragments.authFragments.SignUpFragment;
import com.calrofen.lovehunter.fragments.mainFragments.DescriptionFragment;
import com.calrofen.lovehunter.helpers.HawkStorage;
import com.calrofen.lovehunter.models.HLUser;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.otherLibraries.intlphoneinput.IntlPhoneInput;
import com.calrofen.lovehunter.preferences.UsersLocalData;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in jobs: start, log-in screen, SMS confirmation, new code, sign-up, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
    /**
     * Most tests use this number; other users get different numbers so they never collide with it.
     */
    private static final String PHONE = "+79990000001";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        // Resets the static state that AuthActivity and SignUpFragment keep between tests: the
        // shared profile and the accepted birth date.
        AuthActivity.profile = new HLUser();
        // For a static field Field.set ignores its first argument; the second clears the stored
        // date.
        currentDate().set(null, null);
    }

    @Test
    public void storedTokenPassesStraightToMain() {
        // With the user already signed in, AuthActivity forwards to MainActivity during setup and
        // finishes itself.
        TestSupport.signedInUser(server, PHONE, "Anna", 1, "1995-05-05T00:00:00.000Z");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        Intent next = shadowOf(auth).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(auth.isFinishing());
    }

    @Test
    public void logInScreenCountsHuntersAndOpensInstructions() {
        // Two registered users; the counter is awaited until it reads 2.
        server.registerUser("+79990000002", "Bob", 0, "1990-01-01T00:00:00.000Z");
        server.registerUser("+79990000003", "Eve", 1, "1991-01-01T00:00:00.000Z");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        TextView counter = (TextView) auth.findViewById(R.id.count_hunters);
        TestSupport.waitFor("hunter count", () -> "2".equals(counter.getText().toString()));
        // The log-in button stays hidden until a phone is confirmed; after confirmation the SMS
        // test below expects it visible.
        assertEquals(View.GONE, auth.findViewById(R.id.login_action_button).getVisibility());

        auth.findViewById(R.id.login_instruction).performClick();
        Intent next = shadowOf(auth).getNextStartedActivity();
        // The instruction intent is fed to a new DescriptionActivity to check the screen it opens.
        DescriptionActivity description = Robolectric.buildActivity(DescriptionActivity.class, next).setup().get();
        assertTrue(description.getSupportFragmentManager().findFragmentById(R.id.description_container) instanceof DescriptionFragment);
    }

    @Test
    public void smsConfirmationLeadsToLogIn() {
        server.registerUser(PHONE, "Anna", 1, "1995-05-05T00:00:00.000Z");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // The number is typed in spaced form, yet it is stored as the plain PHONE value, as
        // asserted below.
        confirmPhone(auth, "+7 999 000-00-01");
        // After confirmation the phone field is locked and the confirm button is hidden.
        assertFalse(auth.findViewById(R.id.login_telephone).isEnabled());
        assertEquals(View.GONE, auth.findViewById(R.id.confirm_action_button).getVisibility());

        auth.findViewById(R.id.login_action_button).performClick();
        // peek leaves the intent in place for getNextStartedActivity to take.
        TestSupport.waitFor("main screen", () -> shadowOf(auth).peekNextStartedActivity() != null);
        Intent next = shadowOf(auth).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("FromLogin", false));
        assertEquals(PHONE, UsersLocalData.getUserPhone(auth));
        assertEquals(server.findUserByPhone(PHONE).get("_id").getAsString(), RetrofitApiManager.getUserId());
        // The stored token is expected to equal the phone and is polled rather than asserted at
        // once.
        TestSupport.waitFor("token", () -> PHONE.equals(HawkStorage.getToken()));
    }

    @Test
    public void wrongSmsCodeIsRefusedAndResendGivesANewCode() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        phone(auth, R.id.login_telephone, PHONE);
        auth.findViewById(R.id.confirm_action_button).performClick();
        TestSupport.waitFor("confirm screen", () -> shown(auth) instanceof ConfirmPhoneNumberFragment);
        TestSupport.idle();
        String first = PhoneAuthProvider.getLastSmsCode();
        EditText code = (EditText) auth.findViewById(R.id.confirm_sign_up_code);
        // Picks a code guaranteed to differ from the sent one: 111111 if the sent code is 000000,
        // otherwise 000000.
        code.setText(first.equals("000000") ? "111111" : "000000");
        auth.findViewById(R.id.confirm_sign_up_start).performClick();
        TestSupport.idle();
        assertEquals("Неверный код", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(auth) instanceof ConfirmPhoneNumberFragment);

        // Resend issues a new code. The first code is then refused, and only the latest one moves
        // on to log-in.
        auth.findViewById(R.id.confirm_sign_up_repeat_sms).performClick();
        TestSupport.idle();
        assertEquals("Код отправлен снова", ShadowToast.getTextOfLatestToast());
        code.setText(first);
        auth.findViewById(R.id.confirm_sign_up_start).performClick();
        TestSupport.idle();
        assertTrue(shown(auth) instanceof ConfirmPhoneNumberFragment);
        code.setText(PhoneAuthProvider.getLastSmsCode());
        auth.findViewById(R.id.confirm_sign_up_start).performClick();
        TestSupport.idle();
        assertTrue(shown(auth) instanceof LogInFragment);
    }

    @Test
    public void newCodeForKnownPhoneFillsProfileThenConfirms() {
        JsonObject user = server.registerUser(PHONE, "Anna", 1, "1995-05-05T00:00:00.000Z");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // This link opens the new-code screen (RestorePasswordFragment).
        auth.findViewById(R.id.auth_restore_password).performClick();
        TestSupport.idle();
        assertTrue(shown(auth) instanceof RestorePasswordFragment);
        phone(auth, R.id.restore_password_telephone, PHONE);
        auth.findViewById(R.id.restore_password_action_button).performClick();
        TestSupport.waitFor("confirm screen", () -> shown(auth) instanceof ConfirmPhoneNumberFragment);
        // Before any code is entered, the server's record for the known phone has filled the
        // shared profile and the derived age.
        assertEquals(user.get("_id").getAsString(), AuthActivity.profile.getId());
        assertEquals("Anna", AuthActivity.profile.getName());
        assertEquals(1, AuthActivity.profile.getSex());
        assertEquals(PHONE, AuthActivity.profile.getPhone());
        assertTrue(AuthActivity.age >= 30);
        // The server holds a code for the phone.
        assertNotNull(server.smsCode(PHONE));

        TestSupport.idle();
        ((EditText) auth.findViewById(R.id.confirm_sign_up_code)).setText(PhoneAuthProvider.getLastSmsCode());
        auth.findViewById(R.id.confirm_sign_up_start).performClick();
        TestSupport.idle();
        assertTrue(shown(auth) instanceof LogInFragment);
    }

    @Test
    public void signUpRegistersLogsInAndStartsTour() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // Called directly to skip the SMS step and land on the log-in screen for a confirmed
        // phone.
        auth.onPhoneConfirmed(PHONE);
        TestSupport.idle();
        auth.findViewById(R.id.login_sign_up).performClick();
        TestSupport.idle();
        assertTrue(shown(auth) instanceof SignUpFragment);
        // The confirmed phone is locked on the sign-up screen too.
        assertFalse(auth.findViewById(R.id.sign_up_telephone).isEnabled());
        ((EditText) auth.findViewById(R.id.sign_up_name)).setText("Anna");
        // After this choice the server stores gender 1, as asserted below.
        auth.findViewById(R.id.sign_up_bunny).performClick();
        pickBirthDate(auth, 1990);
        // The picked date shows as two-digit day, two-digit month and four-digit year, separated
        // by dots.
        assertEquals("04.03.1990", ((TextView) auth.findViewById(R.id.sign_up_date_of_birth)).getText().toString());
        auth.findViewById(R.id.sign_up_action_button).performClick();

        TestSupport.waitFor("tour", () -> shadowOf(auth).peekNextStartedActivity() != null);
        assertEquals(TourActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        JsonObject user = server.findUserByPhone(PHONE);
        assertEquals("Anna", user.get("name").getAsString());
        assertEquals(1, user.get("gender").getAsInt());
        // Only the year, the month and the first digit of the day are checked.
        assertTrue(user.get("dob").getAsString().startsWith("1990-03-0"));
        String id = user.get("_id").getAsString();
        assertEquals(id, RetrofitApiManager.getUserId());
        assertEquals(id, AuthActivity.profile.getId());
        assertEquals(PHONE, UsersLocalData.getUserPhone(auth));
        AtomicReference<DataSnapshot> record = new AtomicReference<>();
        // Reads back the record sign-up wrote to the realtime database. The listener fills the
        // reference, and the test polls until it is set.
        FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-database.example/").child("UsersTable").child(id)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        record.set(snapshot);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        TestSupport.waitFor("user record", () -> record.get() != null);
        UserModel stored = record.get().getValue(UserModel.class);
        assertEquals("Anna", stored.name);
        assertEquals(PHONE, stored.phone);
    }

    @Test
    public void invalidPhoneIsRefusedOnEveryScreen() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // A five-digit number is refused with valid_number, and the screen stays on log-in.
        phone(auth, R.id.login_telephone, "12345");
        auth.findViewById(R.id.confirm_action_button).performClick();
        TestSupport.idle();
        assertEquals(auth.getString(R.string.valid_number), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(auth) instanceof LogInFragment);

        auth.findViewById(R.id.auth_restore_password).performClick();
        TestSupport.idle();
        // An empty field gives write_all_field straight away, checked without idling.
        auth.findViewById(R.id.restore_password_action_button).performClick();
        assertEquals(auth.getString(R.string.write_all_field), ShadowToast.getTextOfLatestToast());
        phone(auth, R.id.restore_password_telephone, "12345");
        auth.findViewById(R.id.restore_password_action_button).performClick();
        TestSupport.idle();
        assertEquals(auth.getString(R.string.valid_number), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(auth) instanceof RestorePasswordFragment);
    }

    @Test
    public void underAgeBirthDateIsRefused() throws Exception {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // Opens sign-up directly for the phone.
        auth.onRegisterClicked(PHONE);
        TestSupport.idle();
        ((EditText) auth.findViewById(R.id.sign_up_name)).setText("Anna");
        auth.findViewById(R.id.sign_up_lion).performClick();
        // 4 March of seventeen years ago makes the age 16 or 17, so it is under 18 whatever
        // today's date is.
        pickBirthDate(auth, Calendar.getInstance().get(Calendar.YEAR) - 17);
        assertEquals(auth.getString(R.string.under_eighteen), dialogMessage());
        // The refused date is not stored.
        assertNull(currentDate().get(null));

        // Submitting without an accepted date shows write_all_field, and no user is created on the
        // server.
        auth.findViewById(R.id.sign_up_action_button).performClick();
        TestSupport.idle();
        assertEquals(auth.getString(R.string.write_all_field), dialogMessage());
        assertNull(server.findUserByPhone(PHONE));
    }

    @Test
    public void serverRefusalsShowTheirDialogs() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // The phone has no server user yet, so log-in is refused with make_sure_fields. No
        // activity starts and no token is stored.
        auth.onPhoneConfirmed(PHONE);
        TestSupport.idle();
        auth.findViewById(R.id.login_action_button).performClick();
        TestSupport.waitFor("log-in refusal", () -> auth.getString(R.string.make_sure_fields).equals(dialogMessage()));
        assertNull(shadowOf(auth).getNextStartedActivity());
        assertNull(HawkStorage.getToken());

        // Registering the phone now makes the next sign-up collide. The refusal shows
        // register_error and the existing name is kept.
        server.registerUser(PHONE, "Anna", 1, "1995-05-05T00:00:00.000Z");
        auth.findViewById(R.id.login_sign_up).performClick();
        TestSupport.idle();
        ((EditText) auth.findViewById(R.id.sign_up_name)).setText("Other");
        auth.findViewById(R.id.sign_up_lion).performClick();
        pickBirthDate(auth, 1990);
        auth.findViewById(R.id.sign_up_action_button).performClick();
        TestSupport.waitFor("sign-up refusal", () -> auth.getString(R.string.register_error).equals(dialogMessage()));
        assertNull(shadowOf(auth).getNextStartedActivity());
        assertEquals("Anna", server.findUserByPhone(PHONE).get("name").getAsString());

        // A new activity asks for a code for an unregistered phone; the server refuses with the
        // error toast and the screen stays put.
        AuthActivity restore = Robolectric.buildActivity(AuthActivity.class).setup().get();
        restore.findViewById(R.id.auth_restore_password).performClick();
        TestSupport.idle();
        phone(restore, R.id.restore_password_telephone, "+79990000009");
        restore.findViewById(R.id.restore_password_action_button).performClick();
        TestSupport.waitFor("new-code refusal", () -> restore.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(restore) instanceof RestorePasswordFragment);
    }

    @Test
    public void leavingWhileLoggingInDoesNotCrash() {
        server.registerUser(PHONE, "Anna", 1, "1995-05-05T00:00:00.000Z");
        ActivityController<AuthActivity> screen = Robolectric.buildActivity(AuthActivity.class).setup();
        screen.get().onPhoneConfirmed(PHONE);
        TestSupport.idle();
        screen.get().findViewById(R.id.login_action_button).performClick();
        // The activity is destroyed while its log-in request is still pending.
        screen.pause().stop().destroy();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Swaps in a handler that records any exception the late answer throws on this thread; the
        // original handler is restored afterwards.
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        int[] ticks = {0};
        // The condition turns true only after more than 100 polls, so this just lets time pass for
        // the answer to arrive.
        TestSupport.waitFor("the log-in answer's time", () -> ticks[0]++ > 100);
        Thread.currentThread().setUncaughtExceptionHandler(handler);
        assertNull(crash.get());
    }

    /** Types the phone, asks to confirm it and enters the SMS code: the log-in screen for that phone follows. */
    private static void confirmPhone(AuthActivity auth, String typed) {
        phone(auth, R.id.login_telephone, typed);
        auth.findViewById(R.id.confirm_action_button).performClick();
        TestSupport.waitFor("confirm screen", () -> shown(auth) instanceof ConfirmPhoneNumberFragment);
        TestSupport.idle();
        ((EditText) auth.findViewById(R.id.confirm_sign_up_code)).setText(PhoneAuthProvider.getLastSmsCode());
        auth.findViewById(R.id.confirm_sign_up_start).performClick();
        // The visible log-in button tells this log-in screen apart from the one shown before
        // confirmation, where the button is hidden.
        TestSupport.waitFor("log-in screen", () -> shown(auth) instanceof LogInFragment
                && auth.findViewById(R.id.login_action_button).getVisibility() == View.VISIBLE);
    }

    private static void phone(AuthActivity auth, int id, String text) {
        ((IntlPhoneInput) auth.findViewById(id)).setText(text);
    }

    private static Fragment shown(AuthActivity auth) {
        return auth.getSupportFragmentManager().findFragmentById(R.id.auth_container);
    }

    /** Opens the birth date picker and sets 4 March of the year. */
    private static void pickBirthDate(AuthActivity auth, int year) {
        auth.findViewById(R.id.sign_up_date_of_birth).performClick();
        TestSupport.idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the picker's date; the positive button then hands it to the sign-up screen.
        picker.updateDate(year, Calendar.MARCH, 4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** The birth date the sign-up screen has accepted (a static of the screen, kept between screens). */
    private static Field currentDate() throws NoSuchFieldException {
        Field field = SignUpFragment.class.getDeclaredField("currentDate");
        // setAccessible lets the test read and write the field whatever its access modifier.
        field.setAccessible(true);
        return field;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or it has no standard message view.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
