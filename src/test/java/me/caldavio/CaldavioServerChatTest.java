/*
 * Runs the support chat end to end against a local stub server whose recorded state is read back
 * as JSON. setUp starts and resets the server, sets the library context and signs out, so no
 * singleton state from an earlier test remains. The single test verifies the API key and opens the
 * chat. It sends a message, has the stub agent read it and answer, and checks the rendered rows
 * and the downloaded avatar. It then closes and reopens the chat to load a missed message from
 * history, and drops the sockets twice to check that it reconnects. Every network step is awaited
 * with waitFor on a condition instead of being asserted at once, because the library's work is
 * asynchronous.
 */
package me.caldavio;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrofen.lovehunter.BuildConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import me.caldavio.model.Message;
import me.caldavio.model.Partner;
import me.caldavio.model.User;
import stubserver.StubServer;

import static com.calrofen.lovehunter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The support chat through the library's own calls against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CaldavioServerChatTest {
    private StubServer server;
    private Application app;

    @Before
    public void setUp() {
        // start() returns the server the test talks to. reset is called so that the users and
        // threads read below come from this test alone.
        server = StubServer.start();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        Caldavio.getInstance().setContext(app);
        // A fresh install: the library's singletons outlive a test.
        Caldavio.getInstance().signOut();
    }

    @Test
    public void supportChatSessionSendsReceivesShowsAvatarsAndReconnects() throws java.io.IOException {
        Caldavio.getInstance().setApikey(BuildConfig.CALDAVIO_APIKEY);
        // setApikey starts the key check asynchronously. The chat is opened only after the partner
        // is verified, and the partner's name comes from the server's answer.
        waitFor("the API key check", () -> Partner.getInstance().isVerified());
        assertEquals("Love Hunter", Partner.getInstance().getName());

        ActivityController<CaldavioActivity> controller = Robolectric.buildActivity(CaldavioActivity.class).setup();
        CaldavioActivity activity = controller.get();
        // Both conditions are needed: the socket must be open, and the message list must be
        // non-null because the later size checks read it.
        waitFor("the chat session", () -> chat().isSocketOpen() && chat().getMessages() != null);
        String userId = User.getInstance().getId();
        // The id the library registered must be a key in the server's users object.
        assertTrue(server.caldavioState().getAsJsonObject("users").has(userId));
        TextView status = (TextView) activity.findViewById(R.id.caldavio_status);
        // The wait lets the history load and the label reach Connected before the message is sent.
        waitFor("the history", () -> status.getText().toString().equals(app.getString(R.string.CaldavioTopLabelConnected)));

        ((EditText) activity.findViewById(R.id.editText)).setText("Не приходит код из СМС");
        activity.findViewById(R.id.send).performClick();
        // Status 1 is the server's delivery acknowledgement and status 2, awaited below, is read.
        // The later checks rely on getLastSended being this same object, so that sent sees the
        // status change.
        waitFor("the delivery ack", () -> chat().getLastSended() != null && chat().getLastSended().getStatus() == 1);
        Message sent = chat().getLastSended();
        assertEquals("Не приходит код из СМС", sent.getText());
        // Index 0 is this message, because the server was reset and the thread is new.
        JsonObject stored = serverMessages(chat().getId()).get(0).getAsJsonObject();
        assertEquals(sent.getUuid(), stored.get("uuid").getAsString());
        assertEquals(userId, stored.get("sender-id").getAsString());

        // The agent reads it (our row turns "read") and answers live (its row shows its downloaded avatar).
        String agent = server.caldavioAgentId();
        // A 40-pixel PNG is set as the agent's avatar, so the width of the rendered icon can later
        // be matched to it.
        server.caldavioSetAvatar(agent, SupportChatJobsTest.png(40));
        server.caldavioAgentRead(chat().getId());
        waitFor("the peer's read receipt", () -> sent.getStatus() == 2);
        server.caldavioAgentSay(chat().getId(), "Сейчас проверим");
        waitFor("the live answer", () -> chat().getMessages().size() == 2);
        assertEquals(agent, chat().getMessages().get(1).getSender_id());
        // Index 1 on the server is the agent's answer. Its status turning to 2 shows that the
        // client sent its own read receipt for it.
        waitFor("our read receipt", () -> serverMessages(chat().getId()).get(1).getAsJsonObject().get("status").getAsInt() == 2);
        ListView list = ((ListFragment) chat().getTmf()).getListView();
        // Each row is built straight from the adapter with a null convertView, so each call
        // inflates a fresh view from the current message state.
        View own = list.getAdapter().getView(0, null, list);
        assertEquals("Прочитано", ((TextView) own.findViewById(R.id.status)).getText().toString());
        assertEquals(View.VISIBLE, own.findViewById(R.id.status).getVisibility());
        View other = list.getAdapter().getView(1, null, list);
        assertEquals("Сейчас проверим", ((TextView) other.findViewById(R.id.msg)).getText().toString());
        waitFor("the saved avatar", () -> app.getFileStreamPath(agent + ".png").exists());
        // A width of 40 matches the PNG's side, so the icon is the downloaded file and not a
        // default image.
        assertEquals(40, iconWidth(list.getAdapter().getView(1, null, list)));

        // The agent answers while the chat is closed; reopened, the chat loads it from the history.
        controller.pause().stop().destroy();
        server.caldavioAgentSay(chat().getId(), "Готово");
        controller = Robolectric.buildActivity(CaldavioActivity.class).setup();
        waitFor("the reloaded history", () -> chat().getMessages().size() == 3 && chat().isSocketOpen());
        assertEquals("Готово", chat().getMessages().get(2).getText());

        // A lost connection comes back by itself, every time (here in a reopened chat).
        for (int drop = 1; drop <= 2; drop++) {
            // The current client object is captured so the wait can tell a new client apart from
            // the one the drop closed. A lambda may only capture an effectively final local, hence
            // the per-iteration variable.
            Object lost = chat().getmWebSocketClient();
            server.caldavioDropSockets();
            waitFor("reconnect " + drop, () -> chat().getmWebSocketClient() != lost && chat().isSocketOpen());
        }
        server.caldavioAgentSay(chat().getId(), "Вы на связи?");
        // A fourth message arriving shows that the socket reconnected after two drops also
        // receives live pushes, not merely opens.
        waitFor("a live message after the drops", () -> chat().getMessages().size() == 4);
        controller.pause().stop().destroy();
    }

    private static int iconWidth(View row) {
        // The icon's drawable is cast to BitmapDrawable, so any other drawable type would throw
        // ClassCastException here.
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap().getWidth();
    }

    private static me.caldavio.model.Thread chat() {
        return me.caldavio.model.Thread.getInstance();
    }

    private JsonArray serverMessages(int threadId) {
        // The server state keys threads by the thread id written as a string.
        JsonElement thread = server.caldavioState().getAsJsonObject("threads").get(String.valueOf(threadId));
        return thread.getAsJsonObject().getAsJsonArray("messages");
    }
}
