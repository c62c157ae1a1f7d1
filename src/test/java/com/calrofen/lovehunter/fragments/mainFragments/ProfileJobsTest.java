/*
 * Exercises the profile section of MainActivity against a StubServer. Each test signs in a user
 * and builds the activity, usually with location granted. It then drives dialogs and pickers and
 * checks that every edit reaches the stored server user and comes back into the header, the drawer
 * and the fields. Photo tests follow the intent chain from camera or gallery to the UCrop
 * activity, feeding results by hand through the shadow activity and writing the cropped file
 * themselves. The upload stores both photo and photoOriginal and unlocks the Near section. Other
 * tests cover the storage and location permission requests and the description page.
 */
package com.calrofen.lovehunter.fragments.mainFragments;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.TestSupport;
import com.calrofen.lovehunter.activities.MainActivity;
import com.calrofen.lovehunter.helpers.HLSearchEnabler;
import com.google.gson.JsonObject;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;

import stubserver.StubServer;

import static com.calrofen.lovehunter.TestSupport.idle;
import static com.calrofen.lovehunter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    private StubServer server;
    /**
     * Server id of the signed-in user.
     */
    private String me;
    private Application app;

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.freshServer();
        me = TestSupport.signedInUser(server, "+79990001001", "Anna", 1, "1995-05-05T00:00:00.000Z").get("_id").getAsString();
    }

    /**
     * Grants location first so the activity opens without asking for it; the location-request test
     * builds its activity without this helper.
     */
    private MainActivity main() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The user as the server currently stores it, read anew on each poll.
     */
    private JsonObject serverUser() {
        return server.user(me);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profileShowsTheStoredProfileAndEachEditReachesTheServer() {
        server.upload(me, "user/photo", TestSupport.picture());
        MainActivity a = main();
        // Waits for the profile's answer before the header and drawer are read.
        waitFor("profile", () -> "Anna".equals(text(a, R.id.main_profile_name_top)));
        assertEquals("Anna", MainActivity.drawerName.getText().toString());
        TestSupport.waitForPicture("the drawer's photo", () -> MainActivity.drawerImage);
        assertEquals(text(a, R.id.main_profile_age_top), MainActivity.drawerAge.getText().toString());
        // A new profile shows entry 1 of sacrifice_array, ages 18 to 45, hours 8 to 20, the
        // forever-love target and Russian.
        assertEquals(a.getResources().getTextArray(R.array.sacrifice_array)[1].toString(), text(a, R.id.main_profile_sacrifice));
        assertEquals("от 18 до 45", text(a, R.id.main_profile_age_range));
        assertEquals("от 8 ч до 20 ч", text(a, R.id.main_profile_time));
        assertEquals(a.getString(R.string.target_forever_love), text(a, R.id.main_profile_target));
        assertEquals("Русский", text(a, R.id.main_profile_language));

        a.findViewById(R.id.main_profile_sacrifice_ripple).performClick();
        // Picking entry 0 stores targetGender 0, so the sacrifice row's index is that field;
        // picking language entry 1 stores language 1, shown later as English.
        pickItem(0);
        waitFor("target gender", () -> serverUser().get("targetGender").getAsInt() == 0);
        a.findViewById(R.id.main_profile_language_ripple).performClick();
        pickItem(1);
        waitFor("language", () -> serverUser().get("language").getAsInt() == 1);

        a.findViewById(R.id.main_profile_age_range_ripple).performClick();
        // The pickers send an age range of 20 to 30.
        setPickers(20, 30);
        waitFor("age range", () -> serverUser().get("ageRangeStart").getAsInt() == 20 && serverUser().get("ageRangeEnd").getAsInt() == 30);

        a.findViewById(R.id.main_profile_time_ripple).performClick();
        setPickers(10, 22);
        waitFor("hunt hours", () -> serverUser().get("timeStart").getAsInt() == 10 && serverUser().get("timeEnd").getAsInt() == 22);
        // Changing the hunt hours also reschedules the enabler alarm, whose trigger falls at the
        // new start hour 10 in local time.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(alarmFor(HLSearchEnabler.class).triggerAtTime);
        assertEquals(10, start.get(Calendar.HOUR_OF_DAY));

        a.findViewById(R.id.main_profile_target_ripple).performClick();
        AlertDialog targets = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = targets.getListView();
        // Item 2 of the target list toggles flirtation, and the positive button sends the chosen
        // set.
        list.performItemClick(list.getChildAt(2), 2, 2);
        targets.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("targets", () -> serverUser().getAsJsonObject("target").get("flirtation").getAsBoolean());

        // the server's answer comes back through getUserInfo into the header and the fields
        waitFor("header", () -> ("от 10 ч до 22 ч").equals(text(a, R.id.main_profile_time))
                && text(a, R.id.main_profile_target).endsWith(a.getString(R.string.target_flirtation)));
        // Once the header shows the new hours, the other fields must show their edits too.
        assertEquals("от 20 до 30", text(a, R.id.main_profile_age_range));
        assertEquals("English", text(a, R.id.main_profile_language));
        // Entry 0 now, matching the stored targetGender 0.
        assertEquals(a.getResources().getTextArray(R.array.sacrifice_array)[0].toString(), text(a, R.id.main_profile_sacrifice));
        assertEquals("Anna", MainActivity.drawerName.getText().toString());
    }

    @Test
    public void newPhotoFromTheCameraIsCroppedUploadedTwiceAndUnlocksTheSections() throws Exception {
        MainActivity a = main();
        waitFor("profile", () -> "Anna".equals(text(a, R.id.main_profile_name_top)));
        // without a photo the near section asks for one (once the resume's photo check has answered)
        waitFor("photo gate", () -> {
            TestSupport.openSection(a, R.string.near);
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        // Closes the photo request so the profile's take-photo button can be used.
        ShadowDialog.getLatestDialog().dismiss();

        // Both permissions are granted, so choosing a source starts its activity directly instead
        // of asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        a.findViewById(R.id.main_profile_take_photo).performClick();
        // Entry 1 of the source dialog is the camera.
        pickItem(1);
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera result carries no data; the crop then takes MainActivity.imageUri as its
        // input, not anything from the result.
        shadowOf(a).receiveResult(camera.intent, MainActivity.RESULT_OK, new Intent());
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(MainActivity.imageUri, crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // Robolectric only records the crop request, so the test writes a 40×40 PNG to the output
        // path itself before returning that path as the crop's result.
        try (FileOutputStream out = new FileOutputStream(new File(cropped.getPath()))) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(crop.intent, MainActivity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));

        // The cropped file is uploaded both as photo and as photoOriginal, and both fields must
        // appear.
        waitFor("both uploads", () -> serverUser().has("photo") && serverUser().has("photoOriginal"));
        waitFor("the new picture", () -> {
            // Each poll advances the main looper by 100 ms, giving Picasso's delivery to the views
            // a chance to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return loaded(ProfileFragment.photoTop) && loaded(MainActivity.drawerImage);
        });
        // With a photo stored, the Near section opens instead of the photo request.
        TestSupport.openSection(a, R.string.near);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof NearFragment);
    }

    @Test
    public void aPhotoFromTheGalleryGoesToTheCrop() {
        MainActivity a = main();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        a.findViewById(R.id.main_profile_take_photo).performClick();
        // Entry 0 is the gallery, which starts an ACTION_PICK request.
        pickItem(0);
        ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked URI reaches the crop unchanged as its input.
        shadowOf(a).receiveResult(gallery.intent, MainActivity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, shadowOf(a).getNextStartedActivityForResult().intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
    }

    @Test
    public void galleryChoiceAsksForTheStorageNeverAskedBefore() {
        MainActivity a = main();
        // Only the camera is granted, so choosing the gallery must request READ_EXTERNAL_STORAGE;
        // the null check turns a missing request into a plain assertion failure.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        a.findViewById(R.id.main_profile_take_photo).performClick();
        pickItem(0);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request == null ? null : request.requestedPermissions[0]);
    }

    @Test
    public void profileAsksForLocationAndShowsTheProfileOnceGranted() {
        // Built without main(), so location is not granted and the activity's first request asks
        // for fine location.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Feeds the grant back by hand, as the system would after the user accepts; the profile
        // then loads.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor("profile", () -> "Anna".equals(text(a, R.id.main_profile_name_top)));
    }

    @Test
    public void descriptionSectionShowsTheDescription() {
        MainActivity a = main();
        // The description page sets the action bar title and shows description_text in its first
        // child.
        TestSupport.openSection(a, R.string.description);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof DescriptionFragment);
        assertEquals(a.getString(R.string.description), a.getSupportActionBar().getTitle());
        ViewGroup page = (ViewGroup) a.getSupportFragmentManager().findFragmentById(R.id.main_container).getView();
        assertEquals(a.getString(R.string.description_text), ((TextView) page.getChildAt(0)).getText().toString());
    }

    /** A picture Picasso has loaded, not its placeholder. */
    private static boolean loaded(ImageView view) {
        // Compared by class simple name, so a placeholder or an empty view gives false.
        return view.getDrawable() != null && "PicassoDrawable".equals(view.getDrawable().getClass().getSimpleName());
    }

    /**
     * Clicks entry which of the newest AlertDialog's list, using the index as both position and
     * id.
     */
    private static void pickItem(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getChildAt(which), which, which);
        idle();
    }

    /**
     * from and to are the picker values, ages or hours depending on the row that opened the
     * dialog; ok sends both.
     */
    private static void setPickers(int from, int to) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.dialog_pickers_end_range)).setValue(to);
        ((NumberPicker) dialog.findViewById(R.id.dialog_pickers_start_range)).setValue(from);
        dialog.findViewById(R.id.dialog_pickers_ok).performClick();
        idle();
    }

    /**
     * Returns the first scheduled alarm whose intent targets receiver, or fails with the
     * receiver's name.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }
}
