/*
 * Keeps one socket.io client socket shared by the whole app in a static field and wraps the hunt,
 * chat and voice-chat events sent over it. setSocket builds the socket from
 * BuildConfig.SOCKET_URL, attaches handlers that pass server events on to a GetExec, AppService,
 * MainActivity, GameActivity, VoiceChatListFragment and UsersLocalData, runs the queued Action0s,
 * then connects. The public emit methods create the socket through
 * setSocket(MainActivity.executor) when it is null and call socketConnect when it is not
 * connected, then emit. On every connect the socket sends init with the user id. disconnect clears
 * the queue and drops the socket, so the next call rebuilds it with fresh handlers.
 */
package com.calrofen.lovehunter.helpers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.calrofen.lovehunter.AppService;
import com.calrofen.lovehunter.BuildConfig;
import com.calrofen.lovehunter.HLApplication;
import com.calrofen.lovehunter.VideoChatListModel;
import com.calrofen.lovehunter.activities.GameActivity;
import com.calrofen.lovehunter.activities.MainActivity;
import com.calrofen.lovehunter.fragments.VoiceChatListFragment;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.preferences.UsersLocalData;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.thread.EventThread;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Action0;

public class HLSocketManager {

    private final static String _TAG = "HLSocketManager";

    private static Socket socket;

    /**
     * Actions that setSocket runs just before connecting. They are not removed after running, so
     * they run again on every rebuild of the socket until disconnect clears the list.
     */
    private static List<Action0> onSocketInitiated = new ArrayList<Action0>();


    private static void initSocket() {
        try {
            socket = IO.socket(BuildConfig.SOCKET_URL);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public static void startSocket() {
        if (socket == null) {
            setSocket(MainActivity.executor);
        }
        if (!socket.connected()) {
            socketConnect();
        }
    }

    /**
     * The exec is used only when this call builds the socket; if a socket already exists, its
     * message handlers keep the exec they were built with.
     */
    public static void startSocket(GetExec exec) {
        if (socket == null) {
            setSocket(exec);
        }
        if (!socket.connected()) {
            socketConnect();
        }
    }

    public static void startSocketFromService() {
        if (socket == null) {
            setSocket(AppService.executor);
        }
        if (!socket.connected()) {
            socketConnect();
        }
    }

    public static void setSocket(final GetExec exec) {
        Log.w("socket", "begin setSocket(exec)");

        // Turning off the old socket stops its handlers from firing alongside the handlers
        // attached to the new socket below.
        if (socket != null) {
            socket.disconnect();
            socket.off();
        }

        initSocket();


        socket
                .on(Socket.EVENT_CONNECT, (args) -> {
                    Log.w("socket", "connect success " + Arrays.toString(args));
                    // This runs on every connect event, reconnects included, so the server is
                    // always told the user id again.
                    socket.emit("init", RetrofitApiManager.getUserId(), (Ack) (arg) -> Log.w("socket", "init success"));
                })
                .on("chat:message", (arg) -> {

                    Log.w("socket", "chat:message success");
                    // Both chat:message and chat:messageNear hand their raw arguments to the exec
                    // given to this setSocket call.
                    exec.getMessage(arg);
                })
                .on("chat:messageNear", (arg) -> {

                    Log.w("socket", "chat:message success");
                    exec.getMessage(arg);
                })
                .on("chat:confirm", (arg) -> Log.w("socket", "chat:confirm success"))
                .on("hunt:spotted", (arg) -> {

                    Log.w("socket", "hunt:spotted success");

                    try {

                        // The prey JSON is stored first; if photo.profile.url is missing,
                        // getJSONObject throws, so the photo URL is not saved and
                        // socketHuntSpotted is not called.
                        UsersLocalData.savePreyJSON(AppService.context, String.valueOf(arg[0]));
                        UsersLocalData.saveJSONPhoto(AppService.context, BuildConfig.API_SERVER_URL + ((JSONObject) arg[0]).getJSONObject("photo").getJSONObject("profile").getString("url"));

                        AppService.socketHuntSpotted(((JSONObject) arg[0]));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                })

                .on("hunt:cancelConfirm", (arg) -> {

                    Log.w("socket", "hunt:cancelConfirm");

                    MainActivity.updateGameScreen();

                })
                .on("hunt:startedMap", (arg) -> {

                    Log.w("socket", "hunt:startedMap success");
                    AppService.socketStartedMap();
                })
                .on("hunt:murdered", (arg) -> {

                    Log.w("socket", "hunt:murdered success");

                    try {
                        JSONObject obj = (JSONObject) arg[0];

                        Log.w("socket", "hunt:murdered " + obj);
                        GameActivity.murdered(obj);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                })

                .on("hunt:started", (arg) -> {

                    Log.w("socket", "hunt:started success");
                    MainActivity.executorHunt();

                })


                .on("hunt:canceled", (args) -> {

                    Log.w("socket", "hunt:canceled");

                    GameActivity.showCanceledDialog();
                    MainActivity.updateGameScreen();

                    try {
                        // AppService answers stop_hunting with hunt:cancel and stops location
                        // updates before the restart timer begins.
                        Intent serviceIntent = new Intent("stop_hunting");
                        HLApplication.appContext.sendBroadcast(serviceIntent);

                        Intent serviceIntent1 = new Intent("sleep_hunt");
                        HLApplication.appContext.sendBroadcast(serviceIntent1);
                        // Cancel at time t leads to startHunt at about t+3s, after the two
                        // broadcasts above; startHunt rebuilds or reconnects the socket if it is
                        // needed.
                        Observable.timer(3, TimeUnit.SECONDS)
                                .subscribe(tick -> {
                                    Log.d(_TAG, "setSocket: restarting hunt");
                                    startHunt();
                                }, Throwable::printStackTrace);

                        HLNotificationManager.hideTargetNotification(HLApplication.appContext);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                })
                .on("hunt:playMap", (arg) -> {
                    UsersLocalData.savePreyLocationState(AppService.context, "yes");
                    AppService.socketPlayMap(((JSONObject) arg[0]));
                })
                .on("log:error", (arg) -> {

                    try {
                        JSONObject jsonObject = (JSONObject) arg[0];
                        Log.e("socket", "log:error " + jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                })
                .on("init:success", (arg) -> Log.w("socket", "init:success"))
                .on("init:socketExists", (arg) -> {
                    Log.e("socket", "init:socketExists");
                    // socketConnect reuses the existing socket and its handlers and only calls
                    // connect again.
                    socketConnect();
                }).on("chats-voice:list:success", args -> {
            Log.w("ddd", "chats-voice:list:success");
            try {
                Gson gson = new Gson();

                List<VideoChatListModel> videoChatListModels = new ArrayList<>();
                // Keeps only entries that have owner data whose gender equals the current
                // profile's getSacrifice value. For example, three entries where one has no owner
                // and one matches give a list of one; an empty array gives an empty list, which is
                // still passed to setListData.
                if (((JSONArray) args[0]).length() != 0) {
                    for (int i = 0; i < ((JSONArray) args[0]).length(); i++) {
                        VideoChatListModel model = gson.fromJson(((JSONArray) args[0]).get(i).toString(), VideoChatListModel.class);
                        if (model.getOwnerData() != null) {
                            if(HLApplication.currentProfile.getSacrifice() == model.getOwnerData().getGender()){
                                videoChatListModels.add(model);
                            }
                        }


                    }
                }
                VoiceChatListFragment.setListData(videoChatListModels, AppService.context);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).on("chats-voice:connect:success", args -> {
            Log.d(_TAG, "chats-voice:connect");

            // This is the reply to connectToVideoChat. The token is paired with the session id and
            // origin that the create handler below saved earlier.
            String videoChatToken = String.valueOf(args[0]);
            UsersLocalData.saveChatTOKEN(AppService.context, videoChatToken);
            VoiceChatListFragment.startVideoChat(videoChatToken, UsersLocalData.getVideoSessionId(AppService.context), UsersLocalData.getOnVideoChatFrom(AppService.context));

        }).on("chats-voice:create:success", args -> {
            Log.d(_TAG, "chats-voice:create");

            // Reply to createChat: the session id and origin "create" are saved, then the connect
            // request is sent, whose reply is handled by chats-voice:connect:success above.
            String sessionId = String.valueOf(args[0]);
            UsersLocalData.saveVideoSessionId(AppService.context, sessionId);
            UsersLocalData.saveOnVideoChatFrom(AppService.context, "create");

            connectToVideoChat(sessionId);

        }).on("chats-voice:delete:success", args -> Log.e(_TAG, "success")).on("chats-voice:delete:error", args -> Log.e(_TAG, "error"));

        // executing all the queued actions waiting for socket to init
        for (Action0 action : onSocketInitiated) {
            action.call();
        }

        // The connect event handled above then sends init.
        socket.connect();
    }

    /**
     * Builds the socket if it is missing; any exception from building or connecting is printed and
     * not thrown on.
     */
    public static void socketConnect() {
        try {
            Log.w("socket", "socketConnect");

            if (socket == null) {
                setSocket(MainActivity.executor);
            }

            socket.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * chatType selects the channel: exactly CHAT_WITH_PEOPLE_NEARBY uses message:sendToNear, anything
     * else message:send; a null value throws NullPointerException.
     */
    public static void sendMessage(String message, String receiverId, String chatType, final SendExec exec) {
        if (socket == null) {
            setSocket(MainActivity.executor);
        }
        if (!socket.connected()) {
            socketConnect();
        }


        try {
            JSONObject messageJson = new JSONObject();
            messageJson.put("receiverId", receiverId);
            messageJson.put("messageBody", message);
            final String channel = (chatType.equals("CHAT_WITH_PEOPLE_NEARBY")) ? "message:sendToNear" : "message:send";
            // The ack arguments from the server are passed unchanged to exec.sendMessage.
            socket.emit(channel, messageJson, (Ack) (args) -> {
                Log.w("socket", "message:send success ");
                exec.sendMessage(args);
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void startHunt() {
        if (socket == null) {
            setSocket(MainActivity.executor);
            Log.v("socket", "socket is null in startHunt()");
        }
        if (!socket.connected()) {
            Log.v("socket", "socket is not connected in startHunt()");
            socketConnect();
        }

        // Still null only when initSocket could not parse the URL.
        if (socket != null) {
            Log.w("socket", "startHunt action");
            // socket.io-client 0.8.3 writes an emit with an ack at once, even before the namespace
            // has connected, and the server drops it then: not connected yet, it waits for the connect.
            Socket s = socket;
            // The check and the once registration both run on the socket.io event thread, which is
            // also where the connect event fires, so the connect cannot slip in between them and
            // be missed.
            EventThread.exec(() -> {
                if (s.connected()) {
                    s.emit("hunt:start", null, (Ack) (args) -> Log.w("socket", "start hunt"));
                } else {
                    s.once(Socket.EVENT_CONNECT, a -> s.emit("hunt:start", null, (Ack) (args) -> Log.w("socket", "start hunt")));
                }
            });
        }
    }


    public static void scanHunt(double lat, double lng) {

        // The state is saved before the socket is checked, so it is recorded even if the emit does
        // not reach the server.
        UsersLocalData.saveHuntState(AppService.context, "hunt:scan");

        if (socket == null) {
            setSocket(MainActivity.executor);
        }
        if (!socket.connected()) {
            socketConnect();
        }

        Log.w("socket", "scanHunt button");

        JSONObject coordinates = new JSONObject();

        try {
            // org.json rejects NaN and infinite doubles with an exception, which is caught here;
            // the object is then emitted without that key.
            coordinates.put("lat", lat);
            coordinates.put("lng", lng);
        } catch (Exception e) {
            e.printStackTrace();
        }

        socket.emit("hunt:scan", coordinates, (Ack) (args) -> Log.w("socket", "hunt:scan"));

    }

    /**
     * Unlike the sleepHunt() overload with no arguments, this one sends coordinates and saves the
     * "sleeping" state, but does not stop the location subscription.
     */
    public static void sleepHunt(double lat, double lng) {

        UsersLocalData.saveHuntState(AppService.context, "sleeping");

        if (socket == null) {
            setSocket(MainActivity.executor);
        }
        if (!socket.connected()) {
            socketConnect();
        }

        Log.w("socket", "scanHunt button");

        JSONObject coordinates = new JSONObject();

        try {
            coordinates.put("lat", lat);
            coordinates.put("lng", lng);
        } catch (Exception e) {
            e.printStackTrace();
        }

        socket.emit("hunt:sleep", coordinates, (Ack) (args) -> Log.w("socket", "hunt:sleep"));

    }

    /**
     * Sends an empty object; the list arrives later through the chats-voice:list:success handler
     * in setSocket.
     */
    public static void getList() {
        if (socket == null) {
            setSocket(MainActivity.executor);
        }
        if (!socket.connected()) {
            socketConnect();
        }

        JSONObject data = new JSONObject();


        socket.emit("chats-voice:list", data, (Ack) (args) -> Log.w("socket", "chat-voice:list"));
    }

    public static void createChat(String target) {
        if (socket == null) {
            setSocket(MainActivity.executor);
        }
        if (!socket.connected()) {
            socketConnect();
        }

        JSONObject data = new JSONObject();
        try {
            data.put("User.Id", target);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(_TAG, "chats-voice:create");


        // The payload is the target string itself; the server's reply comes back as
        // chats-voice:create:success.
        socket.emit("chats-voice:create", target, (Ack) (args) -> Log.d(_TAG, "chats-voice:create"));


    }

    public static void connectToVideoChat(String sessionId) {
        if (socket == null) {
            setSocket(MainActivity.executor);
        }
        if (!socket.connected()) {
            socketConnect();
        }

        JSONObject data = new JSONObject();
        try {
            data.put("sessionId", sessionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.w(_TAG, "chats-voice:connect");

        // The session id string is the payload; the token comes back through
        // chats-voice:connect:success.
        socket.emit("chats-voice:connect", sessionId, (Ack) (args) -> Log.w(_TAG, "chats-voice:connect"));
    }

    public static void deleteVideoChat(String sessionId) {
        if (socket == null) {
            setSocket(MainActivity.executor);
        }
        if (!socket.connected()) {
            socketConnect();
        }

        JSONObject data = new JSONObject();
        try {
            data.put("sessionId", sessionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The session id string is the payload; the results are only logged, by the delete:success
        // and delete:error handlers.
        socket.emit("chats-voice:delete", sessionId, (Ack) (args) -> Log.w("socket", "chats-voice:delete"));

    }

    public static void startMapHunt(Context context, double lat, double lng) {
        if (socket == null) {
            setSocket(MainActivity.executor);
        }
        if (!socket.connected()) {
            socketConnect();
        }

        Log.w("socket", "startMapHunt button");

        JSONObject coordinates = new JSONObject();

        try {
            coordinates.put("lat", lat);
            coordinates.put("lng", lng);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.w("socket", "json " + coordinates);

        socket.emit("hunt:startMap", coordinates, (Ack) (args) -> Log.w("socket", "hunt:startMap"));
    }

    public static void playMap(Context context, double lat, double lng) {
        if (socket == null) {
            setSocket(MainActivity.executor);
        }
        if (!socket.connected()) {
            socketConnect();
        }

        Log.w("socket", "playMap button");

        JSONObject coordinates = new JSONObject();

        try {
            coordinates.put("lat", lat);
            coordinates.put("lng", lng);
        } catch (Exception e) {
            e.printStackTrace();
        }

        socket.emit("hunt:playMap", coordinates, (Ack) (args) -> Log.w("socket", "hunt:playMap"));
    }

    public static void cancelHunt(Context context) {
        if (socket == null) {
            setSocket(MainActivity.executor);
        }
        if (!socket.connected()) {
            socketConnect();
        }

        Log.w("socket", "cancelHunt button");

        // Location updates are stopped after the cancel is emitted, whether or not the server
        // acknowledges it.
        socket.emit("hunt:cancel", null, (Ack) (args) -> Log.w("socket", "hunt::cancel"));

        HLMyLocation.stopSubscribe();
    }

    /**
     * Same as cancelHunt(Context), for callers with no Context at hand.
     */
    public static void cancelHunt() {
        if (socket == null) {
            setSocket(MainActivity.executor);
        }
        if (!socket.connected()) {
            socketConnect();
        }

        Log.w("socket", "cancelHunt button");

        socket.emit("hunt:cancel", null, (Ack) (args) -> Log.w("socket", "hunt::cancel"));

        HLMyLocation.stopSubscribe();
    }

    public static void rejectHunt(String userId) {
        if (socket == null) {
            setSocket(MainActivity.executor);
        }
        if (!socket.connected()) {
            socketConnect();
        }

        Log.w("socket", "rejectHunt button");

        JSONObject rejectHunt = new JSONObject();

        try {
            rejectHunt.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The payload carries the rejected user's id under "userId", and location updates stop
        // afterwards.
        socket.emit("hunt:reject", rejectHunt, (Ack) (args) -> Log.w("socket", "hunt::reject"));

        HLMyLocation.stopSubscribe();
    }

    public static void sleepHunt() {
        if (socket == null) {
            setSocket(MainActivity.executor);
        }
        if (!socket.connected()) {
            socketConnect();
        }

        Log.w("socket", "sleepHunt button");

        // Sends no payload and stops location updates, and saves no hunt state, unlike
        // sleepHunt(lat, lng).
        socket.emit("hunt:sleep", null, (Ack) (args) -> Log.w("socket", "hunt::sleep"));

        HLMyLocation.stopSubscribe();
    }

    public static void finish() {
        if (socket == null) {
            setSocket(MainActivity.executor);
        }
        if (!socket.connected()) {
            socketConnect();
        }

        Log.w("socket", "sleepHunt button");

        // Sends no payload and leaves location updates running.
        socket.emit("hunt:finish", null, (Ack) (args) -> Log.w("socket", "hunt::sleep"));
    }

    public static void disconnect() {
        // stopping all the on socket initiation queued actions
        onSocketInitiated.clear();

        if (socket == null) {
            // A socket built here connects and is then disconnected at once by the next lines.
            setSocket(MainActivity.executor);
        }

        Log.w("socket", "disconnect");

        socket.disconnect();
        socket.off();
        // Forgotten, so the next start or emit builds it again with its handlers.
        socket = null;

        try {
            HLMyLocation.stopSubscribe();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The action runs in every later setSocket call, until disconnect clears the list.
     */
    public static void addOnSocketInitiatedAction(Action0 actionToDo) {
        onSocketInitiated.add(actionToDo);
    }

    /**
     * A listener attached straight to an existing socket is lost when setSocket rebuilds it, while
     * a queued one is attached again to each new socket.
     */
    public static void addSocketListener(String event, Emitter.Listener listener) {
        if (socket != null) {
            socket.on(event, listener);
        } else {
            addOnSocketInitiatedAction(() -> socket.on(event, listener));
        }
    }

    /**
     * Removes every listener for the event, including the handler that setSocket attached.
     */
    public static void removeSocketListener(String event) {
        if (socket != null) {
            socket.off(event);
        }
    }

    /**
     * Removes only a listener attached to the current socket; one still waiting in the queue is
     * attached when the socket is next built.
     */
    public static void removeSocketListener(String event, Emitter.Listener listener) {
        if (socket != null) {
            socket.off(event, listener);
        }
    }

    /**
     * Receives the raw arguments of incoming chat:message and chat:messageNear events.
     */
    public interface GetExec {
        void getMessage(Object... args);
    }

    /**
     * Receives the ack arguments the server returns for sendMessage.
     */
    public interface SendExec {
        void sendMessage(Object... args);
    }
}
