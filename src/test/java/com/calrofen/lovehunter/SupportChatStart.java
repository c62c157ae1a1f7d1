/*
 * Each step calls the Caldavio singleton, waits on the stub server or the screen with waitFor,
 * then prints caldavioState through records. The chat step drives CaldavioActivity from the intent
 * that showChat started, and reuses AppStart's printTexts and screenshot.
 */
package com.calrofen.lovehunter;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.util.Map;

import me.caldavio.Caldavio;
import me.caldavio.CaldavioActivity;
import me.caldavio.model.Partner;
import stubserver.StubServer;

import static com.calrofen.lovehunter.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * me.caldavio as a host app joins it, against the stub server: the host's user and push token,
 * the avatar, the chat screen, a support push and sign-out; prints the server's records after
 * each step and saves target/support-chat-screen.png. Run by the README's command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SupportChatStart {

    @BeforeClass
    public static void serverBeforeTheApp() {
        // HLApplication (setContext, setApikey) checks the key as the app starts
        StubServer.start();
    }

    @Test
    public void start() throws IOException {
        StubServer server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Caldavio caldavio = Caldavio.getInstance();
        // Waits for Partner to report the key verified before making any library call.
        waitFor("the app's key check", () -> Partner.getInstance().isVerified());

        System.out.println("1. The host's user and push token");
        // The id and email are set first, then sent together by sendUserParams, and regDeviceId
        // registers the push token.
        caldavio.setUserId("hl-42");
        caldavio.setUserEmail("anna@example.com");
        caldavio.sendUserParams();
        caldavio.regDeviceId("push-token-1");
        records(server);

        System.out.println("2. The avatar");
        // TestSupport.pngFile supplies an image file, and its path is handed to the library as the
        // new avatar.
        caldavio.saveNewAvatar(TestSupport.pngFile().getPath());
        records(server);

        System.out.println("3. The chat");
        caldavio.showChat("Love Hunter " + BuildConfig.VERSION_NAME + ", Android " + Build.VERSION.RELEASE);
        // showChat starts CaldavioActivity through the application, so the activity is built from
        // the intent Robolectric recorded, together with its extras.
        ActivityController<CaldavioActivity> chat =
                Robolectric.buildActivity(CaldavioActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        CaldavioActivity activity = chat.get();
        TextView status = activity.findViewById(me.caldavio.R.id.caldavio_status);
        String connected = app.getString(me.caldavio.R.string.CaldavioTopLabelConnected);
        // The status label must show the library's connected string before anything is typed.
        waitFor("the chat session", () -> status.getText().toString().equals(connected));
        // Each text goes into the input and is sent by clicking the send button. The wait then
        // needs two list rows and part of the second text stored on the server.
        for (String text : new String[]{"Здравствуйте! Не приходит код из СМС", "Номер +7 900 000-00-00"}) {
            ((EditText) activity.findViewById(me.caldavio.R.id.editText)).setText(text);
            activity.findViewById(me.caldavio.R.id.send).performClick();
        }
        ListView list = activity.findViewById(android.R.id.list);
        waitFor("both messages stored", () -> list.getCount() == 2 && server.caldavioState().toString().contains("+7 900"));
        // The agent's reply is posted to the library's current thread by its id. Three adapter
        // items, then three drawn children, mean the screenshot shows all three messages.
        server.caldavioAgentSay(me.caldavio.model.Thread.getInstance().getId(), "Сейчас проверим и пришлём код");
        waitFor("the agent's answer", () -> list.getCount() == 3);
        waitFor("the screen drawn", () -> list.getChildCount() == 3);
        View root = activity.getWindow().getDecorView();
        System.out.println("  Screen: " + activity.getClass().getSimpleName());
        AppStart.printTexts(root);
        AppStart.screenshot(root, "target/support-chat-screen.png");
        System.out.println("  Screenshot: target/support-chat-screen.png");
        records(server);

        System.out.println("4. A support push, the chat closed");
        // Pausing, stopping and destroying the activity must close the chat socket, so the push
        // below arrives while the chat is closed.
        chat.pause().stop().destroy();
        waitFor("the chat socket closed", () -> !me.caldavio.model.Thread.getInstance().isSocketOpen());
        Intent push = new Intent(app, SupportPushService.class)
                .putExtra("sender_id", server.caldavioAgentId()).putExtra("text", "Код отправлен, проверьте СМС");
        // The push names the stub agent as sender. The wait expects the library to post it as
        // notification 1.
        Robolectric.buildService(SupportPushService.class, push).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> shadowOf(notifications).getNotification(1) != null);
        Notification shown = shadowOf(notifications).getNotification(1);
        System.out.println("  Notification: " + shown.extras.getString(Notification.EXTRA_TITLE)
                + ": " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        records(server);

        System.out.println("5. Sign-out");
        caldavio.signOut();
        // Prints what the library still keeps under User in its preferences after sign-out.
        System.out.println("  Stored user: " + app.getSharedPreferences("com.caldavio.caldavioLib", 0).getString("User", ""));
        records(server);
    }

    /** A host's push service: hands a support push to the library. */
    public static class SupportPushService extends IntentService {
        public SupportPushService() {
            super("SupportPushService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            // Passes the push extras, this service as the context, and the host's notification
            // icon to the library.
            Caldavio.getInstance().recievedNotification(intent.getExtras(), this, R.drawable.ic_logo_notification);
        }
    }

    /**
     * Prints the server's users and avatars as raw JSON, then one line per stored message with its
     * thread id, sender-id and text.
     */
    private static void records(StubServer server) {
        JsonObject state = server.caldavioState();
        System.out.println("  Server users: " + state.get("users"));
        System.out.println("  Server avatars: " + state.get("avatars"));
        for (Map.Entry<String, JsonElement> t : state.getAsJsonObject("threads").entrySet()) {
            for (JsonElement m : t.getValue().getAsJsonObject().getAsJsonArray("messages")) {
                System.out.println("  Server thread " + t.getKey() + ": " + m.getAsJsonObject().get("sender-id").getAsString()
                        + ": " + m.getAsJsonObject().get("text").getAsString());
            }
        }
    }
}
