package stubserver;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stub server (local stand-in): the app's socket.io namespace /notify on netty-socketio. "init"
 * binds a socket to a user (its earlier events wait for it); chat messages are stored and
 * relayed; voice meetings are kept as sessions; the hunt events go to {@link Hunt}. Every event
 * with an ack is answered.
 */
final class Notify {
    private static final String[] EVENTS = {"message:send", "message:sendToNear", "chats-voice:list",
            "chats-voice:create", "chats-voice:connect", "chats-voice:delete", "hunt:start", "hunt:scan",
            "hunt:sleep", "hunt:startMap", "hunt:playMap", "hunt:cancel", "hunt:reject", "hunt:finish"};
    private final StubServer s;
    private final Gson gson = new Gson();
    private final Map<UUID, String> bound = new HashMap<>();
    private final Map<UUID, List<Runnable>> early = new HashMap<>();
    private SocketIOServer server;
    private SocketIONamespace ns;

    Notify(StubServer s) {
        this.s = s;
    }

    void open(String host, int port) {
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        config.setBossThreads(1);
        config.setWorkerThreads(2);
        config.getSocketConfig().setReuseAddress(true);
        // Long polling only: socket.io-client 0.8.3 upgrades to websocket through okhttp 3.5's
        // WebSocket classes, which the app's okhttp 3.4.1 lacks; with no upgrade offered it stays
        // on polling.
        config.setTransports(Transport.POLLING);
        server = new SocketIOServer(config);
        ns = server.addNamespace("/notify");
        ns.addEventListener("init", Object.class, (client, data, ack) -> {
            String userId = data == null ? null : String.valueOf(data);
            List<Runnable> held;
            synchronized (s) {
                held = early.remove(client.getSessionId());
                if (userId == null || !s.users.containsKey(userId)) {
                    client.sendEvent("log:error", toJava(message("unknown user: " + userId)));
                    answer(ack, message("unknown user"));
                    return;
                }
                String old = bound.put(client.getSessionId(), userId);
                if (old != null) {
                    client.leaveRoom(old);
                }
                client.joinRoom(userId);
            }
            client.sendEvent("init:success", userId);
            answer(ack, new JsonPrimitive(userId));
            if (held != null) {
                held.forEach(Runnable::run);
            }
        });
        for (String event : EVENTS) {
            ns.addEventListener(event, Object.class, (client, data, ack) -> onEvent(client, event, data, ack));
        }
        ns.addDisconnectListener(client -> {
            synchronized (s) {
                bound.remove(client.getSessionId());
                early.remove(client.getSessionId());
            }
        });
        server.start();
    }

    /**
     * One event from a socket. An event that comes before the socket's init waits for it: the
     * client (socket.io-client 0.8.3) sends an emit with an ack at once, ahead of the init that
     * its connect handler emits.
     */
    private void onEvent(SocketIOClient client, String event, Object data, AckRequest ack) {
        JsonElement result;
        synchronized (s) {
            String userId = bound.get(client.getSessionId());
            if (userId == null) {
                early.computeIfAbsent(client.getSessionId(), k -> new ArrayList<>()).add(() -> onEvent(client, event, data, ack));
                return;
            }
            result = dispatch(userId, event, data == null ? JsonNull.INSTANCE : gson.toJsonTree(data));
        }
        answer(ack, result);
    }

    void close() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    void disconnectAll() {
        bound.clear();
        early.clear();
        if (ns != null) {
            for (SocketIOClient client : new ArrayList<>(ns.getAllClients())) {
                client.disconnect();
            }
        }
    }

    boolean isBound(String userId) {
        return bound.containsValue(userId);
    }

    /** Sends the event to every socket bound to the user. */
    void send(String userId, String event, JsonElement payload) {
        if (ns == null) {
            return;
        }
        if (payload == null || payload.isJsonNull()) {
            ns.getRoomOperations(userId).sendEvent(event);
        } else {
            ns.getRoomOperations(userId).sendEvent(event, toJava(payload));
        }
    }

    /** One event from a bound user; returns what its ack carries. The caller holds the server lock. */
    JsonElement dispatch(String userId, String event, JsonElement data) {
        if (event.startsWith("hunt:")) {
            s.hunt.on(userId, event, data);
            JsonObject state = new JsonObject();
            state.addProperty("status", StubServer.str(s.users.get(userId), "status"));
            return state;
        }
        JsonObject in = data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
        String arg = data.isJsonPrimitive() ? data.getAsString() : null;
        switch (event) {
            case "message:send":
            case "message:sendToNear":
                String to = StubServer.str(in, "receiverId");
                String body = StubServer.str(in, "messageBody");
                if (to == null || !s.users.containsKey(to) || to.equals(userId) || body == null) {
                    JsonObject error = message("receiver or message missing");
                    s.emit(userId, "log:error", error);
                    return error;
                }
                StubServer.Chat chat = s.api.chatBetween(userId, to, event.endsWith("Near"));
                return StubServer.copy(s.api.addMessage(chat, userId, body));
            case "chats-voice:list":
                JsonArray list = new JsonArray();
                for (JsonObject session : s.voiceSessions.values()) {
                    list.add(StubServer.copy(session));
                }
                s.emit(userId, "chats-voice:list:success", list);
                return list;
            case "chats-voice:create":
                JsonObject session = new JsonObject();
                session.addProperty("id", s.newId());
                session.addProperty("sessionId", "voice-" + s.newId());
                JsonObject owner = s.profile(userId);
                owner.remove("password");
                session.add("ownerData", owner);
                session.add("participants", new JsonArray());
                s.voiceSessions.put(StubServer.str(session, "sessionId"), session);
                s.emit(userId, "chats-voice:create:success", session.get("sessionId"));
                return StubServer.copy(session);
            case "chats-voice:connect":
                JsonObject joined = arg == null ? null : s.voiceSessions.get(arg);
                if (joined == null) {
                    JsonObject error = message("no such voice session: " + arg);
                    s.emit(userId, "log:error", error);
                    return error;
                }
                JsonObject participant = new JsonObject();
                participant.addProperty("_id", userId);
                participant.addProperty("token", "token-" + s.newId());
                joined.getAsJsonArray("participants").add(participant);
                s.emit(userId, "chats-voice:connect:success", participant.get("token"));
                return participant;
            case "chats-voice:delete":
                JsonObject gone = arg == null ? null : s.voiceSessions.get(arg);
                if (gone == null || !userId.equals(StubServer.str(gone.getAsJsonObject("ownerData"), "_id"))) {
                    s.emit(userId, "chats-voice:delete:error", new JsonPrimitive(String.valueOf(arg)));
                    return message("not deleted");
                }
                s.voiceSessions.remove(arg);
                s.emit(userId, "chats-voice:delete:success", new JsonPrimitive(arg));
                return new JsonPrimitive(arg);
            default:
                return message("unknown event " + event);
        }
    }

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static void answer(AckRequest ack, JsonElement result) {
        if (ack.isAckRequested()) {
            ack.sendAckData(toJava(result));
        }
    }

    /** Gson tree → the plain maps, lists and values the socket.io JSON writer takes. */
    static Object toJava(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), toJava(entry.getValue()));
            }
            return map;
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : e.getAsJsonArray()) {
                list.add(toJava(item));
            }
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            String n = p.getAsString();
            return n.contains(".") || n.contains("e") || n.contains("E") ? (Object) p.getAsDouble() : (Object) p.getAsLong();
        }
        return p.getAsString();
    }
}
