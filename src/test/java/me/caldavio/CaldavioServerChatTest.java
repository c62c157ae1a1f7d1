package me.caldavio;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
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

import java.util.function.BooleanSupplier;

import me.caldavio.model.Message;
import me.caldavio.model.Partner;
import me.caldavio.model.User;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The support chat through the library's own calls against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CaldavioServerChatTest {
    private StubServer server;
    private Application app;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        Caldavio.getInstance().setContext(app);
        // A fresh install: the library's singletons outlive a test.
        Caldavio.getInstance().signOut();
    }

    @Test
    public void supportChatValidatesKeyRegistersLoadsThreadAndGetsMessageDelivered() {
        Caldavio.getInstance().setApikey(BuildConfig.CALDAVIO_APIKEY);
        waitFor("the API key check", () -> Partner.getInstance().isVerified());
        assertEquals("Love Hunter", Partner.getInstance().getName());

        ActivityController<CaldavioActivity> controller = Robolectric.buildActivity(CaldavioActivity.class).setup();
        CaldavioActivity activity = controller.get();
        waitFor("the chat session", () -> chat().isSocketOpen() && chat().getMessages() != null);
        String userId = User.getInstance().getId();
        assertTrue(server.caldavioState().getAsJsonObject("users").has(userId));
        TextView status = (TextView) activity.findViewById(R.id.caldavio_status);
        waitFor("the history", () -> status.getText().toString().equals(app.getString(R.string.CaldavioTopLabelConnected)));

        ((EditText) activity.findViewById(R.id.editText)).setText("Не приходит код из СМС");
        activity.findViewById(R.id.send).performClick();
        waitFor("the delivery ack", () -> chat().getLastSended() != null && chat().getLastSended().getStatus() == 1);
        Message sent = chat().getLastSended();
        assertEquals("Не приходит код из СМС", sent.getText());
        JsonObject stored = serverMessages(chat().getId()).get(0).getAsJsonObject();
        assertEquals(sent.getUuid(), stored.get("uuid").getAsString());
        assertEquals(userId, stored.get("sender-id").getAsString());

        // The agent answers while the chat is closed; reopened, the chat loads it from the history.
        controller.pause().stop().destroy();
        server.caldavioAgentSay(chat().getId(), "Сейчас проверим");
        controller = Robolectric.buildActivity(CaldavioActivity.class).setup();
        waitFor("the reloaded history", () -> chat().getMessages().size() == 2 && chat().isSocketOpen());
        assertEquals("Сейчас проверим", chat().getMessages().get(1).getText());
        assertEquals(server.caldavioAgentId(), chat().getMessages().get(1).getSender_id());
        controller.pause().stop().destroy();
    }

    private static me.caldavio.model.Thread chat() {
        return me.caldavio.model.Thread.getInstance();
    }

    private JsonArray serverMessages(int threadId) {
        JsonElement thread = server.caldavioState().getAsJsonObject("threads").get(String.valueOf(threadId));
        return thread.getAsJsonObject().getAsJsonArray("messages");
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
