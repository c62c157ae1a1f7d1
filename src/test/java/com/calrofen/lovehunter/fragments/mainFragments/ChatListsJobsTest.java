/*
 * Robolectric tests for the chat lists in MainActivity: the met-chats section, and the nearby
 * section's pager of near chats and incoming requests. Each test starts from a fresh stub server
 * with a signed-in user who has a photo. It registers peers with photos through other(), and acts
 * as those peers on the server through as(). It then opens a section, drives rows by taps and
 * swipes, and checks both the on-screen list and the server's lists through serverList and
 * inviteStatus. Swipes, undo and snackbar timeouts advance the main looper's clock, so the
 * snackbar's delayed delete runs within the test.
 */
package com.calrofen.lovehunter.fragments.mainFragments;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.TestSupport;
import com.calrofen.lovehunter.activities.ChatActivity;
import com.calrofen.lovehunter.activities.MainActivity;
import com.calrofen.lovehunter.preferences.UsersLocalData;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static com.calrofen.lovehunter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatListsJobsTest {
    /**
     * One picture shared by every upload, so the signed-in user and every peer has a photo.
     */
    private static final byte[] PICTURE = TestSupport.picture();
    private StubServer server;
    private String me;

    @Before
    public void signIn() {
        server = TestSupport.freshServer();
        // Keeps only the "_id" of the signed-in user; the server calls below act as this user.
        me = TestSupport.signedInUser(server, "+79990002001", "Anna", 1, "1995-05-05T00:00:00.000Z").get("_id").getAsString();
        server.upload(me, "user/photo", PICTURE);
    }

    private String other(String phone, String name) {
        String id = server.registerUser(phone, name, 0, "1990-01-01T00:00:00.000Z").get("_id").getAsString();
        server.upload(id, "user/photo", PICTURE);
        return id;
    }

    /**
     * Posts as a peer. Paths ending in "start" also get an opening message, so as(boris,
     * "chats/start", "slug", me) sends {"slug": me, "message": "hi from Boris"}.
     */
    private JsonElement as(String user, String path, String key, String value) {
        JsonObject body = new JsonObject();
        body.addProperty(key, value);
        if (path.endsWith("start")) {
            body.addProperty("message", "hi from " + server.user(user).get("name").getAsString());
        }
        return server.call(user, "POST", path, body);
    }

    private MainActivity main(int section) {
        // Location permissions are granted before the activity is built, then the requested drawer
        // section is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.openSection(a, section);
        return a;
    }

    /**
     * Reads only the rows currently laid out and keeps the text before the first comma of each
     * name label.
     */
    private static List<String> names(RecyclerView list, int nameId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(nameId)).getText().toString().split(",")[0]);
        }
        return names;
    }

    /**
     * The first laid-out row whose name label starts with the name wins; none found fails the
     * test.
     */
    private static View row(RecyclerView list, int nameId, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(nameId)).getText().toString().startsWith(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Drags the row from right to left across the list, as a finger does. */
    private static void swipe(RecyclerView list, View row) {
        // The gesture runs at the row's vertical middle, starting at 90% of the list's width.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() * 0.9f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 10 ms apart, each 8% of the width further left; the UP at 110 ms lands at
            // 10% of the width. The list is then idled one second so the swipe animation
            // completes.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * list.getWidth() * 0.08f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - list.getWidth() * 0.8f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void undo(MainActivity a) {
        View action = a.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action);
        // Fails unless the snackbar's action view exists and is showing.
        assertTrue("snackbar shown", action != null && action.isShown());
        action.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void snackbarTimesOut() {
        // Advances the main looper five seconds so the snackbar closes without undo and the delete
        // that follows its closing runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private JsonArray serverList(String path) {
        JsonElement e = server.call(me, "GET", path, null);
        // Some endpoints answer with a bare array and others with an object whose "data" holds the
        // array; both come back as the array.
        return e.isJsonArray() ? e.getAsJsonArray() : e.getAsJsonObject().getAsJsonArray("data");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void metChatsListBannedLastOpensAChatAndBlocksAndUnblocks() {
        String boris = other("+79990002002", "Boris");
        String vera = other("+79990002003", "Vera");
        // The chat id from Boris's start response is later compared with the extra on the intent
        // that opens ChatActivity.
        String chat = as(boris, "chats/start", "slug", me).getAsJsonObject().get("chatId").getAsString();
        as(vera, "chats/start", "slug", me);
        // Vera is blocked only in local storage, so she is listed last and her row opens nothing.
        UsersLocalData.addToBanned(RuntimeEnvironment.getApplication(), vera);
        MainActivity a = main(R.string.friendship_hunters);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.friends_main_recycler);
        waitFor("met chats", () -> list.getChildCount() == 2);
        // Blocked users sort after the others, so Boris comes first here.
        assertEquals("[Boris, Vera]", names(list, R.id.item_friends_name_age).toString());
        TestSupport.waitForPicture("Boris's photo", () -> row(list, R.id.item_friends_name_age, "Boris").findViewById(R.id.item_friends_photo));

        row(list, R.id.item_friends_name_age, "Vera").findViewById(R.id.item_friends_ripple).performClick();
        // A tap on the blocked user's row must start no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
        row(list, R.id.item_friends_name_age, "Boris").findViewById(R.id.item_friends_ripple).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(chat, open.getStringExtra("chatId"));

        row(list, R.id.item_friends_name_age, "Vera").findViewById(R.id.options).performClick();
        // For a blocked user, the options dialog's block item reads as unblock.
        TextView unblock = ShadowDialog.getLatestDialog().findViewById(R.id.block_user);
        assertEquals(a.getString(R.string.unblock_user), unblock.getText().toString());
        unblock.performClick();
        assertEquals("Пользователь Vera разблокирован", ShadowToast.getTextOfLatestToast());
        row(list, R.id.item_friends_name_age, "Boris").findViewById(R.id.options).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.block_user).performClick();
        assertEquals("Пользователь Boris заблокирован", ShadowToast.getTextOfLatestToast());
        // Blocking Boris moves him behind the now unblocked Vera; the reorder may arrive later, so
        // it is polled.
        waitFor("blocked user last", () -> "[Vera, Boris]".equals(names(list, R.id.item_friends_name_age).toString()));
        assertTrue(UsersLocalData.getBanned(a).contains(boris));
    }

    @Test
    public void swipedChatComesBackOnUndoAndIsDeletedWhenTheSnackbarCloses() {
        String boris = other("+79990002002", "Boris");
        as(boris, "chats/start", "slug", me);
        MainActivity a = main(R.string.friendship_hunters);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.friends_main_recycler);
        waitFor("met chats", () -> list.getChildCount() == 1);
        swipe(list, list.getChildAt(0));
        // The swiped row leaves the adapter at once, while the server still has the chat until the
        // snackbar closes.
        assertEquals(0, list.getAdapter().getItemCount());
        undo(a);
        assertEquals(1, list.getAdapter().getItemCount());
        // After undo the server still lists the one chat, so nothing was deleted while the
        // snackbar was open.
        assertEquals(1, serverList("chats").size());

        swipe(list, list.getChildAt(0));
        snackbarTimesOut();
        // Without undo, closing the snackbar deletes the chat on the server.
        waitFor("chat deleted on the server", () -> serverList("chats").size() == 0);
    }

    private RecyclerView page(MainActivity a, Class<? extends Fragment> type) {
        Fragment pager = a.getSupportFragmentManager().findFragmentById(R.id.main_container);
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            // Only a page whose view is already created counts. The page view is either the
            // RecyclerView itself or contains friends_main_recycler, and null is returned while no
            // such page exists yet.
            if (type.isInstance(f) && f.getView() != null) {
                View v = f.getView();
                return v instanceof RecyclerView ? (RecyclerView) v : (RecyclerView) v.findViewById(R.id.friends_main_recycler);
            }
        }
        return null;
    }

    private static String requestsCount(MainActivity a) {
        ViewGroup sections = (ViewGroup) a.findViewById(R.id.drawer_sections);
        for (int i = 0; i < sections.getChildCount(); i++) {
            View s = sections.getChildAt(i);
            if (a.getString(R.string.chat_with_ppl_nearby).contentEquals(((TextView) s.findViewById(R.id.drawer_section_title)).getText())) {
                TextView count = s.findViewById(R.id.drawer_section_notifications);
                // A hidden count reads as "", matching the empty badge after the last request is
                // answered.
                return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
            }
        }
        throw new AssertionError();
    }

    private String inviteStatus(String from) {
        for (JsonElement e : serverList("chats-invite")) {
            if (from.equals(e.getAsJsonObject().get("sender").getAsString())) {
                return e.getAsJsonObject().get("status").getAsString();
            }
        }
        // "gone" stands for no invite from that sender in the signed-in user's list.
        return "gone";
    }

    @Test
    public void nearChatsAndRequestsAcceptStartsANearChatDenyDeclines() {
        String gleb = other("+79990002004", "Gleb");
        String boris = other("+79990002002", "Boris");
        String vera = other("+79990002003", "Vera");
        // Gleb's near chat gives the near-chats page its one row, apart from the two invites.
        as(gleb, "chats-near/start", "slug", me);
        as(boris, "chats-invite/send", "userId", me);
        as(vera, "chats-invite/send", "userId", me);
        MainActivity a = main(R.string.chat_with_ppl_nearby);
        waitFor("pages", () -> page(a, ChatRequestsFragment.class) != null);
        RecyclerView chats = page(a, ListOfChatsFragment.class);
        RecyclerView requests = page(a, ChatRequestsFragment.class);
        waitFor("near chats and requests", () -> chats.getChildCount() == 1 && requests.getChildCount() == 2);
        assertEquals("[Gleb]", names(chats, R.id.item_friends_name_age).toString());
        assertEquals("[Boris, Vera]", names(requests, R.id.near_name).toString());
        // The nearby section's badge shows the number of pending requests.
        waitFor("requests count", () -> "2".equals(requestsCount(a)));

        row(requests, R.id.near_name, "Boris").findViewById(R.id.b_accept).performClick();
        waitFor("accepted", () -> requests.getChildCount() == 1 && "1".equals(requestsCount(a)));
        assertEquals("allow", inviteStatus(boris));
        // Accepting both marks the invite "allow" and starts a near chat, taking the server's near
        // list from one to two.
        waitFor("near chat started", () -> serverList("chats-near").size() == 2);

        row(requests, R.id.near_name, "Vera").findViewById(R.id.b_deny).performClick();
        // Denying removes the last row and hides the badge, and the invite stays on the server as
        // "deny".
        waitFor("denied", () -> requests.getChildCount() == 0 && "".equals(requestsCount(a)));
        assertEquals("deny", inviteStatus(vera));
    }

    @Test
    public void acceptWhenTheChatCannotStartTellsTheErrorWithoutACrash() throws InterruptedException {
        String boris = other("+79990002002", "Boris");
        as(boris, "chats-invite/send", "userId", me);
        MainActivity a = main(R.string.chat_with_ppl_nearby);
        waitFor("pages", () -> page(a, ChatRequestsFragment.class) != null);
        RecyclerView requests = page(a, ChatRequestsFragment.class);
        waitFor("request", () -> requests.getChildCount() == 1);
        List<Throwable> crashes = new ArrayList<>();
        // Catches exceptions thrown on this thread, so a crash fails the final assertion instead
        // of aborting the test.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> crashes.add(e));
        row(requests, R.id.near_name, "Boris").findViewById(R.id.b_accept).performClick();
        // the server accepts, then forgets the session before the app, answered, starts the chat
        for (int i = 0; i < 3000 && !"allow".equals(inviteStatus(boris)); i++) {
            Thread.sleep(10);
        }
        // Resetting the server here makes the app's follow-up chat start fail.
        server.reset();
        waitFor("error", () -> !crashes.isEmpty() || a.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        // Restores the thread's default handling before asserting.
        Thread.currentThread().setUncaughtExceptionHandler(null);
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void swipedRequestUndoThenDeleteAndTheRowsBelowStillAnswerTheirOwnInvite() {
        String boris = other("+79990002002", "Boris");
        String vera = other("+79990002003", "Vera");
        String dasha = other("+79990002005", "Dasha");
        for (String from : new String[]{boris, vera, dasha}) {
            as(from, "chats-invite/send", "userId", me);
        }
        MainActivity a = main(R.string.chat_with_ppl_nearby);
        waitFor("pages", () -> page(a, ChatRequestsFragment.class) != null);
        RecyclerView requests = page(a, ChatRequestsFragment.class);
        waitFor("requests", () -> requests.getChildCount() == 3);

        swipe(requests, row(requests, R.id.near_name, "Boris"));
        // The swiped request leaves the adapter at once, and undo below puts it back.
        assertEquals(2, requests.getAdapter().getItemCount());
        undo(a);
        assertEquals(3, requests.getAdapter().getItemCount());

        swipe(requests, row(requests, R.id.near_name, "Boris"));
        snackbarTimesOut();
        // Without undo, closing the snackbar deletes Boris's invite on the server.
        waitFor("invite deleted", () -> "gone".equals(inviteStatus(boris)));
        row(requests, R.id.near_name, "Vera").findViewById(R.id.b_accept).performClick();
        waitFor("accepted", () -> "allow".equals(inviteStatus(vera)));
        // Accepting Vera after Boris's row is gone must touch only Vera's invite, so Dasha's stays
        // pending.
        assertEquals("pending", inviteStatus(dasha));
    }
}
