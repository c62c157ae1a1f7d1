/*
 * Runs the support-chat library the way the host app's application class sets it up, against the
 * stub server. It covers the key check at app start, registration of host ids and push tokens, the
 * retry dialog on failure, avatar upload, push notifications, sign-out with its stored records,
 * and the rating prompt and overlays. The server is started in @BeforeClass because the
 * application object checks its key as Robolectric creates it, before any @Before runs. setUp
 * records that check, then signs out and sets the key again, so each test gets a fresh support
 * user and a verified partner. tearDown signs out and resets the server. Helpers open the chat and
 * wait for Connected, find the retry dialog, read server state and stored preferences, and build
 * pushes and PNGs.
 */
package me.caldavio;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.ColorUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calrofen.lovehunter.BuildConfig;
import com.calrofen.lovehunter.network.gcm.GcmMessageHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import me.caldavio.fragments.RetryConnectionSuggestion;
import me.caldavio.model.AvatarManager;
import me.caldavio.model.Partner;
import me.caldavio.model.User;
import me.caldavio.model.utils.CallbackCaldavio;
import stubserver.StubServer;

import static com.calrofen.lovehunter.TestSupport.idle;
import static com.calrofen.lovehunter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The support chat's jobs as the app joins the library (HLApplication), against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SupportChatJobsTest {
    private StubServer server;
    private Application app;
    /**
     * Holds the key check made by the app's own start-up, captured in setUp for the first test.
     */
    private JsonObject appKeyCheck;

    @BeforeClass
    public static void serverBeforeTheApp() {
        // HLApplication checks the key as it starts: the server is up before each test's app.
        StubServer.start();
    }

    @Before
    public void setUp() {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // The app's check runs asynchronously while the application is created, so setUp waits for
        // at least one record before reading the newest one.
        waitFor("the app's key check", () -> keyChecks().size() > 0);
        // Read before setUp's own setApikey below adds another record, so the last entry is the
        // app's check.
        appKeyCheck = keyChecks().get(keyChecks().size() - 1).getAsJsonObject();
        // no support user left from other tests: a fresh start
        Caldavio.getInstance().signOut();
        // After the sign-out clears the stored key, the key is set again so that the partner is
        // verified for each test.
        Caldavio.getInstance().setApikey(BuildConfig.CALDAVIO_APIKEY);
        waitFor("the key check", () -> Partner.getInstance().isVerified());
    }

    @After
    public void tearDown() {
        Caldavio.getInstance().signOut();
        // A test may have stopped the server, so it is started again before reset clears what this
        // test recorded.
        server = StubServer.start();
        server.reset();
    }

    @Test
    public void appInitChecksItsKeyAndTheHostsRecordsReachTheServer() {
        // HLApplication's init has checked the key, with the app's name.
        assertEquals(BuildConfig.CALDAVIO_APIKEY, appKeyCheck.get("apikey").getAsString());
        assertEquals("Love Hunter", appKeyCheck.get("appName").getAsString());
        assertTrue(appKeyCheck.get("ok").getAsBoolean());
        // The partner id and the launch count before a rating prompt come from the server's
        // key-check answer. The id reappears below as the user's companyId.
        assertEquals(7, Partner.getInstance().getId());
        assertEquals(5, Partner.getInstance().getLaunchUntilPromptCount());

        // Given before the support user exists, the host's ids and push token wait for the chat to register one.
        Caldavio.getInstance().setUserId("hl-42");
        Caldavio.getInstance().setUserEmail("anna+hl@example.com");
        Caldavio.getInstance().regDeviceId("push-token-1");
        ActivityController<CaldavioActivity> chat = openChat();
        waitFor("the user's params", () -> serverUser().has("email"));
        assertEquals("hl-42", serverUser().get("extId").getAsString());
        assertEquals("anna+hl@example.com", serverUser().get("email").getAsString());
        waitFor("the push token", () -> serverUser().has("token"));
        assertEquals("push-token-1", serverUser().get("token").getAsString());
        // The company id reaches the server as a string, although the partner's id is read as an
        // int.
        assertEquals("7", serverUser().get("companyId").getAsString());
        // A refreshed token is sent too.
        Caldavio.getInstance().regDeviceId("push-token-2");
        // The token field is read repeatedly until it changes, which shows that a later
        // regDeviceId updates the already registered user.
        waitFor("the new push token", () -> serverUser().get("token").getAsString().equals("push-token-2"));
        chat.pause().stop().destroy();
    }

    @Test
    public void chatStartFailuresShowTheRetryDialog() {
        // Server gone: the registration fails; once it is back, "yes" starts the session.
        StubServer.stop();
        ActivityController<CaldavioActivity> chat = Robolectric.buildActivity(CaldavioActivity.class).setup();
        // waitForRetry also asserts the dialog's type and that it is showing.
        DialogFragment retry = waitForRetry(chat);
        assertEquals(app.getString(R.string.CaldavioTopLabelDisconnected), status(chat));
        server = StubServer.start();
        retry.getDialog().findViewById(R.id.retry_yes).performClick();
        waitFor("the session after retry", () -> me.caldavio.model.Thread.getInstance().isSocketOpen()
                && status(chat).equals(app.getString(R.string.CaldavioTopLabelConnected)));
        // The retry dialog must be gone once the retried start-up succeeds.
        assertFalse(retry.isAdded());
        chat.pause().stop().destroy();

        // A wrong key is refused: the user is registered, but no thread starts.
        Caldavio.getInstance().signOut();
        // The server is reset after the sign-out, so the only key check recorded is the wrong
        // key's, which the wait for size 1 relies on.
        server.reset();
        Caldavio.getInstance().setApikey("not-our-key");
        waitFor("the refused key check", () -> keyChecks().size() == 1);
        assertFalse(keyChecks().get(0).getAsJsonObject().get("ok").getAsBoolean());
        ActivityController<CaldavioActivity> refused = Robolectric.buildActivity(CaldavioActivity.class).setup();
        retry = waitForRetry(refused);
        assertEquals(app.getString(R.string.CaldavioTopLabelDisconnected), status(refused));
        assertFalse(Partner.getInstance().isVerified());
        // One user and zero threads: registration still went through with the refused key, but no
        // thread was created.
        assertEquals(1, server.caldavioState().getAsJsonObject("users").size());
        assertEquals(0, server.caldavioState().getAsJsonObject("threads").size());
        retry.getDialog().findViewById(R.id.retry_no).performClick();
        // idle runs the dismissal posted by the "no" click, so isAdded is false by the time it is
        // checked.
        idle();
        assertFalse(retry.isAdded());
        refused.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ownAvatarIsUploaded() throws IOException {
        ActivityController<CaldavioActivity> chat = openChat();
        chat.pause().stop().destroy();
        // Nothing is written at this path yet, which is what the failure case needs.
        File photo = new File(app.getFilesDir(), "me.png");
        // No image at the path: the upload fails.
        boolean[] failed = {false};
        // The second callback sets the flag. Asserting it right after the call means that a
        // missing file is reported before saveNewAvatar returns.
        AvatarManager.getInstance().saveNewAvatar(photo.getPath(), () -> { }, () -> failed[0] = true);
        assertTrue(failed[0]);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(png(48));
        }
        // The library's public entry point does the real upload, and its success is seen through
        // the user's avatarSent flag.
        Caldavio.getInstance().saveNewAvatar(photo.getPath());
        waitFor("the avatar upload", () -> User.getInstance().isAvatarSent());
        // The avatars array is matched on its JSON text containing the user id, without depending
        // on how each entry is shaped.
        assertTrue(server.caldavioState().getAsJsonArray("avatars").toString().contains(User.getInstance().getId()));
    }

    @Test
    public void pushIsShownOnlyWhileTheChatIsClosed() {
        // The created service supplies the context and the notification manager that the library
        // posts through.
        GcmMessageHandler pushService = Robolectric.buildService(GcmMessageHandler.class).create().get();
        NotificationManager notifications = (NotificationManager) pushService.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityController<CaldavioActivity> chat = openChat();
        Caldavio.getInstance().recievedNotification(push("Ответ поддержки"), pushService, com.calrofen.lovehunter.R.drawable.ic_logo_notification);
        // While the chat is open with its socket up, the push posts nothing under notification id
        // 1.
        assertNull(shadowOf(notifications).getNotification(1));

        chat.pause().stop().destroy();
        // The second push is sent only after the socket has closed, which is the state in which a
        // push is shown.
        waitFor("the socket closed", () -> !me.caldavio.model.Thread.getInstance().isSocketOpen());
        Caldavio.getInstance().recievedNotification(push("Ответ поддержки"), pushService, com.calrofen.lovehunter.R.drawable.ic_logo_notification);
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("Love Hunter", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ответ поддержки", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's tap intent is checked to open the chat activity.
        assertEquals(CaldavioActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void signOutWithTheChatOpenEndsItsSession() {
        ActivityController<CaldavioActivity> chat = openChat();
        // The client is captured before sign-out, so the wait below checks the socket the open
        // chat actually used.
        WebSocketClient socket = me.caldavio.model.Thread.getInstance().getmWebSocketClient();
        boolean[] loaded = {false};
        // a history answer still under way as the user signs out
        me.caldavio.model.Thread.getInstance().loadHistory(new CallbackCaldavio() {
            @Override
            public void run() {
                loaded[0] = true;
            }
        });
        Caldavio.getInstance().signOut();
        waitFor("the late history", () -> loaded[0]);
        // Java-WebSocket 1.3.0 sets CLOSING after its close call returns, over a CLOSED that a
        // fast echo of the close frame has already set; either state means the socket was closed.
        waitFor("the socket closed", () -> socket.getReadyState() == WebSocket.READYSTATE.CLOSED
                || socket.getReadyState() == WebSocket.READYSTATE.CLOSING);
        // Runs any main-looper work posted by the close before the activity is destroyed.
        idle();
        chat.pause().stop().destroy();
    }

    @Test
    public void signOutClearsTheStoredRecords() {
        ActivityController<CaldavioActivity> chat = openChat();
        String userId = User.getInstance().getId();
        chat.pause().stop().destroy();
        // After a restart the user is known from the phone's store alone: the chat starts as before.
        User.getInstance().setId("");
        chat = openChat();
        assertEquals(userId, User.getInstance().getId());
        chat.pause().stop().destroy();
        SharedPreferences prefs = app.getSharedPreferences("com.caldavio.caldavioLib", 0);
        // The thread record is stored as JSON under the key "Thread", and the substring check
        // matches its id field against the live thread's id.
        assertTrue(prefs.getString("Thread", "").contains("\"id\":" + me.caldavio.model.Thread.getInstance().getId()));

        Caldavio.getInstance().signOut();
        // Sign-out keeps each stored record as JSON but empties it: empty id, key and ext-id
        // strings, a thread id of 0, and empty message and usage arrays.
        assertEquals("", stored(prefs, "User").get("id").getAsString());
        assertEquals(0, stored(prefs, "Thread").get("id").getAsInt());
        assertEquals(0, stored(prefs, "Thread").getAsJsonArray("messages").size());
        assertEquals("", stored(prefs, "Partner").get("apikey").getAsString());
        assertEquals("", stored(prefs, "UserSpecialParams").get("ext-id").getAsString());
        assertEquals(0, stored(prefs, "CaldavioRateUsage").getAsJsonArray("usages").size());

        // The next chat is a new support user's.
        Caldavio.getInstance().setApikey(BuildConfig.CALDAVIO_APIKEY);
        chat = openChat();
        // A new user id, and two users on the server, show that the chat after sign-out registers
        // afresh.
        assertNotEquals(userId, User.getInstance().getId());
        assertEquals(2, server.caldavioState().getAsJsonObject("users").size());
        chat.pause().stop().destroy();
    }

    @Test
    public void ratingPromptStartsOnlyOnceTheServersThresholdsAreMet() {
        SharedPreferences rate = app.getSharedPreferences(app.getPackageName() + ".caldavio", 0);
        // One day in milliseconds, used to back-date the stored launch and reminder times.
        long day = 24 * 60 * 60 * 1000L;
        // server data: after 5 launches and 3 days, again 2 days after "later"
        assertNull(launch(rate, 3, 4 * day, 0));
        assertNull(launch(rate, 4, day, 0));
        assertNull(launch(rate, 4, 4 * day, day));
        Intent prompt = launch(rate, 4, 4 * day, 3 * day);
        assertEquals(CaldavioOverlay.class.getName(), prompt.getComponent().getClassName());
        // The started prompt carries one of the two extras that choose which overlay it shows.
        assertTrue(prompt.hasExtra(Partner.SEND_MESSAGE_RATE) || prompt.hasExtra(Partner.SEND_MESSAGE_STARS));
        // Once the user has clicked rate, even 9 launches over 9 days start nothing.
        rate.edit().putBoolean("rateclicked", true).commit();
        assertNull(launch(rate, 9, 9 * day, 0));
    }

    @Test
    public void ratingAnswersAreRecordedPostedAndFollowed() {
        SharedPreferences rate = app.getSharedPreferences(app.getPackageName() + ".caldavio", 0);
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The shadow lists the views added to the window manager, which is how each overlay and
        // its removal are seen.
        ShadowWindowManagerImpl shownWindows = Shadow.extract(windows);

        // Rate overlay, store button: the store page opens.
        View overlay = showOverlay(Partner.SEND_MESSAGE_RATE, shownWindows);
        assertEquals(Caldavio.getInstance().getRateHeaderText(), text(overlay, R.id.caldavio_rate_header));
        Button storeButton = (Button) overlay.findViewById(R.id.caldavio_goto_store);
        int fill = ((GradientDrawable) storeButton.getBackground()).getColor().getDefaultColor();
        // 4.5:1 is the WCAG minimum contrast ratio for normal-size text, checked here between the
        // store button's text and its fill.
        assertTrue(ColorUtils.calculateContrast(storeButton.getCurrentTextColor(), fill) >= 4.5);
        overlay.findViewById(R.id.caldavio_goto_store).performClick();
        // Clicking the store button removes the overlay's window.
        assertFalse(shownWindows.getViews().contains(overlay));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.calrofen.lovehunter", store.getDataString());
        assertTrue(rate.getBoolean("rateclicked", false));
        // The first answer is posted as the rate overlay, the store action and 0 stars, since that
        // overlay has no star count.
        assertEquals("rate store 0", posted(1));

        // Rate overlay, advice button: the support chat opens.
        overlay = showOverlay(Partner.SEND_MESSAGE_RATE, shownWindows);
        overlay.findViewById(R.id.caldavio_goto_advice).performClick();
        assertEquals(CaldavioActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("rate support 0", posted(2));

        // Stars overlay: four stars or more go to the store, "later" sets the reminder.
        overlay = showOverlay(Partner.SEND_MESSAGE_STARS, shownWindows);
        assertEquals(Caldavio.getInstance().getStarsHeaderText(), text(overlay, R.id.caldavio_stars_header));
        RatingBar stars = (RatingBar) overlay.findViewById(R.id.ratingBar);
        // The listener is called directly with fromUser set to true, as if the user had tapped
        // five stars.
        stars.getOnRatingBarChangeListener().onRatingChanged(stars, 5f, true);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("stars store 5", posted(3));
        overlay = showOverlay(Partner.SEND_MESSAGE_STARS, shownWindows);
        long now = System.currentTimeMillis();
        // A raw ACTION_DOWN at a point inside the button is dispatched, and that touch alone
        // closes the overlay and stores the reminder time.
        overlay.findViewById(R.id.caldavio_stars_later).dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertFalse(shownWindows.getViews().contains(overlay));
        // The stored reminder time must be no earlier than the time taken just before the touch.
        assertTrue(rate.getLong("date_reminder_pressed", 0) >= now);
        assertEquals("stars later 0", posted(4));
    }

    /** The n-th rating answer the server got, as "type action stars". */
    private String posted(int n) {
        // Waits until exactly n answers are recorded, so successive calls read each new answer in
        // order at index n - 1.
        waitFor("answer " + n + " posted", () -> server.caldavioState().getAsJsonArray("starUsages").size() == n);
        JsonObject u = server.caldavioState().getAsJsonArray("starUsages").get(n - 1).getAsJsonObject();
        // Builds the string from three stored fields, so a test can compare a whole answer in one
        // assertEquals.
        return u.get("star_type").getAsString() + " " + u.get("action").getAsString() + " " + u.get("rate_count").getAsString();
    }

    /** One more launch (as HLApplication's init counts it) after the given use; returns the started prompt, if any. */
    private Intent launch(SharedPreferences rate, long launches, long sinceFirst, long sinceReminder) {
        long now = System.currentTimeMillis();
        // The stored use is written as the current build's, with the first-launch and reminder
        // times back-dated from now. A sinceReminder of 0 stores 0, meaning "later" was never
        // pressed.
        rate.edit().putInt("versioncode", BuildConfig.VERSION_CODE).putLong("launch_count", launches)
                .putLong("date_firstlaunch", now - sinceFirst)
                .putLong("date_reminder_pressed", sinceReminder == 0 ? 0 : now - sinceReminder).commit();
        // Services started earlier are drained, so the value returned below can only be one
        // started by this launch.
        while (shadowOf(app).getNextStartedService() != null) {
            idle();
        }
        // setContext is what counts this launch and decides whether the prompt starts.
        Caldavio.getInstance().setContext(app);
        return shadowOf(app).getNextStartedService();
    }

    private View showOverlay(String extra, ShadowWindowManagerImpl windows) {
        // The views are copied before and after the service starts, so the overlay is found as the
        // difference, and exactly one new view is required.
        List<View> before = new ArrayList<>(windows.getViews());
        Intent intent = new Intent(app, CaldavioOverlay.class).putExtra(extra, true);
        // startCommand hands the service the intent whose extra chooses the kind of overlay.
        Robolectric.buildService(CaldavioOverlay.class, intent).create().startCommand(0, 1);
        List<View> after = new ArrayList<>(windows.getViews());
        after.removeAll(before);
        assertEquals(1, after.size());
        return after.get(0);
    }

    private ActivityController<CaldavioActivity> openChat() {
        ActivityController<CaldavioActivity> chat = Robolectric.buildActivity(CaldavioActivity.class).setup();
        // An open socket alone is not enough: the Connected label means the whole start-up has
        // finished.
        waitFor("the chat session", () -> me.caldavio.model.Thread.getInstance().isSocketOpen()
                && status(chat).equals(app.getString(R.string.CaldavioTopLabelConnected)));
        return chat;
    }

    private DialogFragment waitForRetry(ActivityController<CaldavioActivity> chat) {
        Fragment fragment = chat.get().getSupportFragmentManager().findFragmentById(R.id.caldavio_chat);
        // The retry dialog sits in the chat fragment's child manager, under the same tag the info
        // dialog uses in the activity's manager.
        waitFor("the retry dialog", () -> fragment.getChildFragmentManager().findFragmentByTag("caldavio_presentation") != null);
        DialogFragment retry = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("caldavio_presentation");
        assertTrue(retry instanceof RetryConnectionSuggestion);
        assertTrue(retry.getDialog().isShowing());
        return retry;
    }

    private static String status(ActivityController<CaldavioActivity> chat) {
        // The label is found through the window's decor view, starting from the controller's
        // current activity.
        return text(chat.get().getWindow().getDecorView(), R.id.caldavio_status);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private JsonArray keyChecks() {
        return server.caldavioState().getAsJsonArray("keyChecks");
    }

    private JsonObject serverUser() {
        // The server state keys users by the id the library holds for the current user.
        return server.caldavioState().getAsJsonObject("users").getAsJsonObject(User.getInstance().getId());
    }

    private static JsonObject stored(SharedPreferences prefs, String key) {
        // Stored records are JSON strings in the preferences, parsed so that single fields can be
        // checked.
        return new JsonParser().parse(prefs.getString(key, "")).getAsJsonObject();
    }

    private static Bundle push(String text) {
        Bundle bundle = new Bundle();
        // The bundle carries a sender id and the text that becomes the notification's body.
        bundle.putString("sender_id", "support-1");
        bundle.putString("text", text);
        return bundle;
    }

    /** A square PNG, drawn by the JDK so that it is real in any graphics mode. */
    static byte[] png(int side) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image of the given side, encoded as PNG: only its size matters to the checks
        // that use it.
        ImageIO.write(new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
