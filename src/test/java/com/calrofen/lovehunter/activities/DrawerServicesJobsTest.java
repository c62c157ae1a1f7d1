/*
 * Tests five drawer sections of MainActivity (let know, voice meetings, the shop, news and meeting
 * places) against the stub server and the app's Firebase database instance. setUp clears the
 * UsersTable and AnnouncementListWW paths, grants location, signs in one user, gives her a photo
 * on the server and empties MainActivity.buyButton, so each test starts with no announcements, no
 * users table and nothing pending to buy. A test then optionally starts AppService to bring the
 * socket online, starts MainActivity, opens a section by its drawer title and drives its dialogs,
 * lists and toasts. Paid features are unlocked by writing a future paid date through Utils; the
 * error paths stop the stub server.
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
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calrofen.lovehunter.AppService;
import com.calrofen.lovehunter.FirebaseUtil;
import com.calrofen.lovehunter.MeetingDeserialize;
import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.TestSupport;
import com.calrofen.lovehunter.UserModel;
import com.calrofen.lovehunter.fragments.authFragments.VoiceAcquaintanceFragment;
import com.calrofen.lovehunter.fragments.mainFragments.BuyShotsFragment;
import com.calrofen.lovehunter.fragments.mainFragments.MapPlacesFragment;
import com.calrofen.lovehunter.models.AnnouncementMessage;
import com.calrofen.lovehunter.network.retrofit.model.responses.MeetingsResponse;
import com.calrofen.lovehunter.otherLibraries.Utils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Type;
import java.time.Duration;
import java.util.List;

import rx.Subscription;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Let know, voice meetings, the shop, news and meeting places, each opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class DrawerServicesJobsTest {

    /**
     * The signed-in user's phone; the let-know row must show it and tapping the row must dial it.
     */
    private static final String PHONE = "+79990000001";
    /**
     * Product id used both in the direct purchase callback and in the store result's purchase
     * JSON.
     */
    private static final String ANNOUNCEMENT_ID = "com.calrofen.lovehunter.announcement";

    private StubServer server;
    private Application app;
    private String myId;
    /**
     * Set by startMain; open, shown, text and the dialog helpers all read it, so startMain must
     * come first.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        server = TestSupport.freshServer();
        app = RuntimeEnvironment.getApplication();
        // Clears both database paths that the let-know board and purchase tests read.
        FirebaseDatabase.getInstance().getReference("UsersTable").setValue(null);
        FirebaseDatabase.getInstance().getReference("AnnouncementListWW").setValue(null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        myId = TestSupport.signedInUser(server, PHONE, "Anna", 1, "1995-05-05T00:00:00.000Z").get("_id").getAsString();
        server.upload(myId, "user/photo", new byte[]{1, 2, 3});
        // Static field, so it is reset here rather than left from an earlier test.
        MainActivity.buyButton = "";
    }

    private void startMain() {
        // After setup() runs create, start and resume, settle gives queued main-thread work 100 ms
        // of clock.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    // ---- 6. Let know ----

    @Test
    @Config(qualifiers = "uk")
    public void letKnowPublishesToTheLiveBoardAndTapDialsTheNumber() {
        // A paid date one day ahead (86 400 000 ms) lets publishing go through instead of the shop
        // offer seen in letKnowPublishRulesUnpaidOffersTheShopAndMissingFieldsAreRefused.
        Utils.saveAnnouncementDate(app, System.currentTimeMillis() + 86400000L);
        startMain();
        open(R.string.let_know);
        // Items are chosen by list index; the row assertion below expects target index 2 to show
        // as "пойти в кино".
        pick(R.id.selector_target, 2);
        pick(R.id.selector_messenger, 1);
        type(R.id.selector_city, "Казань");
        type(R.id.selector_height, "170");
        type(R.id.selector_weight, "55");
        main.findViewById(R.id.button_send_announcement).performClick();
        // Waits on the latest toast rather than the database, as the toast is the screen's own
        // sign of success.
        TestSupport.waitFor("published", () -> main.getString(R.string.ad_published).equals(ShadowToast.getTextOfLatestToast()));
        RecyclerView board = (RecyclerView) main.findViewById(R.id.recycler_view);
        TestSupport.waitFor("board row", () -> boardText(board, 0).contains("Казань"));
        String row = boardText(board, 0);
        assertTrue(row, row.contains("пойти в кино") && row.contains("170") && row.contains("55") && row.contains(PHONE));

        // Tapping a row with a phone must start an ACTION_DIAL intent for that exact number.
        board.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + PHONE, dial.getDataString());
    }

    @Test
    @Config(qualifiers = "w400dp-h1600dp")
    public void letKnowBoardKeepsFiveSlotsAsNewItemsArriveAndShowsTextWithoutAPhone() {
        startMain();
        open(R.string.let_know);
        RecyclerView board = (RecyclerView) main.findViewById(R.id.recycler_view);
        for (int i = 1; i <= 6; i++) {
            String message = "Объявление номер " + i + " без телефона";
            // Each announcement has a null phone, and each must reach the top of the board before
            // the next is sent.
            FirebaseUtil.sendAnnouncement(new AnnouncementMessage(message, null, 1, 18, 45, message), 1, 1);
            int newest = i;
            TestSupport.waitFor("item " + i, () -> boardText(board, 0).contains("номер " + newest));
        }
        // After six items, positions 0 to 3 show items 6 down to 3 and position 4 stays on the
        // board but invisible.
        assertEquals("Объявление номер 6 без телефона", boardText(board, 0));
        assertEquals("Объявление номер 3 без телефона", boardText(board, 3));
        assertEquals(View.INVISIBLE, board.findViewHolderForAdapterPosition(4).itemView.getVisibility());
    }

    @Test
    public void letKnowBoardListenerGoesWithItsSubscription() {
        // The database's private registrations list is read by reflection; it must grow by one on
        // subscribe and shrink back on unsubscribe, so the listener lives only as long as its
        // subscription.
        List<?> listeners = ReflectionHelpers.getField(FirebaseDatabase.getInstance(), "registrations");
        int before = listeners.size();
        Subscription board = FirebaseUtil.getAnnouncementThread(1, 1).subscribe(messages -> { });
        assertEquals(before + 1, listeners.size());
        board.unsubscribe();
        assertEquals(before, listeners.size());
    }

    @Test
    public void letKnowPublishRulesUnpaidOffersTheShopAndMissingFieldsAreRefused() {
        startMain();
        open(R.string.let_know);
        // Only the city is filled and no paid date exists, so the send click must meet the shop
        // offer, whose positive button opens BuyShotsFragment.
        type(R.id.selector_city, "Казань");
        main.findViewById(R.id.button_send_announcement).performClick();
        AlertDialog offer = waitForDialog(R.string.buy_in_store_announcement);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(shown() instanceof BuyShotsFragment);

        // Once paid, the same incomplete form is refused with the enter_empty_data toast and
        // nothing is written under AnnouncementListWW.
        Utils.saveAnnouncementDate(app, System.currentTimeMillis() + 86400000L);
        open(R.string.let_know);
        type(R.id.selector_city, "Казань");
        main.findViewById(R.id.button_send_announcement).performClick();
        TestSupport.waitFor("refusal", () -> main.getString(R.string.enter_empty_data).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(read("AnnouncementListWW").getChildren().iterator().hasNext());
    }

    // ---- 7. Voice meetings ----

    @Test
    public void voiceMeetingsListFromTheSocketAndJoinOpensTheMeetingScreen() {
        // Olga creates a voice meeting through a socket event before the app's service starts, so
        // the list must come from the server when the section opens.
        String olga = server.registerUser("+79990000002", "Olga", 1, "1990-01-01").get("_id").getAsString();
        server.socketEvent(olga, "chats-voice:create", null);
        startService();
        startMain();
        open(R.string.voice_meetings);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.list);
        TestSupport.waitFor("meeting listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        settle();
        TextView row = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.user_name);
        assertTrue(row.getText().toString(), row.getText().toString().startsWith("Olga, "));

        // Record-audio permission is granted only now, just before joining.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item).performClick();
        TestSupport.waitFor("meeting screen", () -> shown() instanceof VoiceAcquaintanceFragment && shown().getView() != null);
        assertEquals(main.getString(R.string.voice_meeting_joined), text(R.id.voice_status));
        assertTrue(text(R.id.voice_name).startsWith("Olga, "));
        // hasEvent checks the server's recorded events for the signed-in user.
        assertTrue(hasEvent(myId, "chats-voice:connect:success"));
    }

    @Test
    public void voiceMeetingCreateChecksThePurchaseThenOpensOwnMeetingAndLeavingEndsIt() {
        // No paid video date yet, so creating must be met by the buy_in_store dialog and must send
        // no create to the server.
        startService();
        startMain();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open(R.string.voice_meetings);
        main.findViewById(R.id.create_button).performClick();
        waitForDialog(R.string.buy_in_store).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(shown() instanceof BuyShotsFragment);
        assertFalse(hasEvent(myId, "chats-voice:create:success"));

        // A video paid date one day ahead unlocks creating the user's own meeting.
        Utils.saveVideoDate(app, System.currentTimeMillis() + 86400000L);
        open(R.string.voice_meetings);
        main.findViewById(R.id.create_button).performClick();
        TestSupport.waitFor("own meeting", () -> shown() instanceof VoiceAcquaintanceFragment && shown().getView() != null);
        assertEquals(main.getString(R.string.voice_meeting_waiting), text(R.id.voice_status));
        main.findViewById(R.id.voice_leave).performClick();
        // Leaving the own meeting must make the server record its deletion.
        TestSupport.waitFor("meeting ended", () -> hasEvent(myId, "chats-voice:delete:success"));
    }

    @Test
    public void voiceMeetingsListThatComesAfterLeavingShowsNothing() {
        startService();
        startMain();
        // The section is left for news right away, so the list answer arrives after leaving.
        open(R.string.voice_meetings);
        open(R.string.news_string);
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        TestSupport.waitFor("list answered", () -> hasEvent(myId, "chats-voice:list:success"));
        // Two more seconds of real time, with the looper idled on each check, let any late socket
        // delivery run.
        long end = System.currentTimeMillis() + 2000;
        TestSupport.waitFor("socket delivery", () -> System.currentTimeMillis() > end);
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        // Only a dialog newer than the one captured before the wait counts; it must not be the
        // video_dialog_message one.
        TextView message = shown == null || shown == before ? null : (TextView) shown.findViewById(android.R.id.message);
        assertTrue(message == null || !main.getString(R.string.video_dialog_message).equals(message.getText().toString()));
    }

    // ---- 8. Buy shots ----

    @Test
    public void buyShotsTilesAskTheStoreAndStayUnpaid() {
        startMain();
        // Drains services started by MainActivity itself; the empty loop body just discards them.
        while (shadowOf(app).getNextStartedService() != null) {
            // only the shop's own billing connection counts below
        }
        open(R.string.buy_shots);
        settle();
        // Opening the shop must bind the in-app billing service.
        assertEquals("com.android.vending.billing.InAppBillingService.BIND", shadowOf(app).getNextStartedService().getAction());
        for (int id : new int[]{R.id.buy_near_chat, R.id.buy_announcements, R.id.buy_voice_meetings, R.id.buy_all}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        main.findViewById(R.id.buy_announcements).performClick();
        // 0 means any shown AlertDialog is accepted.
        AlertDialog confirm = waitForDialog(0);
        assertTrue(messageOf(confirm).startsWith(main.getString(R.string.buy)));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // No purchase completes here, so nothing is pending to buy and the announcement date stays
        // 0.
        assertEquals("", MainActivity.buyButton);
        assertEquals(0, Utils.getAnnouncementDate(app));
    }

    @Test
    public void purchaseCompletionGrantsOnlyThisUserAndUnlocksTheTile() {
        String other = server.registerUser("+79990000002", "Olga", 1, "1990-01-01").get("_id").getAsString();
        // Both users get a UsersTable record so the grant can be checked to touch only the
        // signed-in user.
        usersTableRecord(myId);
        usersTableRecord(other);
        startMain();
        open(R.string.buy_shots);
        long before = System.currentTimeMillis();
        ((BuyShotsFragment) shown()).onProductPurchased(ANNOUNCEMENT_ID, null);
        settle();
        assertEquals(main.getString(R.string.purchase_success), messageOf((AlertDialog) ShadowDialog.getLatestDialog()));
        long paidUntil = Utils.getAnnouncementDate(app);
        // 2 628 002 880 ms is about 30.42 days; the paid date must be at least that far past the
        // moment before the purchase.
        assertTrue(paidUntil >= before + 2628002880L);
        // The same date must be stored under the user's announ field, while the other user's stays
        // absent, read as 0.
        assertEquals(paidUntil, announ(myId));
        assertEquals(0L, announ(other));

        // A paid tile answers with the buy_myself_already toast instead of a new purchase.
        main.findViewById(R.id.buy_announcements).performClick();
        assertEquals(main.getString(R.string.buy_myself_already), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storeResultReachesTheShopAndAnUnverifiedPurchaseStaysUnpaid() {
        startMain();
        open(R.string.buy_shots);
        // Set as a tile click would before the store opens.
        MainActivity.buyButton = "announcements";
        Intent result = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + ANNOUNCEMENT_ID + "\",\"purchaseToken\":\"t\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "not-signed");
        main.onActivityResult(32459, Activity.RESULT_OK, result);
        // the shop's billing handler hears the library refuse the signature (error 102)
        assertTrue(ShadowLog.getLogsForTag("onBillingError").get(0).msg.startsWith("errorCode 102,"));
        // The unverified purchase leaves the pending tile name in place and grants no paid date.
        assertEquals("announcements", MainActivity.buyButton);
        assertEquals(0, Utils.getAnnouncementDate(app));
    }

    // ---- 9. News ----

    @Test
    public void newsShowsOnlyVisibleItemsWithTheSlugWithoutItsScheme() {
        startMain();
        open(R.string.news_string);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        // The screen is expected to show two items, and each link without its URL scheme.
        TestSupport.waitFor("news", () -> list.getAdapter().getItemCount() == 2);
        settle();
        // The status text is hidden once items are shown.
        assertEquals(View.GONE, main.findViewById(R.id.message_text).getVisibility());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Новый сезон охоты", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("hunter.example/news/season", ((TextView) first.findViewById(R.id.link)).getText().toString());
        assertEquals("hunter.example/news/voice",
                ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.link)).getText().toString());
    }

    @Test
    public void newsTellsWaitThenEmptyOrError() {
        startMain();
        JsonArray hidden = new JsonArray();
        // Only the server's third news item is kept; the screen then shows no_news, so that item
        // alone is not displayed.
        hidden.add(server.call(myId, "GET", "news", null).getAsJsonArray().get(2));
        server.setData("news", hidden);
        open(R.string.news_string);
        // The wait text shows synchronously right after opening, before any answer.
        assertEquals(main.getString(R.string.wait), text(R.id.message_text));
        TestSupport.waitFor("no news", () -> main.getString(R.string.no_news).equals(text(R.id.message_text)));

        // With the server stopped, leaving for another section and coming back makes the news
        // screen ask again and get the error text.
        StubServer.stop();
        open(R.string.description);
        open(R.string.news_string);
        TestSupport.waitFor("error", () -> main.getString(R.string.error).equals(text(R.id.message_text)));
    }

    // ---- 10. Meeting places ----

    @Test
    public void placesListWithDistancesAndARowOpensThePlaceOnTheMap() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7575);
        here.setLongitude(37.6132);
        here.setTime(System.currentTimeMillis());
        // The simulated GPS fix is the point from which place distances are measured.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
        startMain();
        open(R.string.place_for_hunting);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.places_main_recycler);
        TestSupport.waitFor("places", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        settle();
        // Rows are in the server's order: the first at 0 m, the second at 2 km and the third with
        // no distance text.
        assertEquals("0 м", placeText(list, 0, R.id.item_places_distance));
        assertEquals("2 км", placeText(list, 1, R.id.item_places_distance));
        assertEquals("", placeText(list, 2, R.id.item_places_distance));

        list.scrollToPosition(1);
        settle();
        ((ViewGroup) list.findViewHolderForAdapterPosition(1).itemView).getChildAt(0).performClick();
        settle();
        Fragment map = shown();
        assertTrue(map instanceof MapPlacesFragment);
        assertEquals(55.7312, map.getArguments().getDouble("latitude"), 1e-9);
        assertEquals(37.6033, map.getArguments().getDouble("longitude"), 1e-9);
        assertEquals("Парк Горького, главный вход", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void meetingPlacesReadThroughTheMeetingListDeserializerKeepPlainTexts() {
        // Registers the deserializer for the whole list type and feeds it the server's raw
        // meetings JSON.
        Type listType = new TypeToken<List<MeetingsResponse>>() {}.getType();
        List<MeetingsResponse> places = new GsonBuilder().registerTypeAdapter(listType, new MeetingDeserialize()).create()
                .fromJson(server.call(myId, "GET", "meetings", null), listType);
        assertEquals("Кафе «Встреча»", places.get(0).getName());
        assertEquals("+7 495 000-00-01", places.get(0).getPhone());
        assertEquals("http://cafe-vstrecha.example/", places.get(0).getWebsite());
    }

    @Test
    public void placesRefreshWithoutNetworkStopsTheSpinnerAndTellsTheError() {
        startMain();
        open(R.string.place_for_hunting);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.places_main_recycler);
        TestSupport.waitFor("places", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // The server stops after the first load; onRefresh is called directly, as a swipe would,
        // and must end with the error toast and the spinner off.
        StubServer.stop();
        ((SwipeRefreshLayout.OnRefreshListener) shown()).onRefresh();
        TestSupport.waitFor("error", () -> main.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.places_refresh_layout)).isRefreshing());
    }

    // ---- helpers ----

    private void startService() {
        // The controller is not kept, so this service is never destroyed by the test.
        Robolectric.buildService(AppService.class).create();
        TestSupport.waitFor("socket bound", () -> server.online(myId));
    }

    private void settle() {
        // Five 20 ms steps move the paused main clock 100 ms in all, running posted work on the
        // way.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private void open(int title) {
        ViewGroup sections = (ViewGroup) main.findViewById(R.id.drawer_sections);
        for (int i = 0; i < sections.getChildCount(); i++) {
            View row = sections.getChildAt(i);
            if (((TextView) row.findViewById(R.id.drawer_section_title)).getText().toString().equals(main.getString(title))) {
                row.performClick();
                // Running pending fragment transactions at once lets shown() see the new fragment
                // without idling the looper.
                main.getSupportFragmentManager().executePendingTransactions();
                return;
            }
        }
        // A missing title fails the test instead of silently doing nothing.
        throw new AssertionError("no section " + main.getString(title));
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private AlertDialog waitForDialog(int message) {
        // Polls until the latest dialog is a showing AlertDialog and, when message is non-zero,
        // its text equals that string.
        TestSupport.waitFor("dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && (message == 0 || main.getString(message).equals(messageOf((AlertDialog) ShadowDialog.getLatestDialog()))));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String messageOf(AlertDialog dialog) {
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        // Empty when the dialog has no message view, as with list dialogs.
        return message == null ? "" : message.getText().toString();
    }

    private void pick(int selector, int item) {
        main.findViewById(selector).performClick();
        AlertDialog dialog = waitForDialog(0);
        // Clicks the list item at that index, with the index also used as the id and no view.
        dialog.getListView().performItemClick(null, item, item);
        settle();
    }

    private void type(int selector, String value) {
        main.findViewById(selector).performClick();
        AlertDialog dialog = waitForDialog(0);
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Checks the selector now shows the confirmed value.
        assertEquals(value, text(selector));
    }

    private static String boardText(RecyclerView board, int position) {
        RecyclerView.ViewHolder holder = board.findViewHolderForAdapterPosition(position);
        // Empty when the row is not laid out, so waits keep polling instead of failing on null.
        return holder == null ? "" : ((TextView) holder.itemView.findViewById(R.id.message)).getText().toString().trim();
    }

    private String placeText(RecyclerView list, int position, int id) {
        // Scrolls first so the row at that position is laid out before its holder is looked up.
        list.scrollToPosition(position);
        settle();
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private void usersTableRecord(String id) {
        UserModel user = new UserModel();
        user.setId(id);
        FirebaseDatabase.getInstance().getReference("UsersTable").child(id).setValue(user);
    }

    private DataSnapshot read(String path) {
        DataSnapshot[] value = new DataSnapshot[1];
        // A single-value read; settle lets its callback run, and null is returned if no snapshot
        // has come by then.
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        settle();
        return value[0];
    }

    private long announ(String id) {
        Long value = read("UsersTable/" + id + "/announ").getValue(Long.class);
        // An absent field reads as 0.
        return value == null ? 0 : value;
    }

    private boolean hasEvent(String userId, String event) {
        // Each recorded event is an array whose first element is the event name.
        for (Object[] e : server.eventsFor(userId)) {
            if (event.equals(e[0])) {
                return true;
            }
        }
        return false;
    }
}
