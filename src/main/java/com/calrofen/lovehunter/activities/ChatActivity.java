/*
 * Keeps messages oldest first in one list shared with ChatAdapter, and uses messageIds so that a
 * server message arriving both in a page and through the socket is shown once. loadPage prepends
 * each fetched page and moves the selection so the view stays put. send shows the user's message
 * locally right after handing it to the socket. getMessageChat may run off the UI thread; it
 * reaches the open screen through the static instance and posts its changes to that screen's UI
 * thread.
 */
package com.calrofen.lovehunter.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.adapters.other.ChatAdapter;
import com.calrofen.lovehunter.helpers.HLConst;
import com.calrofen.lovehunter.helpers.HLSocketManager;
import com.calrofen.lovehunter.models.HLMessage;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;

/**
 * One-to-one chat, with people met in the hunt or, with the CHAT_TYPE_KEY extra, with people
 * nearby. Extras: name, age, _id (the other user) and chatId. The history comes page by page from
 * the server, older pages as the list is scrolled to its top; new messages go out through the
 * socket and arrive through getMessageChat.
 */
public class ChatActivity extends AppCompatActivity {

    private static final String _TAG = "ChatActivity";

    /**
     * True only between onResume and onPause of the current screen; onDestroy clears it only when
     * this screen is still the registered instance.
     */
    public static boolean isActive = false;
    private static ChatActivity instance;

    private final ArrayList<HLMessage> messages = new ArrayList<>();
    /**
     * Ids of messages already shown. A message without an id is never recorded, so it can't be
     * recognised as a duplicate.
     */
    private final Set<String> messageIds = new HashSet<>();
    private ChatAdapter adapter;
    private ListView list;
    private EditText messageEdit;
    private TextView emptyText;
    private String chatId, receiverId, chatType;
    /**
     * The last page fetched. It is zero before the first answer, so the first request asks for
     * page 1.
     */
    private int page = 0;
    /**
     * Loading stops overlapping requests, since onScroll fires repeatedly while the top row is
     * visible. LastPage, once an empty page arrives, stops all further requests.
     */
    private boolean loading, lastPage;
    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Intent intent = getIntent();
        chatId = intent.getStringExtra("chatId");
        receiverId = intent.getStringExtra("_id");
        chatType = intent.getStringExtra(HLConst.CHAT_TYPE_KEY);
        if (chatType == null) {
            // Used when the extra is missing, so the history request and socket sends always carry
            // a type.
            chatType = "CHAT_WITH_PEOPLE_YOU_MET";
        }
        String name = intent.getStringExtra("name");
        // With an age the title reads as the name, a comma, the age and the ages string (for
        // example, name Ann and age 25 give "Ann, 25 " plus that string); without an age it is the
        // name alone.
        String age = intent.getStringExtra("age");
        ((TextView) findViewById(R.id.chat_title)).setText(age == null ? name : name + ", " + age + " " + getString(R.string.ages));

        list = (ListView) findViewById(R.id.chat_list);
        messageEdit = (EditText) findViewById(R.id.message_edit);
        emptyText = (TextView) findViewById(R.id.chat_empty);
        adapter = new ChatAdapter(this, messages);
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Asks for older pages only when the top row is visible and the list is longer
                // than what fits. A history that fits on one screen is never extended by
                // scrolling.
                if (firstVisibleItem == 0 && totalItemCount > 0 && visibleItemCount < totalItemCount) {
                    loadPage();
                }
            }
        });
        findViewById(R.id.chat_send).setOnClickListener(view -> send());
        // Set before the first load, so socket messages arriving while history loads already reach
        // this screen.
        instance = this;
        loadPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on resume because another chat screen may have taken the static slot
        // meanwhile.
        instance = this;
        isActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    protected void onDestroy() {
        // Only the latest request is held, which is enough because loading blocks a second one;
        // unsubscribing keeps its callbacks from touching views after destroy.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // Cleared only if this is still the registered screen, so closing an older chat doesn't
        // detach a newer one.
        if (instance == this) {
            instance = null;
            isActive = false;
        }
        super.onDestroy();
    }

    /**
     * Loads the next older page; page 1 holds the latest messages.
     */
    private void loadPage() {
        // Without a chatId nothing is ever fetched, so the empty text is never shown either.
        if (loading || lastPage || chatId == null) {
            return;
        }
        loading = true;
        // Page advances only on success, so after an error the next scroll asks for the same page
        // again.
        final int next = page + 1;
        subscription = RetrofitApiManager.getLastMessages(chatId, next, chatType)
                .subscribe(response -> {
                    loading = false;
                    page = next;
                    List<HLMessage> older = new ArrayList<>();
                    // Missing data is read as an empty array, which ends paging below.
                    try {
                        // A page comes oldest first.
                        JSONArray data = new JSONArray(response.getData() != null ? response.getData().toString() : "[]");
                        for (int i = 0; i < data.length(); i++) {
                            try {
                                HLMessage message = parseMessage(data.getJSONObject(i));
                                // If every message of a page is already shown, older stays empty
                                // and the page counts as the last one.
                                if (message.getId() == null || messageIds.add(message.getId())) {
                                    older.add(message);
                                }
                            } catch (JSONException e) {
                                Log.e(_TAG, "message skipped: " + e.getMessage());
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (older.isEmpty()) {
                        lastPage = true;
                    }
                    // Inserted at the front, which keeps the whole list oldest first.
                    messages.addAll(0, older);
                    adapter.notifyDataSetChanged();
                    // The first page scrolls to the newest message. Later pages select the first
                    // row that was already there: 20 prepended rows give index 20, so the view
                    // stays on the same message.
                    list.setSelection(next == 1 ? messages.size() - 1 : older.size());
                    // The text is always set, but it is visible only while the list is empty.
                    showEmptyText(R.string.no_messages);
                }, error -> {
                    loading = false;
                    showEmptyText(R.string.error);
                    if (error != null && error.getMessage() != null) {
                        Log.e(_TAG, "getLastMessages: " + error.getMessage());
                    }
                });
    }

    private void showEmptyText(int textId) {
        emptyText.setText(textId);
        emptyText.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void send() {
        String text = messageEdit.getText().toString().trim();
        // Whitespace-only input, or a chat with no receiver, sends nothing.
        if (text.isEmpty() || receiverId == null) {
            return;
        }
        // The callback only logs; the message is shown below without waiting for any reply.
        HLSocketManager.sendMessage(text, receiverId, chatType, args -> Log.w(_TAG, "message sent"));
        HLMessage message = new HLMessage();
        message.setText(text);
        message.setChatId(chatId);
        message.setSenderId(RetrofitApiManager.getUserId());
        message.setDate(HLConst.formatForServer.format(new Date()));
        message.setIsMyMessage(true);
        messageEdit.setText("");
        // The list can no longer be empty once this message is added.
        emptyText.setVisibility(View.GONE);
        adapter.addMessage(message);
        list.setSelection(messages.size() - 1);
    }

    /**
     * A message as the server sends it: {_id, chatId, body, createdAt, sender}, where sender is the
     * sender's id or, in pushed messages, the sender's profile.
     */
    private static HLMessage parseMessage(JSONObject json) throws JSONException {
        HLMessage message = new HLMessage();
        // An object in sender marks a pushed message with the sender's profile; otherwise sender
        // is read as a plain id.
        if (json.optJSONObject("sender") != null) {
            message.initWithJSONDataFromNotification(json);
        } else {
            message.initWithJSONDataFromNotificationForChats(json);
        }
        // Without a stored user id every message counts as the other user's.
        message.setIsMyMessage(RetrofitApiManager.getUserId() != null
                && RetrofitApiManager.getUserId().equals(message.getSenderId()));
        return message;
    }

    /**
     * Socket chat:message and chat:messageNear: args[0] is the message. Only the other user's
     * messages of this chat are added; the user's own are shown when sent.
     */
    public static void getMessageChat(Object... args) {
        // Read once into a local, so a later reset of the static slot can't change which screen
        // this call works on.
        final ChatActivity chat = instance;
        if (chat == null || args == null || args.length == 0 || args[0] == null) {
            return;
        }
        try {
            // Accepts a JSONObject or any value whose string form parses as a JSON object;
            // anything else ends in the catch below.
            JSONObject json = args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject(String.valueOf(args[0]));
            HLMessage message = parseMessage(json);
            // When the message has no chatId, it belongs here only if its sender is this chat's
            // other user.
            boolean sameChat = message.getChatId() != null ? message.getChatId().equals(chat.chatId)
                    : chat.receiverId != null && chat.receiverId.equals(message.getSenderId());
            if (!sameChat || message.isMyMessage()) {
                return;
            }
            chat.runOnUiThread(() -> {
                // Checked against the same id set as loaded pages, so a message already fetched by
                // loadPage isn't added twice.
                if (message.getId() == null || chat.messageIds.add(message.getId())) {
                    chat.emptyText.setVisibility(View.GONE);
                    chat.adapter.addMessage(message);
                    chat.list.setSelection(chat.messages.size() - 1);
                }
            });
        } catch (JSONException e) {
            Log.e(_TAG, "getMessageChat: " + e.getMessage());
        }
    }
}
