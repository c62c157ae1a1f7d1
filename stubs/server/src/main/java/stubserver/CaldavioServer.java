/*
 * Keeps an in-memory support-chat backend made of users, threads with their message lists,
 * avatars, and records of rating usage and API-key checks, and answers both HTTP requests and
 * websocket traffic from that state. serve routes each request by method and path, and only key
 * lookup, registration, avatar lookup and rating statistics work without a registered user-id.
 * open starts a websocket server that accepts only a path of a known thread's owner id and thread
 * number. A user's message is stored, acknowledged to its sender and passed on to the thread's
 * other sockets, while agentSay and agentRead send messages and read receipts from the agent's
 * side. serve, socketThread and the socket callbacks lock the shared StubServer instance, and
 * state returns copies of everything held.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_10;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stub server (local stand-in): me.caldavio's support-chat server. REST under /caldavio/ (company
 * by API key, user registration, thread, history, push token, user params, avatars, rating
 * statistics) and the chat websocket on its own port (path /{userId}/{threadId}/; Draft_10, i.e.
 * Sec-WebSocket-Version 8, as the library speaks it). A sent message {text, tid} is stored and
 * acknowledged with {status 1, tid, uuid, timestamp}; a read receipt {uuid, status 2} marks the
 * agent's message read. The support agent's side is driven through {@link StubServer}.
 */
final class CaldavioServer {
    private static final String BASE = "/caldavio/caldavio-server/";
    private final StubServer s;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<Integer, List<JsonObject>> threads = new LinkedHashMap<>();
    private final Map<Integer, String[]> threadOwners = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private final List<JsonObject> starUsages = new ArrayList<>();
    private final List<JsonObject> keyChecks = new ArrayList<>();
    private final Map<WebSocket, Integer> sockets = new HashMap<>();
    private WebSocketServer ws;

    CaldavioServer(StubServer s) {
        this.s = s;
    }

    void clear() {
        users.clear();
        threads.clear();
        threadOwners.clear();
        avatars.clear();
        starUsages.clear();
        keyChecks.clear();
        dropSockets();
        sockets.clear();
    }

    void serve(Http req) throws IOException {
        String path = req.path;
        if (path.startsWith("/caldavio/avatars/")) {
            byte[] png;
            synchronized (s) {
                png = avatars.get(path.substring("/caldavio/avatars/".length()).replace(".png", ""));
            }
            if (png == null) {
                req.text(404, "no avatar");
            } else {
                req.send(200, "image/png", png);
            }
            return;
        }
        if (!path.startsWith(BASE)) {
            req.text(404, "not found");
            return;
        }
        String[] p = path.substring(BASE.length()).split("/");
        String userId = req.header("user-id");
        synchronized (s) {
            if (req.method.equals("GET") && path.endsWith("rest/companies/by_apikey/")) {
                JsonObject company = company("apikey", req.header("apikey"));
                JsonObject check = new JsonObject();
                check.addProperty("apikey", req.header("apikey"));
                check.addProperty("appName", req.header("app-name"));
                check.addProperty("ok", company != null);
                keyChecks.add(check);
                if (company == null) {
                    req.json(403, detail("invalid api key"));
                } else {
                    JsonObject out = StubServer.copy(company);
                    out.remove("apikey");
                    req.json(200, out);
                }
                return;
            }
            if (req.method.equals("GET") && path.endsWith("rest/base-registration/")) {
                String id = UUID.randomUUID().toString().replace("-", "");
                JsonObject user = new JsonObject();
                user.addProperty("id", id);
                user.addProperty("createdAt", StubServer.now());
                users.put(id, user);
                req.text(200, id);
                return;
            }
            if (req.method.equals("GET") && p.length == 4 && p[3].equals("avatar")) {
                // asked with the sender's id as user-id, so the agent's avatar is found too
                if (!avatars.containsKey(p[2])) {
                    req.json(404, detail("no avatar"));
                } else {
                    req.text(200, "http://" + req.header("Host") + "/caldavio/avatars/" + p[2] + ".png");
                }
                return;
            }
            JsonObject user = userId == null ? null : users.get(userId);
            // rating statistics may come before the user ever opened the chat (user-id empty)
            if (user == null && !path.endsWith("/stars-use/")) {
                req.json(401, detail("unknown user-id"));
                return;
            }
            if (req.method.equals("GET") && path.endsWith("chat/thread")) {
                JsonObject company = company("id", req.header("company-id"));
                if (company == null) {
                    req.json(404, detail("unknown company-id"));
                    return;
                }
                req.text(200, String.valueOf(thread(userId, StubServer.str(company, "id"))));
            } else if (req.method.equals("GET") && p.length == 3 && p[0].equals("chat") && p[2].equals("messages")) {
                List<JsonObject> messages = threads.get(parseInt(p[1]));
                if (messages == null || !userId.equals(threadOwners.get(parseInt(p[1]))[0])) {
                    req.json(404, detail("unknown thread"));
                    return;
                }
                JsonArray out = new JsonArray();
                messages.forEach(m -> out.add(StubServer.copy(m)));
                req.json(200, out);
            } else if (req.method.equals("POST") && path.endsWith("rest/user/dev-tokens/")) {
                Map<String, String> form = req.form();
                if (form.get("token") == null || company("id", form.get("company_id")) == null) {
                    req.json(400, detail("token and company_id required"));
                    return;
                }
                user.addProperty("token", form.get("token"));
                user.addProperty("tokenType", form.get("type"));
                user.addProperty("companyId", form.get("company_id"));
                req.json(201, detail("token saved"));
            } else if (req.method.equals("POST") && p.length == 6 && p[5].equals("spec-params")) {
                if (!userId.equals(p[2]) || company("id", p[4]) == null) {
                    req.json(404, detail("unknown user or company"));
                    return;
                }
                Map<String, String> form = req.form();
                if (form.containsKey("email")) {
                    user.addProperty("email", form.get("email"));
                }
                if (form.containsKey("ext-id")) {
                    user.addProperty("extId", form.get("ext-id"));
                }
                req.json(200, detail("params saved"));
            } else if (req.method.equals("POST") && path.endsWith("rest/user/avatars/")) {
                byte[] png = req.filePart();
                if (png == null || png.length == 0) {
                    req.json(400, detail("avatar required"));
                    return;
                }
                avatars.put(userId, png);
                req.json(201, detail("avatar saved"));
            } else if (req.method.equals("POST") && p.length == 4 && p[0].equals("stats") && p[3].equals("stars-use")) {
                if (company("id", p[2]) == null) {
                    req.json(404, detail("unknown company"));
                    return;
                }
                JsonObject usage = new JsonObject();
                usage.addProperty("user", userId);
                usage.addProperty("company", p[2]);
                for (Map.Entry<String, String> e : req.form().entrySet()) {
                    usage.addProperty(e.getKey(), e.getValue());
                }
                starUsages.add(usage);
                req.json(201, detail("usage saved"));
            } else {
                req.json(404, detail("not found"));
            }
        }
    }

    /** The user's thread with the company, made on first ask. */
    private int thread(String userId, String companyId) {
        for (Map.Entry<Integer, String[]> e : threadOwners.entrySet()) {
            if (Arrays.equals(e.getValue(), new String[]{userId, companyId})) {
                return e.getKey();
            }
        }
        int id = threads.size() + 1;
        threads.put(id, new ArrayList<>());
        threadOwners.put(id, new String[]{userId, companyId});
        return id;
    }

    private JsonObject company(String key, String value) {
        for (JsonElement e : s.data.getAsJsonObject("caldavio").getAsJsonArray("companies")) {
            if (value != null && value.equals(StubServer.str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    String agentId() {
        return StubServer.str(s.data.getAsJsonObject("caldavio").getAsJsonObject("agent"), "id");
    }

    // ---- websocket ----

    void open(String host, int port) {
        List<Draft> drafts = Arrays.asList(new Draft_17(), new Draft_10());
        ws = new WebSocketServer(new InetSocketAddress(host, port), drafts) {
            @Override
            public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
                    ClientHandshake handshake) throws InvalidDataException {
                // an unknown user or thread is refused in the handshake: the socket never opens
                if (socketThread(handshake) == null) {
                    throw new InvalidDataException(1008, "unknown user or thread");
                }
                return super.onWebsocketHandshakeReceivedAsServer(conn, draft, handshake);
            }

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                synchronized (s) {
                    sockets.put(conn, socketThread(handshake));
                }
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                synchronized (s) {
                    sockets.remove(conn);
                }
            }

            @Override
            public void onMessage(WebSocket conn, String text) {
                synchronized (s) {
                    Integer thread = sockets.get(conn);
                    if (thread != null) {
                        received(conn, thread, text);
                    }
                }
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                System.out.println("stubserver: me.caldavio websocket: " + ex);
            }
        };
        ws.start();
    }

    private Integer socketThread(ClientHandshake handshake) {
        String[] p = handshake.getResourceDescriptor().replaceAll("^/+|/+$", "").split("/");
        synchronized (s) {
            Integer thread = p.length == 2 ? parseInt(p[1]) : null;
            return thread == null || threadOwners.get(thread) == null || !threadOwners.get(thread)[0].equals(p[0]) ? null : thread;
        }
    }

    /** Drops every chat socket (a network loss); the records stay. */
    void dropSockets() {
        // closed from another thread: a socket's own callbacks wait for the server's lock
        List<WebSocket> open = new ArrayList<>(sockets.keySet());
        new Thread(() -> open.forEach(conn -> conn.close(1001)), "stubserver-caldavio-drop").start();
    }

    void close() {
        if (ws != null) {
            try {
                ws.stop();
                // Java-WebSocket 1.3.0 leaves its selector open, which keeps the port bound
                Field selector = WebSocketServer.class.getDeclaredField("selector");
                selector.setAccessible(true);
                ((Selector) selector.get(ws)).close();
            } catch (Exception ignored) {
                // closing anyway
            }
            ws = null;
        }
    }

    private void received(WebSocket conn, int thread, String text) {
        JsonObject in;
        try {
            in = new JsonParser().parse(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        List<JsonObject> messages = threads.get(thread);
        if (in.has("status")) {
            if (in.get("status").getAsInt() == 2) {
                for (JsonObject m : messages) {
                    if (m.get("uuid").getAsString().equals(StubServer.str(in, "uuid"))) {
                        m.addProperty("status", 2);
                    }
                }
            }
            return;
        }
        if (!in.has("text")) {
            return;
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("uuid", UUID.randomUUID().toString());
        msg.addProperty("text", in.get("text").getAsString());
        msg.addProperty("timestamp", timestamp());
        msg.addProperty("sender-id", threadOwners.get(thread)[0]);
        messages.add(msg);
        JsonObject ack = new JsonObject();
        ack.addProperty("status", 1);
        ack.addProperty("tid", StubServer.str(in, "tid"));
        ack.addProperty("uuid", msg.get("uuid").getAsString());
        ack.addProperty("timestamp", msg.get("timestamp").getAsString());
        conn.send(ack.toString());
        msg.addProperty("status", 1);
        broadcast(thread, withoutStatus(msg), conn);
    }

    String agentSay(int thread, String text) {
        List<JsonObject> messages = threads.get(thread);
        if (messages == null) {
            throw new IllegalArgumentException("no thread " + thread);
        }
        JsonObject agent = s.data.getAsJsonObject("caldavio").getAsJsonObject("agent");
        JsonObject msg = new JsonObject();
        msg.addProperty("uuid", UUID.randomUUID().toString());
        msg.addProperty("text", text);
        msg.addProperty("timestamp", timestamp());
        msg.addProperty("sender", StubServer.str(agent, "name"));
        msg.addProperty("sender-id", StubServer.str(agent, "id"));
        messages.add(msg);
        broadcast(thread, withoutStatus(msg), null);
        msg.addProperty("status", 1);
        return msg.get("uuid").getAsString();
    }

    void agentRead(int thread) {
        for (JsonObject m : threads.getOrDefault(thread, new ArrayList<>())) {
            if (m.get("sender-id").getAsString().equals(threadOwners.get(thread)[0]) && m.get("status").getAsInt() < 2) {
                m.addProperty("status", 2);
                JsonObject receipt = new JsonObject();
                receipt.addProperty("uuid", m.get("uuid").getAsString());
                receipt.addProperty("status", 2);
                broadcast(thread, receipt, null);
            }
        }
    }

    void setAvatar(String senderId, byte[] png) {
        avatars.put(senderId, png);
    }

    JsonObject state() {
        JsonObject out = new JsonObject();
        JsonObject u = new JsonObject();
        users.forEach((id, user) -> u.add(id, StubServer.copy(user)));
        out.add("users", u);
        JsonObject t = new JsonObject();
        threads.forEach((id, messages) -> {
            JsonObject thread = new JsonObject();
            thread.addProperty("user", threadOwners.get(id)[0]);
            thread.addProperty("company", threadOwners.get(id)[1]);
            JsonArray list = new JsonArray();
            messages.forEach(m -> list.add(StubServer.copy(m)));
            thread.add("messages", list);
            thread.addProperty("sockets", (int) sockets.values().stream().filter(id::equals).count());
            t.add(String.valueOf(id), thread);
        });
        out.add("threads", t);
        JsonArray usages = new JsonArray();
        starUsages.forEach(x -> usages.add(StubServer.copy(x)));
        out.add("starUsages", usages);
        JsonArray withAvatar = new JsonArray();
        avatars.keySet().forEach(withAvatar::add);
        out.add("avatars", withAvatar);
        JsonArray checks = new JsonArray();
        keyChecks.forEach(x -> checks.add(StubServer.copy(x)));
        out.add("keyChecks", checks);
        return out;
    }

    private void broadcast(int thread, JsonObject payload, WebSocket except) {
        for (Map.Entry<WebSocket, Integer> e : sockets.entrySet()) {
            if (e.getValue() == thread && e.getKey() != except && e.getKey().isOpen()) {
                e.getKey().send(payload.toString());
            }
        }
    }

    private static JsonObject withoutStatus(JsonObject msg) {
        JsonObject copy = StubServer.copy(msg);
        copy.remove("status");
        return copy;
    }

    private static String timestamp() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static Integer parseInt(String s) {
        try {
            return Integer.valueOf(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject detail(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", text);
        return o;
    }
}
