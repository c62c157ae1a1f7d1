/*
 * Drives the Near screen of MainActivity under Robolectric against a StubServer. Each test places
 * other users a small latitude offset north of a fixed point, opens the screen, sometimes
 * simulates a GPS fix, then reads and taps rows of the RecyclerView. Assertions cover what the
 * screen shows (distances, dialogs, toasts, the shop fragment) and what reached the server (invite
 * status, near chats). The signed-in user created before each test already has a photo and a
 * location, so the Near section can open. Invite tests create server state from other accounts,
 * sometimes after the screen has loaded its invite lists. They read the fragment's private lists
 * by reflection to tell when those have loaded or reloaded.
 */
package com.calrofen.lovehunter.fragments.mainFragments;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.TestSupport;
import com.calrofen.lovehunter.activities.MainActivity;
import com.calrofen.lovehunter.otherLibraries.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static com.calrofen.lovehunter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NearJobsTest {
    /**
     * Base point for every position here; users and the device differ from it only in latitude, so
     * a distance follows from the north offset alone, at about 111 km per degree (0.0027 is
     * roughly 300 m).
     */
    private static final double LAT = 55.7558, LNG = 37.6176;
    private StubServer server;
    private Application app;
    /**
     * Server id of the signed-in user, read from the object signedInUser returns.
     */
    private String me;

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.freshServer();
        me = TestSupport.signedInUser(server, "+79990003001", "Anna", 1, "1995-05-05T00:00:00.000Z").get("_id").getAsString();
        // Without a photo the Near section asks for one (see ProfileJobsTest), and the location
        // lets the others' distances be measured from this user.
        server.upload(me, "user/photo", new byte[]{1});
        place(me, 0);
    }

    /**
     * Posts the position as a two-element array with longitude first and latitude second, shifted
     * north by the given number of degrees.
     */
    private void place(String user, double north) {
        JsonArray location = new JsonArray();
        location.add(LNG);
        location.add(LAT + north);
        JsonObject body = new JsonObject();
        body.add("location", location);
        server.call(user, "POST", "user/location", body);
    }

    /**
     * Registers another user, gives them a picture, places them north of the base point and
     * returns their server id.
     */
    private String other(String phone, String name, double north) {
        String id = server.registerUser(phone, name, 0, "1990-01-01T00:00:00.000Z").get("_id").getAsString();
        server.upload(id, "user/photo", TestSupport.picture());
        place(id, north);
        return id;
    }

    /**
     * Sends a one-property body to path as user; a negative answer leaves the answer field out, so
     * sends pass -1 and responses pass a value such as 0.
     */
    private JsonElement post(String user, String path, String key, String value, int answer) {
        JsonObject body = new JsonObject();
        body.addProperty(key, value);
        if (answer >= 0) {
            body.addProperty("answer", answer);
        }
        return server.call(user, "POST", path, body);
    }

    /**
     * Location permissions are granted only on request, so the same helper also serves the
     * no-permission test.
     */
    private RecyclerView openNear(boolean locationGranted) {
        if (locationGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening is retried until NearFragment really occupies the container, because the section
        // stays locked until the resume's photo check has answered.
        TestSupport.waitFor("photo check", () -> {
            TestSupport.openSection(a, R.string.near);
            return a.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof NearFragment;
        });
        return (RecyclerView) a.findViewById(R.id.near_recycler);
    }

    /**
     * Feeds the shadow LocationManager a GPS fix at the base point shifted north, stamped with the
     * current time.
     */
    private void deviceAt(double north) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT + north);
        fix.setLongitude(LNG);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /**
     * Waits until a laid-out child shows the name, then scans again to return that child;
     * getChildAt covers only attached views, so the row must be on screen, and the final
     * AssertionError covers a row that vanished between the two scans.
     */
    private static View row(RecyclerView list, String name) {
        waitFor("row " + name, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.near_name)).getText().toString())) {
                    return true;
                }
            }
            return false;
        });
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.near_name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError();
    }

    /**
     * Text of the row's distance label; it is empty when the screen has no location, as the
     * no-permission test asserts.
     */
    private static String distance(View row) {
        return ((TextView) row.findViewById(R.id.near_distance)).getText().toString();
    }

    /**
     * Clicks the row's back_lay view and then lets pending work run.
     */
    private static void tap(View row) {
        row.findViewById(R.id.back_lay).performClick();
        TestSupport.idle();
    }

    /**
     * Presses the positive button of the newest dialog, which must be an AlertDialog, then idles.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /**
     * Stores near-chat access ending 86,400,000 ms (24 hours) from now, so a tap leads to the
     * invite flow instead of the shop.
     */
    private void paid() {
        Utils.saveNearChatAccess(app, System.currentTimeMillis() + 86400000L);
    }

    /**
     * Lists the invites the receiver sees and returns the status of the first one from sender, or
     * null when there is none.
     */
    private String inviteStatus(String sender, String receiver) {
        for (JsonElement e : server.call(receiver, "GET", "chats-invite", null).getAsJsonObject().getAsJsonArray("data")) {
            if (sender.equals(e.getAsJsonObject().get("sender").getAsString())) {
                return e.getAsJsonObject().get("status").getAsString();
            }
        }
        return null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nearbyUsersWithDistancesPreviewAndInvite() {
        // Boris sits 0.0108° north, about 1.2 km, and Vera 0.0027°, about 300 m, so Vera's label
        // must fall within 290–310 m and Boris's reads "1 км".
        String boris = other("+79990003002", "Boris", 0.0108);
        other("+79990003003", "Vera", 0.0027);
        paid();
        RecyclerView list = openNear(true);
        deviceAt(0);
        View vera = row(list, "Vera");
        // The label is a metre count followed by " м"; removing that suffix leaves the integer to
        // parse.
        int metres = Integer.parseInt(distance(vera).replace(" м", ""));
        assertTrue(metres + " m", metres > 290 && metres < 310);
        View borisRow = row(list, "Boris");
        assertEquals("1 км", distance(borisRow));
        // Waits until Boris's photo has really been drawn before it is clicked to open the
        // preview.
        TestSupport.waitForPicture("Boris's photo", () -> row(list, "Boris").findViewById(R.id.near_photo));

        // Clicking the photo opens a profile preview dialog, while clicking back_lay starts the
        // invite flow.
        borisRow.findViewById(R.id.near_photo).performClick();
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Boris", ((TextView) preview.findViewById(R.id.profile_name)).getText().toString());
        assertTrue(((TextView) preview.findViewById(R.id.profile_age)).getText().toString().endsWith(app.getString(R.string.ages)));
        preview.dismiss();

        // With access paid, tap and confirm send an invite that the server holds as pending, with
        // Boris as receiver.
        tap(borisRow);
        confirm();
        waitFor("invite sent", () -> app.getString(R.string.invite_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("pending", inviteStatus(me, boris));
    }

    @Test
    public void withoutPaidChatsATapOffersTheShop() {
        // paid() is not called here, so after the confirmation the activity puts BuyShotsFragment
        // into its main container.
        other("+79990003002", "Boris", 0.0108);
        RecyclerView list = openNear(true);
        deviceAt(0);
        tap(row(list, "Boris"));
        confirm();
        MainActivity a = (MainActivity) list.getContext();
        waitFor("shop", () -> a.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof BuyShotsFragment);
    }

    @Test
    public void invitesTheAppDidNotKnowAnswer208And200AndADeniedInviteCanBeAccepted() {
        // Three users at 0.001°, 0.002° and 0.003° north; Dasha's invite is answered with 0 before
        // the screen opens, so it has already been answered when her row is tapped later.
        String gleb = other("+79990003004", "Gleb", 0.001);
        String vera = other("+79990003003", "Vera", 0.002);
        String dasha = other("+79990003005", "Dasha", 0.003);
        String invite = post(dasha, "chats-invite/send", "userId", me, -1).getAsJsonObject().getAsJsonObject("data").get("_id").getAsString();
        post(me, "chats-invite/response", "inviteId", invite, 0);
        paid();
        RecyclerView list = openNear(true);
        deviceAt(0);
        Fragment near = ((MainActivity) list.getContext()).getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Both private lists stay null until their answers arrive; waiting for both puts the
        // server changes below after the screen's snapshot.
        waitFor("invite lists", () -> state(near, "outgoingInvites") != null && state(near, "incomingInvites") != null);

        // from another device this user invites Gleb, whom the loaded lists don't show as invited
        post(me, "chats-invite/send", "userId", gleb, -1);
        // Keeps the current incoming list object so the reload can be detected by reference.
        Object incoming = state(near, "incomingInvites");
        tap(row(list, "Gleb"));
        confirm();
        waitFor("208", () -> app.getString(R.string.you_have_already_invited).equals(ShadowToast.getTextOfLatestToast()));
        // After the 208 answer the screen fetches its lists again: a new incoming list object
        // appears, and the outgoing list now holds just the invite to Gleb.
        waitFor("lists reloaded", () -> state(near, "incomingInvites") != incoming && ((List<?>) state(near, "outgoingInvites")).size() == 1);
        // Vera invites this user after the lists loaded, so the app still offers to invite her,
        // and the server answers 200, shown as you_are_already_invited.
        post(vera, "chats-invite/send", "userId", me, -1);
        tap(row(list, "Vera"));
        confirm();
        waitFor("200", () -> app.getString(R.string.you_are_already_invited).equals(ShadowToast.getTextOfLatestToast()));

        // Dasha's invite is in the incoming list, so her row asks to accept rather than invite;
        // confirming sets the invite to allow and creates one near chat.
        tap(row(list, "Dasha"));
        assertEquals(app.getString(R.string.accept) + "?", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        confirm();
        waitFor("accepted", () -> "allow".equals(inviteStatus(dasha, me)));
        waitFor("near chat", () -> server.call(me, "GET", "chats-near", null).getAsJsonArray().size() == 1);
    }

    @Test
    public void acceptingAnInviteWhenTheChatCannotStartTellsTheErrorWithoutACrash() throws InterruptedException {
        String dasha = other("+79990003005", "Dasha", 0.003);
        String invite = post(dasha, "chats-invite/send", "userId", me, -1).getAsJsonObject().getAsJsonObject("data").get("_id").getAsString();
        post(me, "chats-invite/response", "inviteId", invite, 0);
        paid();
        RecyclerView list = openNear(true);
        deviceAt(0);
        Fragment near = ((MainActivity) list.getContext()).getSupportFragmentManager().findFragmentById(R.id.main_container);
        waitFor("invite lists", () -> state(near, "incomingInvites") != null);
        tap(row(list, "Dasha"));
        // Uncaught throwables on this thread are collected rather than ending the test, so a crash
        // shows up in the final assertion.
        List<Throwable> crashes = new ArrayList<>();
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // the server accepts, then forgets the session before the app, answered, starts the chat
        synchronized (server) {
            confirm();
        }
        // Polls up to 3000 times at 10 ms, about 30 s, until the server records the acceptance;
        // only then is the server reset, so the chat start that follows fails.
        for (int i = 0; i < 3000 && !"allow".equals(inviteStatus(dasha, me)); i++) {
            Thread.sleep(10);
        }
        server.reset();
        // Stops on either a crash or the error toast; the assertion below tells the two apart.
        waitFor("error", () -> !crashes.isEmpty() || app.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        // Restores default handling before asserting, so the collecting handler does not outlive
        // the test.
        Thread.currentThread().setUncaughtExceptionHandler(null);
        assertEquals("[]", crashes.toString());
    }

    /** The invite lists the screen has loaded (null until their answers came). */
    private static Object state(Fragment near, String field) {
        try {
            Field f = NearFragment.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(near);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test, with the reflective exception as its
            // cause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void withoutLocationPermissionTheListComesWithoutDistances() {
        other("+79990003002", "Boris", 0.0108);
        // No permission is granted and no fix is simulated.
        RecyclerView list = openNear(false);
        View boris = row(list, "Boris");
        // Without location the distance label is empty, and the refresh indicator around the list
        // must not be left spinning.
        assertEquals("", distance(boris));
        assertFalse(((SwipeRefreshLayout) list.getParent()).isRefreshing());
    }

    @Test
    public void withoutAFixTheFallbackListTakesTheTaps() {
        String boris = other("+79990003002", "Boris", 0.0108);
        paid();
        RecyclerView list = openNear(true);
        // Eleven seconds pass on the main looper with no simulated fix, so the screen goes on
        // without one; the test's name calls what it then shows the fallback list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        tap(row(list, "Boris"));
        confirm();
        waitFor("invite sent", () -> "pending".equals(inviteStatus(me, boris)));
    }
}
