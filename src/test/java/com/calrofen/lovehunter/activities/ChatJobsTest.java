/*
 * Drives the chat screen against the stub server, with one signed-in user and a second user who
 * acts only through the server. setUp signs in the first user, registers the second, builds a
 * fresh app socket, creates AppService and waits until the server sees the signed-in user online,
 * so no socket event is pushed before the app can receive it. Each test seeds a chat through a
 * REST call from the other user (startChat), adds messages as server socket events (say), opens
 * ChatActivity (open) and checks the ListView's HLMessage items. open sets the list field that
 * send and item read, so it must run before them.
 */
package com.calrofen.lovehunter.activities;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrofen.lovehunter.AppService;
import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.TestSupport;
import com.calrofen.lovehunter.helpers.HLConst;
import com.calrofen.lovehunter.helpers.HLSocketManager;
import com.calrofen.lovehunter.models.HLMessage;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat screen against the stub server, the other user driven through the server's API and socket. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    private StubServer server;
    private ServiceController<AppService> service;
    /**
     * Server-assigned _id values; startChat and say address the chat and each message to me by
     * these ids.
     */
    private String me, other;
    private ListView list;

    @Before
    public void setUp() {
        server = TestSupport.freshServer();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only this user is signed in on the app side; the second user is merely registered and
        // never opens the app.
        me = TestSupport.signedInUser(server, "+79990002001", "Anna", 1, "1995-05-05T00:00:00.000Z").get("_id").getAsString();
        other = server.registerUser("+79990002002", "Boris", 0, "1990-01-01T00:00:00.000Z").get("_id").getAsString();
        // A fresh socket, as the app builds it (a test before may have left the shared one disconnected).
        HLSocketManager.setSocket(AppService.executor);
        // Only create() runs here; tearDown destroys this same controller after each test.
        service = Robolectric.buildService(AppService.class).create();
        // Blocks setUp until the app's socket has signed in, since socket events sent earlier
        // could reach no one.
        TestSupport.waitFor("socket signed in", () -> server.online(me));
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void metChatPagesHistorySendsAndShowsTheOtherUsersMessages() {
        // startChat stores m1 from the other user and the loop adds m2 to m25, so the chat history
        // holds 25 messages, newest last.
        String chatId = startChat("chats/start", "m1");
        for (int i = 2; i <= 25; i++) {
            say(other, "message:send", "m" + i);
        }
        open(chatId, null);
        // The first load is expected to bring at least 20 of the 25, ending with the newest, m25,
        // from the other user.
        TestSupport.waitFor("the latest page", () -> list.getCount() >= 20);
        assertEquals("m25", item(list.getCount() - 1).getText());
        assertFalse(item(list.getCount() - 1).isMyMessage());

        // Selecting row 0 is how the older page is reached; each check also moves the paused main
        // clock 50 ms so delayed loading work can run.
        list.setSelection(0);
        TestSupport.waitFor("the older page", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return list.getCount() == 25;
        });
        assertEquals("m1", item(0).getText());

        // send checks that the message shows at index 25 at once, before the server has answered.
        send("hello");
        assertTrue(item(25).isMyMessage());
        // The server copy is the 26th message and its sender must be the signed-in user.
        TestSupport.waitFor("the message stored", () -> server.chatMessages(chatId).size() == 26);
        assertEquals(me, server.chatMessages(chatId).get(25).getAsJsonObject("sender").get("_id").getAsString());

        // A third user's message goes to a different chat, so only the other user's next message
        // may appear: 25 + 1 sent + 1 live = 27 rows.
        String third = server.registerUser("+79990002003", "Vera", 1, "1992-01-01T00:00:00.000Z").get("_id").getAsString();
        say(third, "message:send", "from another chat");
        say(other, "message:send", "how are you");
        TestSupport.waitFor("the live message", () -> list.getCount() == 27);
        assertEquals("how are you", item(26).getText());
        assertFalse(item(26).isMyMessage());
    }

    @Test
    public void nearChatUsesTheNearChannel() {
        // The near chat is started on the chats-near path, opened with the CHAT_WITH_PEOPLE_NEARBY
        // type, and the other user answers through message:sendToNear instead of message:send.
        String chatId = startChat("chats-near/start", "near hi");
        open(chatId, "CHAT_WITH_PEOPLE_NEARBY");
        TestSupport.waitFor("the history", () -> list.getCount() == 1);
        assertEquals("near hi", item(0).getText());

        send("hey");
        // The stored count of 2 is the opening message plus the one just sent.
        TestSupport.waitFor("the message stored in the near chat", () -> server.chatMessages(chatId).size() == 2);
        say(other, "message:sendToNear", "still here?");
        TestSupport.waitFor("the live message", () -> list.getCount() == 3);
        assertEquals("still here?", item(2).getText());
    }

    @Test
    public void historyTheServerRefusesShowsTheError() {
        // No chat has this id on the stub server; the screen must show the error string in the
        // empty view and keep the list empty.
        open("no-such-chat", null);
        TextView empty = (TextView) list.getRootView().findViewById(R.id.chat_empty);
        TestSupport.waitFor("the error", () -> empty.getVisibility() == View.VISIBLE
                && empty.getText().toString().equals(empty.getContext().getString(R.string.error)));
        assertEquals(0, list.getCount());
    }

    /**
     * The other user starts the chat towards me with a first message; the server's JSON answer
     * gives the new chat's id.
     */
    private String startChat(String path, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("slug", me);
        body.addProperty("message", text);
        return server.call(other, "POST", path, body).getAsJsonObject().get("chatId").getAsString();
    }

    /**
     * Sends a socket event as from, always with me as receiver.
     */
    private void say(String from, String event, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("receiverId", me);
        body.addProperty("messageBody", text);
        server.socketEvent(from, event, body);
    }

    /**
     * The extras name the other user; the chat type extra is added only when a type is given, so
     * null means the default chat.
     */
    private void open(String chatId, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("name", "Boris").putExtra("age", "35").putExtra("_id", other).putExtra("chatId", chatId);
        if (type != null) {
            intent.putExtra(HLConst.CHAT_TYPE_KEY, type);
        }
        // setup() takes the activity through create, start and resume before the list is looked
        // up.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        list = (ListView) chat.findViewById(R.id.chat_list);
    }

    /**
     * Asserts synchronously that the typed text is appended at the old end of the list right after
     * the send click.
     */
    private void send(String text) {
        int before = list.getCount();
        ((EditText) list.getRootView().findViewById(R.id.message_edit)).setText(text);
        list.getRootView().findViewById(R.id.chat_send).performClick();
        assertEquals(before + 1, list.getCount());
        assertEquals(text, item(before).getText());
    }

    private HLMessage item(int i) {
        return (HLMessage) list.getAdapter().getItem(i);
    }
}
