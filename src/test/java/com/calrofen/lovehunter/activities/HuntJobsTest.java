/*
 * Exercises the hunt end to end under Robolectric. The signed-in user's app runs its socket
 * service against a stub server, and the test plays the prey by injecting socket events in the
 * prey's name and simulating the user's GPS fixes. Each test first brings the user to the spotted
 * state through spottedIntent, then acts on the game screen and checks both the shown fragment and
 * the server's recorded status and per-user event log. setUp has to run before any helper. Answers
 * arrive on other threads, so results are polled with TestSupport.waitFor rather than asserted at
 * once.
 */
package com.calrofen.lovehunter.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.calrofen.lovehunter.AppService;
import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.TestSupport;
import com.calrofen.lovehunter.UserModel;
import com.calrofen.lovehunter.fragments.gameFragments.FoundPreyFragment;
import com.calrofen.lovehunter.fragments.gameFragments.MapFragment;
import com.calrofen.lovehunter.fragments.gameFragments.ProfilePreyFragment;
import com.calrofen.lovehunter.helpers.HLMyLocation;
import com.calrofen.lovehunter.helpers.HLSocketManager;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hunt over the socket: the app's user against a prey driven through the stub server. */
@RunWith(RobolectricTestRunner.class)
public class HuntJobsTest {
    /**
     * The user's simulated position. A thousandth of a degree of latitude is roughly 111 m, so the
     * prey at 55.751 starts about that far north. At LAT + 0.00005 it is only a few metres away,
     * after which the test expects the catch.
     */
    private static final double LAT = 55.75, LNG = 37.6;
    /**
     * Static, so setUp never resets it. Each fix stamps a later elapsed-realtime value than every
     * fix before it.
     */
    private static long fixTime;

    private StubServer server;
    private Application app;
    private ServiceController<AppService> service;
    private MainActivity main;
    /**
     * Server ids of the app's own user and of the prey. The prey never runs an app here and acts
     * only through server.socketEvent.
     */
    private String me, prey;

    @Before
    public void setUp() {
        server = TestSupport.freshServer();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Called both before the service is built and again in tearDown, bracketing each test's
        // location subscription.
        HLMyLocation.stopSubscribe();
        me = TestSupport.signedInUser(server, "+79990001001", "Anna", 1, "1995-05-05T00:00:00.000Z").get("_id").getAsString();
        prey = server.registerUser("+79990001002", "Boris", 0, "1990-01-01T00:00:00.000Z").get("_id").getAsString();
        // The photo the found-prey screen later waits to show.
        server.upload(prey, "user/photo", TestSupport.picture());
        // A fresh socket, as the app builds it (a test before may have left the shared one disconnected).
        HLSocketManager.setSocket(AppService.executor);
        service = Robolectric.buildService(AppService.class).create();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The socket has to be online on the server before the start_hunt broadcasts that the
        // tests send.
        TestSupport.waitFor("socket signed in", () -> server.online(me));
    }

    @After
    public void tearDown() {
        service.destroy();
        HLMyLocation.stopSubscribe();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void spottedPreyIsHuntedOnTheMapAndCaughtIntoTheChat() {
        // A GameActivity built from the intent MainActivity launched once the server marked the
        // user spotted.
        GameActivity game = spotted();
        assertTrue(shown(game) instanceof FoundPreyFragment);
        assertEquals("Boris", text(game, R.id.founded_prey_name));
        TestSupport.waitForPicture("the prey's photo", () -> game.findViewById(R.id.founded_prey_photo));

        game.findViewById(R.id.founded_prey_catching).performClick();
        // The map fragment is awaited only after this first fix on the map.
        moveTo(LAT, LNG);
        TestSupport.waitFor("the map", () -> shown(game) instanceof MapFragment);
        assertEquals("hunting", status(me));
        TestSupport.idle();
        // A hunt:playMap event carries the prey's position to the app; the marker must then move
        // to exactly these coordinates.
        preyGoesTo(55.751, LNG);
        TestSupport.waitFor("prey marker", () -> preyMarkerAt(55.751, LNG));
        assertTrue(game.findViewById(R.id.game_map_lure_goal).isClickable());
        // The lure push goes to the prey's token, so the token is written before the button is
        // pressed.
        writePreyToken("prey-token");
        game.findViewById(R.id.game_map_lure_goal).performClick();
        TestSupport.waitFor("call of love push", () -> push("prey-token") != null);
        assertEquals("hunter_signal", push("prey-token").getAsJsonObject("data").get("screenState").getAsString());

        // A second fix, nudged by 0.00001 in longitude so it differs from the first.
        moveTo(LAT, LNG + 0.00001);
        preyGoesTo(55.751, LNG);
        TestSupport.waitFor("prey marker", () -> preyMarkerAt(55.751, LNG));
        // The prey closes in step by step: 55.751, then 55.7505, then within metres of LAT.
        preyGoesTo(55.7505, LNG);
        TestSupport.waitFor("prey marker moved", () -> preyMarkerAt(55.7505, LNG));
        preyGoesTo(LAT + 0.00005, LNG);
        TestSupport.waitFor("caught", () -> shown(game) instanceof ProfilePreyFragment);
        // The chat id comes from the payload of the last hunt:murdered event the server sent to
        // the user.
        String chatId = lastEvent(me, "hunt:murdered").getAsJsonObject().get("chatId").getAsString();

        game.findViewById(R.id.profile_prey_attract).performClick();
        Intent chat = started(ChatActivity.class);
        assertEquals(chatId, chat.getStringExtra("chatId"));
        assertEquals(prey, chat.getStringExtra("_id"));
        // Both sides must return to sleeping on the server once the chat is opened.
        TestSupport.waitFor("hunt finished", () -> "sleeping".equals(status(me)) && "sleeping".equals(status(prey)));
        // The prey got the hunter's position at the map's start and once for the one fix on the map.
        assertEquals(2, count(prey, "hunt:playMap"));
    }

    @Test
    public void stopEndsTheHuntOnceAndThePreyIsTold() {
        GameActivity game = spotted();
        // Stop asks for confirmation first; the positive button of the latest dialog confirms it.
        game.findViewById(R.id.stop_hunting).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(game.isFinishing());
        // Exactly one cancel notice reaches the prey.
        TestSupport.waitFor("the prey told", () -> count(prey, "hunt:canceled") == 1);
        TestSupport.waitFor("asleep", () -> "sleeping".equals(status(me)));
        // Hunting again afterwards: every earlier command on the socket has reached the server by then.
        app.sendBroadcast(new Intent("start_hunt"));
        TestSupport.waitFor("scanning again", () -> "scanning".equals(status(me)));
        // Stop was confirmed once, and the server recorded exactly one cancelConfirm for the user.
        assertEquals(1, count(me, "hunt:cancelConfirm"));
    }

    @Test
    public void preyCancelsAndTheCanceledDialogClosesTheGame() {
        GameActivity game = spotted();
        // The prey cancels; the app must show the canceled dialog with the expected message text.
        server.socketEvent(prey, "hunt:cancel", null);
        TestSupport.waitFor("the canceled dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && game.getString(R.string.hunt_canceled_message).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(game.isFinishing());
        // Two hunt:started events: one from spottedIntent and one from the restart after the
        // dialog closes.
        TestSupport.waitFor("the hunt restarted", () -> count(me, "hunt:started") == 2);
    }

    @Test
    public void dismissLetsThePreyGoAndHuntsOn() {
        GameActivity game = spotted();
        // Dismiss closes the game at once, without a dialog.
        game.findViewById(R.id.founded_prey_dismiss).performClick();
        assertTrue(game.isFinishing());
        TestSupport.waitFor("the prey let go", () -> count(prey, "hunt:canceled") == 1);
        TestSupport.waitFor("hunting on", () -> "scanning".equals(status(me)) && count(me, "hunt:started") == 2);
    }

    @Test
    public void closedGameReopensFromTheServersState() {
        // The intent is kept because receiveResult must match the request MainActivity started it
        // with.
        Intent first = spottedIntent();
        GameActivity game = Robolectric.buildActivity(GameActivity.class, first).setup().get();
        game.findViewById(R.id.founded_prey_catching).performClick();
        moveTo(LAT, LNG);
        TestSupport.waitFor("the map", () -> shown(game) instanceof MapFragment);
        game.finish();
        // Returning RESULT_CANCELED to MainActivity makes it reopen the game from the server's
        // state. The bundle carries the hunting status and the prey's name and id.
        shadowOf(main).receiveResult(first, Activity.RESULT_CANCELED, null);
        Bundle extra = started(GameActivity.class).getBundleExtra("extra");
        assertEquals("hunting", extra.getString("status"));
        assertEquals("Boris", extra.getString("name"));
        assertEquals(prey, extra.getString("_id"));
    }

    private GameActivity spotted() {
        return Robolectric.buildActivity(GameActivity.class, spottedIntent()).setup().get();
    }

    private Intent spottedIntent() {
        // The user starts scanning first, then the prey starts and scans from 55.753, about 330 m
        // north of the user.
        app.sendBroadcast(new Intent("start_hunt"));
        TestSupport.waitFor("scanning", () -> "scanning".equals(status(me)));
        JsonObject at = new JsonObject();
        at.addProperty("lat", 55.753);
        at.addProperty("lng", LNG);
        server.socketEvent(prey, "hunt:start", null);
        server.socketEvent(prey, "hunt:scan", at);
        // The counter lives in an array so the lambda can change it. A fix is sent on the first
        // poll and every 25th after it, until the server reports the user spotted.
        int[] tick = {0};
        TestSupport.waitFor("spotted", () -> {
            if (tick[0]++ % 25 == 0) {
                moveTo(LAT, LNG);
            }
            return "spotted".equals(status(me));
        });
        // The launch intent for the game, picked out of MainActivity's started activities.
        return started(GameActivity.class);
    }

    private void moveTo(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // Ten minutes of elapsed nanoseconds per fix.
        fixTime += TimeUnit.MINUTES.toNanos(10);
        location.setElapsedRealtimeNanos(fixTime);
        // The shadow LocationManager delivers the fix to registered listeners; idle then runs the
        // callbacks on the main looper.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        TestSupport.idle();
    }

    private void preyGoesTo(double lat, double lng) {
        JsonObject at = new JsonObject();
        at.addProperty("lat", lat);
        at.addProperty("lng", lng);
        server.socketEvent(prey, "hunt:playMap", at);
    }

    private static boolean preyMarkerAt(double lat, double lng) {
        // Reads MapFragment's static preyMarker by reflection; it is null until a marker exists.
        // LatLng.equals compares exact doubles, so only the exact coordinates sent match.
        Marker marker = ReflectionHelpers.getStaticField(MapFragment.class, "preyMarker");
        return marker != null && marker.getPosition().equals(new LatLng(lat, lng));
    }

    /** What the prey's own app writes to the shared user table: the FCM token a push reaches it by. */
    private void writePreyToken(String token) {
        UserModel record = new UserModel();
        record.id = prey;
        record.name = "Boris";
        record.token = token;
        // setValue replaces the whole node for the prey under UsersTable.
        FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-db.example/").child("UsersTable").child(prey).setValue(record);
    }

    private JsonObject push(String token) {
        // Returns the inner json of the first recorded push addressed to the token, or null if
        // there is none. Pushes without a json part are skipped.
        for (JsonObject push : server.pushes()) {
            if (push.has("json") && token.equals(push.getAsJsonObject("json").get("to").getAsString())) {
                return push.getAsJsonObject("json");
            }
        }
        return null;
    }

    private Intent started(Class<?> activity) {
        Intent[] found = new Intent[1];
        TestSupport.waitFor(activity.getSimpleName() + " started", () -> {
            // Drains started intents in launch order until one matches the class. Intents that
            // don't match are consumed and lost to later calls.
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static Fragment shown(GameActivity game) {
        return game.getSupportFragmentManager().findFragmentById(R.id.game_container);
    }

    private static String text(GameActivity game, int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private String status(String user) {
        return server.user(user).get("status").getAsString();
    }

    private int count(String user, String event) {
        int n = 0;
        for (Object[] e : server.eventsFor(user)) {
            // Each event is an array of the event name followed by its payload; only the names are
            // counted.
            n += event.equals(e[0]) ? 1 : 0;
        }
        return n;
    }

    private JsonElement lastEvent(String user, String event) {
        JsonElement last = null;
        for (Object[] e : server.eventsFor(user)) {
            // Keeps the payload of the latest matching event, or null if none.
            last = event.equals(e[0]) ? (JsonElement) e[1] : last;
        }
        return last;
    }
}
