/*
 * Robolectric tests that drive the post-sign-up tour and the main drawer against a stub server,
 * which is rebuilt for each test with one signed-in user. The tour tests take TourActivity page by
 * page: permissions and photo, then the sacrifice page, then the target page. They then read the
 * user record the stub server stored, and follow the returned intent into MainActivity. The drawer
 * tests check section badges, the photo gate on the play section, which fragment each section
 * shows, logout, and notification routing. Static state is shared across tests
 * (TourActivity.isActiveGame, AuthActivity.profile and age, AppService.context), so setUp and
 * tearDown reset the parts the tests depend on.
 */
package com.calrofen.lovehunter.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.calrofen.lovehunter.AppService;
import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.TestSupport;
import com.calrofen.lovehunter.helpers.HawkStorage;
import com.calrofen.lovehunter.network.retrofit.mappers.ProfileResponseToHLUser;
import com.calrofen.lovehunter.network.retrofit.model.responses.ProfileResponse;
import com.calrofen.lovehunter.otherLibraries.drawer.MaterialSection;
import com.calrofen.lovehunter.preferences.UsersLocalData;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.yalantis.ucrop.UCrop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tour after sign-up, and the main drawer of a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class TourAndDrawerJobsTest {
    private static final String PHONE = "+79990000001";
    /**
     * Rebuilt in setUp for each test; helpers read stored user records from it by the signed-in
     * user's id.
     */
    private StubServer server;
    /**
     * The signed-in user's record as the server returned it; startTour maps it into the profile
     * the tour reads, and id() takes its "_id".
     */
    private JsonObject me;

    @Before
    public void setUp() {
        server = TestSupport.freshServer();
        me = TestSupport.signedInUser(server, PHONE, "Anna", 1, "1990-03-04T00:00:00.000Z");
        // Static flag on the activity, cleared so a value left by an earlier test cannot carry
        // over.
        TourActivity.isActiveGame = false;
    }

    @After
    public void tearDown() {
        // The drawer test assigns this static context, so it is cleared after each test.
        AppService.context = null;
    }

    @Test
    public void tourSavesTheChosenProfileAndOpensTheGame() throws Exception {
        TourActivity tour = startTour();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        // On start the tour asks for fine location. The request is then answered by calling the
        // handler directly with 123 as the request code.
        assertEquals(location[0], shadowOf(tour).getLastRequestedPermission().requestedPermissions[0]);
        tour.onRequestPermissionsResult(123, location, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting location makes the tour start AppService; startedService drains the
        // started-service queue looking for it.
        assertTrue(startedService(tour, AppService.class));
        assertEquals("Anna", text(tour, R.id.tour_profile_name));
        // The age text comes from AuthActivity.age, which startTour sets to 36, rather than from
        // the stored birth date.
        assertEquals("36 лет", text(tour, R.id.tour_profile_age));
        assertEquals(tour.getString(R.string.she_is_hunter), text(tour, R.id.tour_profile_title));

        // Photo: the gallery, then the crop, then both uploads.
        tour.findViewById(R.id.profile_hunting_take_photo).performClick();
        TestSupport.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(tour).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(tour).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(TestSupport.pngFile())));
        ShadowActivity.IntentForResult crop = shadowOf(tour).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        Uri cropped = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // No crop activity runs here, so the test writes the PNG to the output path the crop
        // request named before it returns RESULT_OK with that uri.
        Files.copy(TestSupport.pngFile().toPath(), new File(cropped.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(tour).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        // Polls the stub server until the user record holds both "photo" and "photoOriginal".
        TestSupport.waitFor("both uploads", () -> server.user(id()).has("photo") && server.user(id()).has("photoOriginal"));

        tour.findViewById(R.id.toure_profile_next).performClick();
        TestSupport.idle();
        tour.findViewById(R.id.sacrifice_tour_lion).performClick();
        tour.findViewById(R.id.tour_sacrifice_next).performClick();
        TestSupport.idle();

        // Love comes on from the stored profile: tapped off. Friendship tapped on. Range 25 to 35.
        assertTrue(tour.findViewById(R.id.target_tour_forever_love).isActivated());
        tour.findViewById(R.id.target_tour_forever_love).performClick();
        tour.findViewById(R.id.target_tour_friendship).performClick();
        tour.findViewById(R.id.target_tour_age_range).performClick();
        TestSupport.idle();
        Dialog pickers = ShadowDialog.getLatestDialog();
        NumberPicker start = (NumberPicker) pickers.findViewById(R.id.dialog_pickers_start_range);
        ((NumberPicker) pickers.findViewById(R.id.dialog_pickers_end_range)).setValue(35);
        start.setMaxValue(35);
        start.setValue(25);
        pickers.findViewById(R.id.dialog_pickers_ok).performClick();
        // The end label reflects the end picker's value once the dialog's OK is pressed.
        assertEquals("до 35", text(tour, R.id.target_tour_end_age));
        tour.findViewById(R.id.target_tour_action_button).performClick();

        Intent next = startedMain(tour);
        // The main-screen intent carries isActiveGame=true, which later makes MainActivity open
        // the game section.
        assertTrue(next.getBooleanExtra("isActiveGame", false));
        assertTrue(tour.isFinishing());
        JsonObject saved = server.user(id());
        // The target-gender value the tour sends for this user, checked against the stored record.
        assertEquals(0, saved.get("targetGender").getAsInt());
        assertEquals(25, saved.get("ageRangeStart").getAsInt());
        assertEquals(35, saved.get("ageRangeEnd").getAsInt());
        JsonObject target = saved.getAsJsonObject("target");
        assertFalse(target.get("love").getAsBoolean());
        assertTrue(target.get("friendship").getAsBoolean());
        assertFalse(target.get("flirtation").getAsBoolean());
        // viewedTour is written after the save and may arrive later, so the test polls for it
        // instead of asserting at once.
        TestSupport.waitFor("tour marked viewed", () -> server.user(id()).has("viewedTour") && server.user(id()).get("viewedTour").getAsBoolean());

        // MainActivity is built from the tour's own intent, so its extras decide the first section
        // shown.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestSupport.waitFor("game section", () -> shown(main) != null
                && shown(main).getClass().getSimpleName().equals("BeginGameFragment"));
    }

    @Test
    public void tourCameraChoiceAsksForTheCameraNeverAskedBefore() {
        TourActivity tour = startTour();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tour.findViewById(R.id.profile_hunting_take_photo).performClick();
        TestSupport.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(Manifest.permission.CAMERA, shadowOf(tour).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void tourSaveNeedsATargetAndKeepsTheShownAgeRange() {
        TourActivity tour = startTour();
        tour.findViewById(R.id.toure_profile_next).performClick();
        TestSupport.idle();
        tour.findViewById(R.id.tour_sacrifice_next).performClick();
        TestSupport.idle();
        // With no range chosen, the target page shows its defaults of 18 and 45, and these are
        // saved unchanged below.
        assertEquals("от 18", text(tour, R.id.target_tour_start_age));
        assertEquals("до 45", text(tour, R.id.target_tour_end_age));
        tour.findViewById(R.id.target_tour_action_button).performClick();
        // Saving with no target chosen stops at a toast and sends nothing.
        assertEquals(tour.getString(R.string.check_some_target_to_hunt), ShadowToast.getTextOfLatestToast());

        tour.findViewById(R.id.target_tour_flirtation).performClick();
        // Keeps the current last request so a later request can be told apart by identity.
        ShadowActivity.PermissionsRequest asked = shadowOf(tour).getLastRequestedPermission();
        tour.findViewById(R.id.target_tour_action_button).performClick();
        TestSupport.waitFor("saved targets", () -> server.user(id()).getAsJsonObject("target").get("flirtation").getAsBoolean());
        // No location permission yet and no rationale due: the save asks for it.
        TestSupport.waitFor("location asked", () -> shadowOf(tour).getLastRequestedPermission() != asked);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(tour).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(18, server.user(id()).get("ageRangeStart").getAsInt());
        assertEquals(45, server.user(id()).get("ageRangeEnd").getAsInt());
        // Love was never tapped on this page, so the value from the stored profile survives the
        // save.
        assertTrue(server.user(id()).getAsJsonObject("target").get("love").getAsBoolean());
    }

    @Test
    public void drawerGatesSectionsWithoutPhotoShowsBadgesAndLogsOut() {
        JsonObject other = server.registerUser("+79990000002", "Bob", 0, "1989-01-01T00:00:00.000Z");
        JsonObject invite = new JsonObject();
        invite.addProperty("userId", id());
        // Another user sends an invite to the signed-in user; this produces the "1" expected on
        // the nearby-chat badge.
        server.call(other.get("_id").getAsString(), "POST", "chats-invite/send", invite);
        // The stored unread flag is what shows "!" on the friendship-hunters badge.
        UsersLocalData.saveHasUnreadMes(RuntimeEnvironment.getApplication(), true);
        // Granted in the tour (the profile section asks for it otherwise), so the service runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppService.context = RuntimeEnvironment.getApplication();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TestSupport.waitFor("requests count", () -> "1".equals(badge(main, R.string.chat_with_ppl_nearby)));
        assertEquals("!", badge(main, R.string.friendship_hunters));
        // Before a photo exists, the play section's listener is the activity's notAllowedListener,
        // so a tap shows the upload prompt and the profile instead of the game.
        TestSupport.waitFor("photo gate", () -> playListener() == main.notAllowedListener);
        TestSupport.openSection(main, R.string.play);
        assertEquals(main.getString(R.string.please_upload_photo), dialogMessage());
        assertEquals("ProfileFragment", shown(main).getClass().getSimpleName());

        TestSupport.uploadPhoto();
        // Pausing and resuming makes the activity check the profile again and lift the gate once
        // the photo is present.
        controller.pause().resume();
        TestSupport.waitFor("gate lifted", () -> playListener() == main);
        // titles and fragments are parallel arrays: index i pairs a section title with the simple
        // class name of the fragment it must show.
        int[] titles = {R.string.description, R.string.play, R.string.friendship_hunters, R.string.near,
                R.string.chat_with_ppl_nearby, R.string.let_know, R.string.voice_meetings, R.string.buy_shots,
                R.string.news_string, R.string.place_for_hunting, R.string.my_profile};
        String[] fragments = {"DescriptionFragment", "BeginGameFragment", "ListOfChatsFragment", "NearFragment",
                "NearChatPagerFragment", "AnnouncementFragment", "VoiceChatListFragment", "BuyShotsFragment",
                "NewsFragment", "PlacesFragment", "ProfileFragment"};
        for (int i = 0; i < titles.length; i++) {
            TestSupport.openSection(main, titles[i]);
            assertEquals(fragments[i], shown(main).getClass().getSimpleName());
            if (titles[i] == R.string.voice_meetings) {
                // The voice-meetings section also opens a dialog, which is polled for before
                // moving to the next section.
                TestSupport.waitFor("meetings list", () -> main.getString(R.string.video_dialog_message).equals(dialogMessage()));
            }
        }

        // Logout is found by its literal title, and it must clear the stored token and finish the
        // activity.
        sectionView(main, "Выйти").performClick();
        assertNull(HawkStorage.getToken());
        assertTrue(main.isFinishing());
    }

    @Test
    public void notificationTapIsRoutedOnce() {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("fromNotification", true).putExtra("fromMessage", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        MainActivity main = controller.get();
        TestSupport.waitFor("chats", () -> shown(main) != null && shown(main).getClass().getSimpleName().equals("ListOfChatsFragment"));
        TestSupport.openSection(main, R.string.description);
        controller.pause().resume();
        int[] ticks = {0};
        // The predicate first returns true on its 102nd call, when the counter's old value is 101.
        // This gives the resume's profile request time to answer before the check.
        TestSupport.waitFor("the resume's profile answer", () -> ticks[0]++ > 100);
        // The notification extras are still on the intent after the resume, yet the shown section
        // must stay where the user moved it.
        assertEquals("DescriptionFragment", shown(main).getClass().getSimpleName());
    }

    /** The tour as sign-up leaves it: the registered profile in AuthActivity. */
    private TourActivity startTour() {
        AuthActivity.profile = new ProfileResponseToHLUser().call(new Gson().fromJson(me, ProfileResponse.class));
        AuthActivity.age = 36;
        return Robolectric.buildActivity(TourActivity.class).setup().get();
    }

    /** The main screen's intent among those the activity started (a permission request comes first). */
    private static Intent startedMain(Activity activity) {
        // One-element array so the lambda can hand the match back.
        Intent[] main = new Intent[1];
        TestSupport.waitFor("main screen", () -> {
            // Each call takes the next started intent off the queue, so intents that are not for
            // MainActivity are skipped for good.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                main[0] = next;
            }
            return main[0] != null;
        });
        return main[0];
    }

    private static boolean startedService(Activity activity, Class<?> service) {
        // Drains the started-service queue; it returns false once the queue is empty and consumes
        // every intent it examines.
        for (Intent next; (next = shadowOf(activity).getNextStartedService()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    private String id() {
        return me.get("_id").getAsString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static View sectionView(MainActivity main, String title) {
        ViewGroup sections = (ViewGroup) main.findViewById(R.id.drawer_sections);
        for (int i = 0; i < sections.getChildCount(); i++) {
            View section = sections.getChildAt(i);
            if (title.equals(((TextView) section.findViewById(R.id.drawer_section_title)).getText().toString())) {
                return section;
            }
        }
        // A title with no matching row fails the test here instead of returning null.
        throw new AssertionError("no section " + title);
    }

    private static String badge(MainActivity main, int title) {
        TextView badge = (TextView) sectionView(main, main.getString(title)).findViewById(R.id.drawer_section_notifications);
        // A hidden badge reads as "", so a check for "" means the badge is not visible.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** Who handles a tap on the play section: the drawer itself, or the photo gate. */
    private static Object playListener() {
        try {
            // "game" is read with get(null), so it is a static field of MainActivity holding the
            // play section.
            Field game = MainActivity.class.getDeclaredField("game");
            game.setAccessible(true);
            Field listener = MaterialSection.class.getDeclaredField("listener");
            listener.setAccessible(true);
            return listener.get(game.get(null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        // Null when no dialog has been shown or the latest one has no standard message view.
        return message == null ? null : message.getText().toString();
    }
}
