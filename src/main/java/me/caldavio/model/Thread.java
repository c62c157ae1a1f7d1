/*
 * Keeps one chat thread as a single shared instance: its id, its message list, markers for the
 * user's newest sent and newest read message, and a live WebSocket. `initThread` fetches the
 * thread id over HTTP. `loadHistory` then merges the server's messages into the list, and
 * `connectWebSocket` opens a socket whose handlers add incoming messages and apply delivery and
 * read acks. Both of those put the id in their path, so the id must be set first. `messages`
 * starts null and is set only by `loadFromPhone`, `deleteFromPhone` or `setMessages`, so one of
 * these must run before anything walks the list. The state is saved to SharedPreferences as JSON,
 * with the two markers stored as list indexes.
 */
package me.caldavio.model;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.calrofen.lovehunter.BuildConfig;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.NotYetConnectedException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import me.caldavio.fragments.CaldavioMessagesFragment;
import me.caldavio.model.utils.CallbackNetwork;
import me.caldavio.model.utils.CallbackCaldavio;
import me.caldavio.model.utils.MessageComparator;
import me.caldavio.network.NetworkRequest;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_10;
import org.java_websocket.handshake.ServerHandshake;

public class Thread {
    /**
     * Created eagerly and the constructor is private, so every caller shares this one thread.
     */
    private static Thread ourInstance = new Thread();
    /**
     * Tech-info messages are kept out by every add path here (history merge, socket receive, send,
     * restore); `setMessages` does no filtering.
     */
    private ArrayList<Message> messages;
    private int id;
    /**
     * Newest message sent by this user; it is persisted as its index in `messages`.
     */
    private Message lastSended;
    /**
     * Newest own message the other side has read (status 2); it is persisted the same way as
     * `lastSended`.
     */
    private Message lastSeen;
    private WebSocketClient mWebSocketClient;
    /**
     * Screen refreshed by `showMsg`; null means no screen to refresh.
     */
    private CaldavioMessagesFragment tmf;
    /**
     * Sent once as a hidden message on the next socket open, then cleared.
     */
    private String techInfo = "";
    /**
     * Set before a close this code asks for, so that `onClose` does not reconnect.
     */
    private boolean isSocketClosingByCommand;
    private boolean isSocketOpen;
    /**
     * Tells listeners about changes of `isSocketOpen` through `setSocketOpen`.
     */
    private PropertyChangeSupport changes = new PropertyChangeSupport(this);

    private Thread() {
    }

    public void loadHistory(final CallbackCaldavio callback) {

        CallbackNetwork onSuccess = new CallbackNetwork() {
            @Override
            public void run() {
                String response = new String(this.getResponseBody(), Charset.forName("UTF-8"));
                JsonElement je = new JsonParser().parse(response);
                JsonArray jArray = je.getAsJsonArray();
                // Each element gets its own Message, because an added object stays in the list and
                // reusing it would change the entry already stored.
                Message msg = new Message();
                for (JsonElement element : jArray) {
                    msg.parseJSON(element);
                    addMsgIfNotExist(msg);
                    msg = new Message();
                }
                // After sorting, the scan below keeps the last match in list order, so both
                // markers land on the latest own messages.
                Collections.sort(messages, new MessageComparator());

                // Example: own messages A (status 2) then B (status 1) give `lastSended` = B and
                // `lastSeen` = A.
                for (Message msgI : messages) {
                    if (msgI.getSender_id().equals(User.getInstance().getId())) {
                        lastSended = msgI;
                        if (msgI.getStatus() == 2) {
                            lastSeen = msgI;
                        }
                    }
                }

                // The caller is told of success before the screen refresh is posted; a refresh
                // error is swallowed.
                callback.setSuccess(true);
                callback.run();
                try {
                    showMsg();
                } catch (Exception ignored) {
                }

            }
        };

        CallbackNetwork onFailure = new CallbackNetwork() {
            @Override
            public void run() {
                callback.setSuccess(false);
                callback.run();
            }
        };
        Map<String, String> headers = new HashMap<>();
        headers.put("user-id", User.getInstance().getId());
        // With id 42 the path is "caldavio-server/chat/42/messages/".
        new NetworkRequest().httpSent("caldavio-server/chat/" + Integer.toString(id) + "/messages/", "get", headers, null, onSuccess, onFailure);
    }

    /**
     * Asks the server for this user's thread with the current partner; the whole response body is
     * read as the numeric thread id.
     */
    public void initThread(final CallbackCaldavio callback) {
        CallbackNetwork onSuccess = new CallbackNetwork() {
            @Override
            public void run() {
                String response = new String(this.getResponseBody(), Charset.forName("UTF-8"));
                // A non-numeric body throws here, before the callback runs.
                id = Integer.parseInt(response);
                callback.setSuccess(true);
                callback.run();
            }
        };

        CallbackNetwork onFailure = new CallbackNetwork() {
            @Override
            public void run() {
                callback.setSuccess(false);
                callback.run();
            }
        };
        Map<String, String> headers = new HashMap<>();
        headers.put("user-id", User.getInstance().getId());
        headers.put("company-id", Integer.toString(Partner.getInstance().getId()));
        new NetworkRequest().httpSent("caldavio-server/chat/thread", "get", headers, null, onSuccess, onFailure);
    }

    public void connectWebSocket() {
        URI uri;
        try {
            // The socket URL is the build's base URL, then the user id, then the thread id, each
            // followed by a slash.
            uri = new URI(BuildConfig.CALDAVIO_WS_URL + User.getInstance().getId() + "/" + Integer.toString(id) + "/");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        // The old client's close is marked as intended. Its late `onClose` also returns early,
        // because by then the field points to the new client.
        if (mWebSocketClient != null) {
            isSocketClosingByCommand = true;
            mWebSocketClient.close();
        }

        Map<String, String> headers = NetworkRequest.getBaseHeaders();
        // The base request headers go with the handshake.
        mWebSocketClient = new WebSocketClient(uri, new Draft_10(), headers, 0) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                // Pending tech info goes out first. `sendMessage` keeps it out of the list because
                // of its prefix, and clearing it here sends it only once.
                if (!techInfo.equals("")) {
                    Message m = new Message();
                    m.setText("[INFO]:CaldavioTechInfo#f78a4ea :" + techInfo);
                    m.setSender("Me");
                    m.setSender_id(User.getInstance().getId());
                    m.setTmpid(UUID.randomUUID().toString());
                    sendMessage(m);
                    techInfo = "";
                }
                // A new socket has no close pending: a flag left by closing an already closed
                // client would make its first drop look intended, and it would not reconnect.
                isSocketClosingByCommand = false;
                setSocketOpen(true);
            }

            @Override
            public void onMessage(String s) {
                JsonElement je = new JsonParser().parse(s);
                if (!je.getAsJsonObject().has("status")) {
                    receiveMessage(je);
                } else {
                    if (je.getAsJsonObject().get("status").getAsInt() == 1) {
                        messageWasDelivered(je);
                    } else if (je.getAsJsonObject().get("status").getAsInt() == 2) {
                        messageWasRead(je);
                    }
                }
                try {
                    showMsg();
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }

            // Marks the message with this uuid as read and moves the read marker to it.
            private void messageWasRead(JsonElement je) {
                String uuid = je.getAsJsonObject().get("uuid").getAsString();
                Message m = getMessage(uuid);
                m.setStatus(2);
                lastSeen = m;
            }

            // Swaps the temporary id of a sent message for the server uuid. The tmpid is cleared,
            // so later lookups match the uuid only.
            private void messageWasDelivered(JsonElement je) {
                String tmpid = je.getAsJsonObject().get("tid").getAsString();
                String uuid = je.getAsJsonObject().get("uuid").getAsString();
                Message m = getMessage(tmpid);
                m.setTmpid("");
                m.setUuid(uuid);
                m.setStatus(1);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The fraction after the first dot is dropped and the rest is read as UTC; for
                // example, a value ending in ":30.250" is parsed up to ":30".
                String[] input = je.getAsJsonObject().get("timestamp").getAsString().split("\\.", -1);
                try {
                    m.setTimestamp(sdf.parse(input[0]));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                lastSended = m;
            }

            // The user's own messages coming back are skipped, since `sendMessage` already listed
            // them. Other messages are marked read, listed unless they are tech info, and
            // acknowledged to the server.
            private void receiveMessage(JsonElement je) {
                Message m = new Message();
                m.parseJSON(je);
                if (!m.getSender_id().equals(User.getInstance().getId())) {
                    m.setStatus(2);
                    if (!m.getText().contains("[INFO]:CaldavioTechInfo#f78a4ea :")) {
                        messages.add(m);
                        notifyServerAboutMsgRead(m);
                    }
                }
            }

            @Override
            public void onClose(int i, String s, boolean b) {
                // A replaced client can report its close late, after the chat closed: it says
                // nothing about the current socket.
                if (this != mWebSocketClient) {
                    return;
                }
                // An unexpected drop reconnects at once; an intended close just clears its flag.
                if (!isSocketClosingByCommand) {
                    connectWebSocket();
                    setSocketOpen(false);
                } else {
                    isSocketClosingByCommand = false;
                    setSocketOpen(false);
                }
            }

            @Override
            public void onError(Exception e) {
                System.out.println(e.toString());
            }
        };
        mWebSocketClient.connect();
    }

    public static Thread getInstance() {
        return ourInstance;
    }

    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        changes.addPropertyChangeListener(pcl);
    }

    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        changes.removePropertyChangeListener(pcl);
    }

    /**
     * `indexOf` writes -1 when a marker is null or not in the list; `loadFromPhone` reads -1 back
     * as null.
     */
    public String toJSONString() {
        JsonObject jo = new JsonObject();
        JsonArray ja = new JsonArray();
        ja.addAll(messagesJSONArray());
        jo.add("messages", ja);
        jo.addProperty("id", id);
        try {
            jo.addProperty("lastSended", messages.indexOf(lastSended));
            jo.addProperty("lastSeen", messages.indexOf(lastSeen));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new GsonBuilder().create().toJson(jo);
    }

    public void saveToPhone(SharedPreferences sharedPref) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("Thread", this.toJSONString());
        editor.apply();
    }

    /**
     * A missing or malformed stored value ends in the catch, which resets the id and the list and
     * leaves both markers unchanged.
     */
    public void loadFromPhone(SharedPreferences sharedPref) {
        String json = sharedPref.getString("Thread", "");
        try {
            JsonElement json2 = new JsonParser().parse(json);
            id = json2.getAsJsonObject().get("id").getAsInt();
            messages = parseMessagesJSON(json2.getAsJsonObject().get("messages").getAsJsonArray());
            if (json2.getAsJsonObject().has("lastSeen")) {
                int msgIndex = json2.getAsJsonObject().get("lastSeen").getAsInt();
                // The stored index is used directly on the restored list.
                if (msgIndex != -1)
                    lastSeen = messages.get(msgIndex);
                else
                    lastSeen = null;
            }
            if (json2.getAsJsonObject().has("lastSended")) {
                int msgIndex2 = json2.getAsJsonObject().get("lastSended").getAsInt();
                if (msgIndex2 != -1)
                    lastSended = messages.get(msgIndex2);
                else
                    lastSended = null;
            }
        } catch (Exception e) {
            id = 0;
            messages = new ArrayList<>();
        }
    }

    /**
     * Resets all thread state and saves the empty state. Nulling the client field makes the old
     * client's `onClose` return early, so closing it here does not trigger a reconnect.
     */
    public void deleteFromPhone(SharedPreferences sharedPref) {
        messages = new ArrayList<>();
        id = 0;
        lastSended = null;
        lastSeen = null;
        if (mWebSocketClient != null)
            mWebSocketClient.close();
        mWebSocketClient = null;
        tmf = null;
        isSocketClosingByCommand = false;
        isSocketOpen = false;
        techInfo = "";
        this.saveToPhone(sharedPref);
    }

    private JsonArray messagesJSONArray() {
        JsonArray jArray = new JsonArray();
        for (Message msg : messages) {
            jArray.add(msg.toJSONObject());
        }
        return jArray;
    }

    private ArrayList<Message> parseMessagesJSON(JsonArray json) {
        ArrayList<Message> msgs = new ArrayList<>();
        for (JsonElement msg : json) {
            Message tmp = new Message();
            tmp.parseJSON(msg);
            if (!tmp.getText().contains("[INFO]:CaldavioTechInfo#f78a4ea :"))
                msgs.add(tmp);
        }
        return msgs;
    }

    /**
     * Finds the message whose uuid or tmpid equals the code. When none matches, it returns a new
     * Message that is not in the list, so changes the caller makes to it do not reach `messages`.
     */
    private Message getMessage(String code) {
        for (Message msg : messages) {
            if (msg.getUuid().equals(code) || msg.getTmpid().equals(code)) {
                return msg;
            }
        }
        return new Message();
    }

    public void sendMessage(Message msg) {
        try {
            // Listed before it is sent: a quick server's delivery ack looks it up by its tmpid.
            if (!msg.getText().contains("[INFO]:CaldavioTechInfo#f78a4ea :"))
                messages.add(msg);
            // If the socket is not connected yet, the catch takes the message back out of the
            // list.
            mWebSocketClient.send(msg.msgToSend());
            showMsg();
        } catch (NotYetConnectedException ex) {
            messages.remove(msg);
        }
    }

    /**
     * Two messages match on equal uuids, or on equal tmpids when neither tmpid is empty; a null on
     * either side skips that comparison. Example: both tmpids "" makes `tmpid` true and
     * `emptyTmpid` true, so there is no match.
     */
    private boolean containsMsg(Message msg) {
        for (Message msgI : messages) {
            boolean uuid = false;
            boolean tmpid = false;
            boolean emptyTmpid = true;
            if (msgI.getUuid() != null && msg.getUuid() != null) {
                uuid = msgI.getUuid().equals(msg.getUuid());
            }
            if (msgI.getTmpid() != null && msg.getTmpid() != null) {
                tmpid = msgI.getTmpid().equals(msg.getTmpid());
                emptyTmpid = msgI.getTmpid().equals("") || msg.getTmpid().equals("");
            }
            if (uuid ||
                    (tmpid && !emptyTmpid))
                return true;
        }
        return false;
    }

    /**
     * New non-tech-info messages are appended and, when they come from someone else, acknowledged
     * as read.
     */
    private void addMsgIfNotExist(Message msg) {
        if (!containsMsg(msg) && !msg.getText().contains("[INFO]:CaldavioTechInfo#f78a4ea :")) {
            messages.add(msg);
            notifyServerAboutMsgRead(msg);
        }
    }

    /**
     * Only messages from others get a read receipt. A send failure, such as having no client yet,
     * is ignored.
     */
    private void notifyServerAboutMsgRead(Message msg) {
        if (!msg.getSender_id().equals(User.getInstance().getId())) {
            try {
                mWebSocketClient.send(msg.generateReceivedStatus());
                showMsg();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Posts to the main looper, so the screen is touched only on the UI thread, whichever thread
     * calls this.
     */
    private void showMsg() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // none after deleteFromPhone, or before the chat screen sets one
                if (tmf != null)
                    tmf.refreshAdapter();
            }
        });
    }

    public ArrayList<Message> getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<Message> messages) {
        this.messages = messages;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Message getLastSended() {
        return lastSended;
    }

    public void setLastSended(Message lastSended) {
        this.lastSended = lastSended;
    }

    public Message getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Message lastSeen) {
        this.lastSeen = lastSeen;
    }

    public WebSocketClient getmWebSocketClient() {
        return mWebSocketClient;
    }

    public void setmWebSocketClient(WebSocketClient mWebSocketClient) {
        this.mWebSocketClient = mWebSocketClient;
    }

    public CaldavioMessagesFragment getTmf() {
        return tmf;
    }

    public void setTmf(CaldavioMessagesFragment tmf) {
        this.tmf = tmf;
    }

    public boolean isSocketClosingByCommand() {
        return isSocketClosingByCommand;
    }

    public String getTechInfo() {
        return techInfo;
    }

    public void setTechInfo(String techInfo) {
        this.techInfo = techInfo;
    }

    public void setSocketClosingByCommand(boolean socketClosingByCommand) {
        isSocketClosingByCommand = socketClosingByCommand;
    }

    public boolean isSocketOpen() {
        return isSocketOpen;
    }

    public void setSocketOpen(boolean socketOpen) {
        // The event fires before the field changes, and PropertyChangeSupport skips it when the
        // old and new values are equal, for example true to true.
        changes.firePropertyChange("isSocketOpen", isSocketOpen, socketOpen);
        isSocketOpen = socketOpen;
    }
}
