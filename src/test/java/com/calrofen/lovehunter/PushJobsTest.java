/*
 * Robolectric tests of the app's push handling, run against a fresh stub server with one signed-in
 * user. FirebaseMessagingServices is started with hand-built messaging intents and checked through
 * notification 0 and the drawer badge. FirebaseInstanceIDService must send the token to the server
 * and update only the user's own record in the Firebase database. FirebaseUtil's senders are
 * checked through the pushes the server records. GcmMessageHandler is reached through the
 * broadcast its receiver gets. Each notification the tests read is posted under id 0.
 */
package com.calrofen.lovehunter;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrofen.lovehunter.activities.AuthActivity;
import com.calrofen.lovehunter.activities.MainActivity;
import com.calrofen.lovehunter.network.gcm.GcmMessageHandler;
import com.calrofen.lovehunter.preferences.UsersLocalData;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotification;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

import static com.calrofen.lovehunter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes: FCM messages and token, and the legacy GCM handler's notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private StubServer server;
    private Application app;
    private String me;

    @Before
    public void setUp() {
        server = TestSupport.freshServer();
        app = RuntimeEnvironment.getApplication();
        me = TestSupport.signedInUser(server, "+79990004001", "Anna", 1, "1995-05-05T00:00:00.000Z").get("_id").getAsString();
    }

    /**
     * Returns null when nothing is posted under id 0, so a caller that reads a title from it fails
     * with an exception.
     */
    private ShadowNotification notification() {
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        return shown == null ? null : shadowOf(shown);
    }

    @Test
    public void fcmMessageShowsItsNotificationAndMarksTheChats() {
        // MainActivity must be open so the push can mark its drawer. The title and body go in as
        // gcm.notification extras, the keys Firebase messaging reads a notification from.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        push.putExtra("gcm.notification.title", "Boris");
        push.putExtra("gcm.notification.body", "hi");
        push.putExtra("screenState", "new_message");
        // startCommand runs onStartCommand directly, so the notification is checked as soon as it
        // returns. The idle afterwards lets the activity update its badge.
        Robolectric.buildService(FirebaseMessagingServices.class, push).create().startCommand(0, 1);
        assertEquals("Boris", notification().getContentTitle().toString());
        assertEquals("hi", notification().getContentText().toString());
        TestSupport.idle();
        // The friendship_hunters drawer row's badge must read ! after a new_message push.
        assertEquals("!", ((TextView) section(main, R.string.friendship_hunters).findViewById(R.id.drawer_section_notifications)).getText().toString());

        // The next push replaces the notification, and its tap opens the new screen.
        push.putExtra("screenState", "news");
        Robolectric.buildService(FirebaseMessagingServices.class, push).create().startCommand(0, 1);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        // Reads the intent stored in the content PendingIntent instead of firing it.
        assertEquals("news", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("screenState"));
    }

    /**
     * Returns the drawer row whose title text equals that string resource, and fails the test when
     * no row matches.
     */
    private static View section(MainActivity main, int title) {
        ViewGroup sections = (ViewGroup) main.findViewById(R.id.drawer_sections);
        for (int i = 0; i < sections.getChildCount(); i++) {
            View row = sections.getChildAt(i);
            if (main.getString(title).contentEquals(((TextView) row.findViewById(R.id.drawer_section_title)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no section " + main.getString(title));
    }

    @Test
    public void newFcmTokenReachesTheServerAndOnlyTheUsersRecord() {
        String other = server.registerUser("+79990004002", "Boris", 0, "1990-01-01T00:00:00.000Z").get("_id").getAsString();
        // Two records are seeded with the token old, so the check can tell that the user's record
        // changed and the other user's did not.
        DatabaseReference users = FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-db.example/").child("UsersTable");
        for (String id : new String[]{me, other}) {
            UserModel record = new UserModel();
            record.id = id;
            record.token = "old";
            users.child(id).setValue(record);
        }
        Robolectric.buildService(FirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        // has() guards against reading gcmId before the server has stored it.
        waitFor("token on the server", () -> server.user(me).has("gcmId") && token.equals(server.user(me).get("gcmId").getAsString()));
        assertEquals(token, tokenOf(users.child(me)));
        assertEquals("old", tokenOf(users.child(other)));
    }

    private static String tokenOf(DatabaseReference record) {
        // The listener may be called on another thread, so the value goes through an
        // AtomicReference and the method waits until it is set.
        AtomicReference<String> token = new AtomicReference<>();
        record.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                token.set(snapshot.getValue(UserModel.class).token);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor("user record", () -> token.get() != null);
        return token.get();
    }

    @Test
    public void pushesReachTheFcmEndpointAsJsonWithTheTextAsTyped() {
        // The text holds quotes and a backslash, which must be escaped to reach the endpoint as
        // valid JSON and come back unchanged.
        String text = "Say \"hi\", \\o/";
        FirebaseUtil.sendMessage("t1", text, "Vera", 25, "id1", "p1", "attract_hunters", app);
        FirebaseUtil.sendMessageTwo("t2", text, "two", "title", text, 25, "id2", "p2", "hunter_signal");
        FirebaseUtil.sendPreyClickState("t3", "caught");
        // Each push is asserted to have a parsed json part, with the raw body as the failure
        // message, so an unreadable body shows what was sent.
        waitFor("three pushes", () -> server.pushes().size() == 3);
        Map<String, JsonObject> data = new HashMap<>();
        for (JsonObject push : server.pushes()) {
            assertTrue(push.get("body").getAsString(), push.has("json"));
            // Pushes are keyed by their to field so the checks do not depend on the order in which
            // they arrive.
            data.put(push.getAsJsonObject("json").get("to").getAsString(), push.getAsJsonObject("json").getAsJsonObject("data"));
        }
        assertEquals(text, data.get("t1").get("message").getAsString());
        // For the second sender the text is checked in the name field.
        assertEquals(text, data.get("t2").get("name").getAsString());
        assertEquals("caught", data.get("t3").get("state").getAsString());
    }

    /** A GCM push as the system hands it to the app's wakeful receiver, which passes it to GcmMessageHandler. */
    private void gcm(String... extras) {
        // Extras come as key, value pairs, so an odd count throws when it reads extras[i + 1].
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.addCategory(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            push.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(push);
        TestSupport.idle();
        // Skips started services until the one for GcmMessageHandler. If none is queued, handed
        // becomes null and the loop throws.
        Intent handed = shadowOf(app).getNextStartedService();
        while (handed.getComponent() == null || !handed.getComponent().getClassName().equals(GcmMessageHandler.class.getName())) {
            handed = shadowOf(app).getNextStartedService();
        }
        // The handler is built from that same intent and run, and the wait ends when it calls
        // stopSelf.
        GcmMessageHandler handler = Robolectric.buildService(GcmMessageHandler.class, handed).create().startCommand(0, 1).get();
        waitFor("push handled", () -> shadowOf(handler).isStoppedBySelf());
    }

    @Test
    public void gcmRemindsShowsTheSpottedPreyAndChatsExceptFromBannedSenders() {
        // A reminder must show the attention title and the reminder_text body.
        gcm("type", "reminder");
        assertEquals(app.getString(R.string.attention), notification().getContentTitle().toString());
        assertEquals(app.getString(R.string.reminder_text), notification().getContentText().toString());

        gcm("type", "chat", "_id", "friend-id", "name", "Boris", "text", "hi");
        assertEquals("Boris", notification().getContentTitle().toString());
        assertEquals("hi", notification().getContentText().toString());
        // Once the sender is banned, its chat push must leave notification 0 showing the earlier
        // sender's title.
        UsersLocalData.addToBanned(app, "banned-id");
        gcm("type", "chat", "_id", "banned-id", "name", "Spam", "text", "buy");
        assertEquals("Boris", notification().getContentTitle().toString());

        // A hunt:spotted push shows the prey's name as text under the was_founded_prey title, and
        // it starts AuthActivity.
        gcm("type", "hunt:spotted", "name", "Vera");
        assertEquals("Vera", notification().getContentText().toString());
        assertEquals(app.getString(R.string.was_founded_prey), notification().getContentTitle().toString());
        assertEquals(AuthActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
