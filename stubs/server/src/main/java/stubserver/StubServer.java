package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stub server: the local stand-in for the app's servers (not the real services). One process
 * serves, on 127.0.0.1, the app's REST API under /api/ and the FCM legacy send endpoint at
 * /fcm/send (HTTP 18080), the socket.io namespace /notify (18081), and me.caldavio's REST API
 * under /caldavio/ (18080) and its websocket (18082). State is kept in memory and every answer is
 * computed from what clients sent; the data file (stubserver/data.json) gives the settings,
 * meeting places, news, the new-user defaults and the me.caldavio company.
 *
 * Run alone with {@link #main}; tests call {@link #start()} (idempotent) and {@link #reset()}, and
 * drive a second user through the public methods below.
 */
public final class StubServer {
    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = Integer.getInteger("stub.http.port", 18080);
    public static final int SOCKET_PORT = Integer.getInteger("stub.socket.port", 18081);
    public static final int WS_PORT = Integer.getInteger("stub.ws.port", 18082);
    /** A server started from another class loader (another Robolectric sandbox) is stopped through this. */
    private static final String RUNNING_KEY = "stubserver.running";
    private static StubServer instance;

    private final AtomicLong ids = new AtomicLong();
    JsonObject data;
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, Chat> chats = new LinkedHashMap<>();
    final Map<String, JsonObject> invites = new LinkedHashMap<>();
    final Map<String, JsonObject> voiceSessions = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final List<JsonObject> pushes = new ArrayList<>();
    final Map<String, List<Object[]>> emitted = new HashMap<>();

    final AppApi api = new AppApi(this);
    final Hunt hunt = new Hunt(this);
    final CaldavioServer caldavio = new CaldavioServer(this);
    final Notify notify = new Notify(this);
    private HttpServer http;

    /** A chat between two users: "met" (after a hunt) or "near" (after an accepted invite). */
    static final class Chat {
        String id;
        boolean near;
        String a;
        String b;
        String createdAt;
        String updatedAt;
        final List<JsonObject> messages = new ArrayList<>();
        final List<String> deletedBy = new ArrayList<>();

        String other(String userId) {
            return userId.equals(a) ? b : a;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stub server on " + HOST + ": HTTP " + HTTP_PORT + " (/api/, /fcm/send, /caldavio/), socket.io "
                + SOCKET_PORT + " (/notify), me.caldavio websocket " + WS_PORT + ". Ctrl-C stops it.");
        Thread.currentThread().join();
    }

    /** Starts the server once per class loader and returns it; later calls return the same one. */
    public static synchronized StubServer start() {
        if (instance != null) {
            return instance;
        }
        Object other = System.getProperties().get(RUNNING_KEY);
        if (other instanceof Runnable) {
            ((Runnable) other).run();
        }
        StubServer server = new StubServer();
        try {
            server.open();
        } catch (Exception e) {
            server.close();
            throw new IllegalStateException("stub server could not start (ports " + HTTP_PORT + "-" + WS_PORT + " in use?)", e);
        }
        Runnable stopper = server::close;
        System.getProperties().put(RUNNING_KEY, stopper);
        instance = server;
        return server;
    }

    /** Stops the running server, if any. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    private StubServer() {
        data = loadData();
    }

    private void open() throws IOException {
        for (int port : new int[]{HTTP_PORT, SOCKET_PORT, WS_PORT}) {
            awaitFree(port);
        }
        http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 50);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver-http");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", exchange -> {
            try {
                Http req = new Http(exchange);
                if (req.path.startsWith("/api/") || req.path.equals("/fcm/send")) {
                    api.serve(req);
                } else if (req.path.startsWith("/caldavio/")) {
                    caldavio.serve(req);
                } else {
                    byte[] file = file(req.path.substring(1));
                    if (file != null) {
                        req.send(200, "image/png", file);
                    } else {
                        req.text(200, "ok");
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        http.start();
        notify.open(HOST, SOCKET_PORT);
        caldavio.open(HOST, WS_PORT);
    }

    /** Waits a few seconds for a port that a stopped server may still hold. */
    private static void awaitFree(int port) throws IOException {
        for (int i = 0; ; i++) {
            try (ServerSocket probe = new ServerSocket()) {
                probe.setReuseAddress(true);
                probe.bind(new InetSocketAddress(HOST, port));
                return;
            } catch (IOException e) {
                if (i == 50) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        }
    }

    private void close() {
        if (System.getProperties().get(RUNNING_KEY) != null) {
            System.getProperties().remove(RUNNING_KEY);
        }
        if (http != null) {
            http.stop(0);
        }
        notify.close();
        caldavio.close();
    }

    /** Forgets every user, chat, invite, session and push, closes the sockets, and reloads the data file. */
    public synchronized void reset() {
        data = loadData();
        users.clear();
        sessions.clear();
        smsCodes.clear();
        chats.clear();
        invites.clear();
        voiceSessions.clear();
        files.clear();
        pushes.clear();
        emitted.clear();
        hunt.clear();
        caldavio.clear();
        notify.disconnectAll();
    }

    private static JsonObject loadData() {
        String override = System.getProperty("stubserver.data");
        try {
            if (override != null) {
                return parse(Files.newInputStream(new File(override).toPath()));
            }
            InputStream in = StubServer.class.getResourceAsStream("/stubserver/data.json");
            if (in != null) {
                return parse(in);
            }
            for (String path : new String[]{"stubs/server/src/main/resources/stubserver/data.json",
                    "src/main/resources/stubserver/data.json"}) {
                if (new File(path).isFile()) {
                    return parse(Files.newInputStream(new File(path).toPath()));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("stubserver/data.json not found (set -Dstubserver.data=PATH)");
    }

    private static JsonObject parse(InputStream in) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    // ---- shared helpers ----

    /** A new 24-hex-digit id, ordered by creation. */
    String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, ids.incrementAndGet());
    }

    /** A deep copy of a JSON value (Gson 2.8.0 keeps its own deepCopy to itself). */
    @SuppressWarnings("unchecked")
    static <T extends JsonElement> T copy(T e) {
        return (T) new JsonParser().parse(e.toString());
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** Whole years since the profile's dob (ISO date or date-time), or null without one. */
    static Integer age(JsonObject profile) {
        try {
            LocalDate dob = LocalDate.parse(profile.get("dob").getAsString().substring(0, 10));
            return Period.between(dob, LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A copy of the user's profile with the values derived from it (id, age), or null. */
    JsonObject profile(String userId) {
        JsonObject user = userId == null ? null : users.get(userId);
        if (user == null) {
            return null;
        }
        JsonObject copy = copy(user);
        copy.addProperty("id", userId);
        Integer age = age(user);
        if (age != null) {
            copy.addProperty("age", age);
        }
        return copy;
    }

    JsonObject userByPhone(String phone) {
        for (JsonObject user : users.values()) {
            if (phone != null && phone.equals(str(user, "phone"))) {
                return user;
            }
        }
        return null;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** [lng, lat] as the app sends it to user/location, or null. */
    static double[] location(JsonObject user) {
        JsonElement e = user == null ? null : user.get("location");
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() < 2) {
            return null;
        }
        JsonArray a = e.getAsJsonArray();
        return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble()};
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    void putFile(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    synchronized byte[] file(String path) {
        return files.get(path);
    }

    /** Sends a socket.io event to every socket bound to the user, and records it. */
    void emit(String userId, String event, JsonElement payload) {
        emitted.computeIfAbsent(userId, k -> new ArrayList<>()).add(new Object[]{event, payload});
        notify.send(userId, event, payload);
    }

    // ---- the server API for tests: a second user driven as the app would drive it ----

    /** Registers a user as auth/register does; returns their profile. */
    public synchronized JsonObject registerUser(String phone, String name, int gender, String dob) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("name", name);
        body.addProperty("gender", gender);
        body.addProperty("dob", dob);
        return call(null, "POST", "auth/register", body).getAsJsonObject();
    }

    /**
     * Calls a REST endpoint of the app's API (path relative to /api/, e.g. "user/location") as the
     * given user, exactly as that user's app would; returns the answer's body.
     */
    public synchronized JsonElement call(String userId, String method, String path, JsonObject body) {
        return api.handle(userId, method, path, new HashMap<>(), body == null ? new JsonObject() : body, null).body;
    }

    /** Uploads a photo as the user's app does through user/photo or user/photoorigin; returns the answer's body. */
    public synchronized JsonElement upload(String userId, String path, byte[] file) {
        return api.handle(userId, "POST", path, new HashMap<>(), new JsonObject(), file).body;
    }

    /** Whether a socket of the user has sent init (is bound to the user). */
    public synchronized boolean online(String userId) {
        return notify.isBound(userId);
    }

    /** Replaces one entry of the data file (news, meetings, settings...) until the next reset. */
    public synchronized void setData(String key, JsonElement value) {
        data.add(key, value);
    }

    /** Sends a socket.io event to the server as the given user (the user's own socket is not needed). */
    public synchronized void socketEvent(String userId, String event, JsonElement payload) {
        notify.dispatch(userId, event, payload == null ? JsonNull.INSTANCE : payload);
    }

    /** The socket.io events the server has sent to the user: pairs of {event name, payload}. */
    public synchronized List<Object[]> eventsFor(String userId) {
        return new ArrayList<>(emitted.getOrDefault(userId, new ArrayList<>()));
    }

    /** A copy of the stored profile, or null. */
    public synchronized JsonObject user(String userId) {
        return profile(userId);
    }

    public synchronized JsonObject findUserByPhone(String phone) {
        JsonObject user = userByPhone(phone);
        return user == null ? null : profile(str(user, "_id"));
    }

    /** The last SMS code issued by auth/newcode for the phone. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The stored messages of a chat, oldest first. */
    public synchronized List<JsonObject> chatMessages(String chatId) {
        Chat chat = chats.get(chatId);
        return chat == null ? new ArrayList<>() : new ArrayList<>(chat.messages);
    }

    /** Every push the app posted to the FCM send endpoint: {authorization, body (raw text), json?}. */
    public synchronized List<JsonObject> pushes() {
        return new ArrayList<>(pushes);
    }

    /** The support agent writes into the me.caldavio thread; returns the message uuid. */
    public synchronized String caldavioAgentSay(int threadId, String text) {
        return caldavio.agentSay(threadId, text);
    }

    /** The support agent reads the thread: the user's messages get status 2 and the app a read receipt each. */
    public synchronized void caldavioAgentRead(int threadId) {
        caldavio.agentRead(threadId);
    }

    /** Sets the avatar image a me.caldavio sender's avatar URL points at (the agent's, for instance). */
    public synchronized void caldavioSetAvatar(String senderId, byte[] png) {
        caldavio.setAvatar(senderId, png);
    }

    /** Drops the me.caldavio chat sockets, as a lost network would; the records stay. */
    public synchronized void caldavioDropSockets() {
        caldavio.dropSockets();
    }

    public synchronized String caldavioAgentId() {
        return caldavio.agentId();
    }

    /** me.caldavio's records: users, threads with their messages, tokens, params, star usages. */
    public synchronized JsonObject caldavioState() {
        return caldavio.state();
    }
}
