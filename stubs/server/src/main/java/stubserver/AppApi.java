package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stub server (local stand-in): the app's REST API under /api/ (every endpoint of ApiCalls) and
 * the FCM legacy send endpoint. Shapes the app reads:
 * - profile: the stored user as sent at register and PUT user, with _id (and id), status, photo
 *   and photoOriginal {profile:{url}}, location [lng, lat] as user/location sent it, password;
 * - chat list item: {_id, type, createdAt, updatedAt, lastMessage, receiver: profile with age};
 * - chat message: {_id, chatId, body, createdAt, sender: {_id, name, age, photo}, receiver};
 * - MessageResponse (chats start, lastmessages): {code, message, chatId, page, data: [messages,
 *   oldest first]}; lastmessages takes chatId (a chat id, or the other user's id) and page (1 or
 *   less is the newest page of 20);
 * - invites: {code, message, data: [{_id, sender, receiver, status, createdAt, senderProfile}]};
 *   send answers code 201 (sent), 208 (we had invited them), 200 (they had invited us).
 * Request keys read: phone (or login), password, name, gender, dob; slug, message; userId (or
 * receiver, receiverId, id); inviteId (or id), answer; phone, smsCode (or code).
 */
final class AppApi {
    static final String COOKIE = "sid";
    /** Fields a client does not set through register or PUT user. */
    private static final Set<String> SERVER_FIELDS = new HashSet<>(Arrays.asList(
            "_id", "id", "phone", "password", "status", "chatId", "photo", "photoOriginal", "shots",
            "unlimitedShots", "isVerified", "createdAt", "login", "code", "voice"));
    /** Whole-number profile fields: a numeric string sent for one is stored as a number (gender "0" → 0). */
    private static final Set<String> INT_FIELDS = new HashSet<>(Arrays.asList(
            "gender", "targetGender", "ageRangeStart", "ageRangeEnd", "timeStart", "timeEnd", "timeStartOffset",
            "timeEndOffset", "timeRangeStart", "timeRangeEnd", "language"));
    private static final int PAGE = 20;
    private final StubServer s;
    private final SecureRandom random = new SecureRandom();

    AppApi(StubServer s) {
        this.s = s;
    }

    static final class Res {
        final int code;
        final JsonElement body;
        String session;

        Res(int code, JsonElement body) {
            this.code = code;
            this.body = body;
        }
    }

    void serve(Http req) throws IOException {
        if (req.path.equals("/fcm/send")) {
            fcm(req);
            return;
        }
        Res res;
        synchronized (s) {
            String me = s.sessions.get(req.cookie(COOKIE));
            boolean multipart = String.valueOf(req.header("Content-Type")).startsWith("multipart/");
            res = handle(me, req.method, req.path.substring("/api/".length()), req.query,
                    multipart ? new JsonObject() : req.json(), multipart ? req.filePart() : null);
        }
        if (res.session != null) {
            req.exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + res.session + "; Path=/; HttpOnly");
        }
        req.json(res.code, res.body);
    }

    Res handle(String me, String method, String path, Map<String, String> query, JsonObject body, byte[] file) {
        String route = method + " " + path.replaceAll("/+$", "");
        switch (route) {
            case "POST auth/register":
                return register(body);
            case "POST auth/login":
                return login(body);
            case "POST auth/newcode":
                return newCode(body);
            case "POST auth/verify":
                return verify(body);
            case "GET settings":
                JsonObject settings = StubServer.copy(s.data.getAsJsonObject("settings"));
                settings.addProperty("userCounter", s.users.size());
                return new Res(200, settings);
            case "GET meetings":
                return new Res(200, StubServer.copy(s.data.get("meetings")));
            case "GET news":
                return new Res(200, StubServer.copy(s.data.get("news")));
            default:
                break;
        }
        if (me == null || !s.users.containsKey(me)) {
            return error(401, "not logged in");
        }
        JsonObject user = s.users.get(me);
        String[] parts = path.split("/");
        switch (route) {
            case "GET user":
                return new Res(200, s.profile(me));
            case "PUT user":
                merge(user, body);
                return new Res(200, s.profile(me));
            case "POST user/location":
                if (!body.has("location") || !body.get("location").isJsonArray()) {
                    return error(400, "location required");
                }
                user.add("location", body.get("location"));
                return new Res(200, s.profile(me));
            case "POST user/photo":
            case "POST user/photoorigin":
                return photo(me, user, file, route.endsWith("origin") ? "photoOriginal" : "photo");
            case "POST paytoplay":
                return error(402, "purchase not valid: there is no store here");
            case "GET hunt/prey":
                return new Res(200, s.hunt.prey(me));
            case "GET hunt/near":
                return new Res(200, near(me));
            case "GET chats":
            case "GET chats-near":
                return new Res(200, chatList(me, route.endsWith("near")));
            case "POST chats/start":
            case "POST chats-near/start":
                return startChat(me, body, parts[0].equals("chats-near"));
            case "GET chats/lastmessages":
            case "GET chats-near/lastmessages":
                return lastMessages(me, query, parts[0].equals("chats-near"));
            case "POST chats-invite/send":
                return sendInvite(me, body);
            case "POST chats-invite/response":
                return respondInvite(me, body);
            case "GET chats-invite":
            case "GET chats-invite/outgoing":
                return invites(me, route.endsWith("outgoing"));
            default:
                break;
        }
        if (method.equals("DELETE") && parts.length == 2) {
            if (parts[0].equals("chats") || parts[0].equals("chats-near")) {
                StubServer.Chat chat = s.chats.get(parts[1]);
                if (chat == null || !(me.equals(chat.a) || me.equals(chat.b))) {
                    return error(404, "chat not found");
                }
                if (!chat.deletedBy.contains(me)) {
                    chat.deletedBy.add(me);
                }
                return ok("chat deleted", new JsonPrimitive(chat.id));
            }
            if (parts[0].equals("chats-invite")) {
                JsonObject invite = s.invites.get(parts[1]);
                if (invite == null || !(me.equals(StubServer.str(invite, "sender")) || me.equals(StubServer.str(invite, "receiver")))) {
                    return error(404, "invite not found");
                }
                s.invites.remove(parts[1]);
                return ok("invite deleted", invite);
            }
        }
        return error(404, "no such endpoint: " + route);
    }

    // ---- auth ----

    private Res register(JsonObject body) {
        String phone = first(body, "phone", "login");
        if (phone == null || phone.isEmpty()) {
            return error(400, "phone required");
        }
        if (s.userByPhone(phone) != null) {
            return error(409, "phone already registered");
        }
        JsonObject user = StubServer.copy(s.data.getAsJsonObject("newUser"));
        merge(user, body);
        String id = s.newId();
        user.addProperty("_id", id);
        user.addProperty("phone", phone);
        String password = first(body, "password");
        user.addProperty("password", password != null && !password.isEmpty() ? password : Long.toHexString(random.nextLong()));
        user.addProperty("createdAt", StubServer.now());
        s.users.put(id, user);
        return session(new Res(200, s.profile(id)), id);
    }

    /**
     * Log-in by phone. The password is not checked: the app signs in by SMS through its sign-in
     * stand-in, and its three log-in paths send three different password values.
     */
    private Res login(JsonObject body) {
        JsonObject user = s.userByPhone(first(body, "phone", "login"));
        if (user == null) {
            return error(404, "user not found");
        }
        String id = StubServer.str(user, "_id");
        return session(new Res(200, s.profile(id)), id);
    }

    private Res newCode(JsonObject body) {
        String phone = first(body, "phone", "login");
        JsonObject user = s.userByPhone(phone);
        if (user == null) {
            return error(404, "user not found");
        }
        String code = String.format("%04d", random.nextInt(10000));
        s.smsCodes.put(phone, code);
        System.out.println("stubserver: SMS code for " + phone + ": " + code);
        return new Res(200, s.profile(StubServer.str(user, "_id")));
    }

    private Res verify(JsonObject body) {
        String phone = first(body, "phone", "login");
        String code = first(body, "smsCode", "code");
        JsonObject user = s.userByPhone(phone);
        if (user == null || code == null || !code.equals(s.smsCodes.get(phone))) {
            return error(400, "wrong code");
        }
        s.smsCodes.remove(phone);
        user.addProperty("isVerified", true);
        String id = StubServer.str(user, "_id");
        return session(new Res(200, s.profile(id)), id);
    }

    private Res session(Res res, String userId) {
        String sid = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        s.sessions.put(sid, userId);
        res.session = sid;
        return res;
    }

    /** Copies the client's fields into the profile, except the server's own. */
    private void merge(JsonObject user, JsonObject body) {
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (SERVER_FIELDS.contains(e.getKey())) {
                continue;
            }
            JsonElement value = e.getValue();
            if (INT_FIELDS.contains(e.getKey()) && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                try {
                    value = new JsonPrimitive(Long.parseLong(value.getAsString().trim()));
                } catch (NumberFormatException ignored) {
                    // kept as sent
                }
            }
            user.add(e.getKey(), value);
        }
    }

    private Res photo(String me, JsonObject user, byte[] file, String field) {
        if (file == null || file.length == 0) {
            return error(400, "file required");
        }
        String name = "images/users/" + me + "-" + s.newId() + ".png";
        s.putFile(name, file);
        JsonObject profile = new JsonObject();
        profile.addProperty("url", name);
        profile.addProperty("path", "/" + name);
        profile.addProperty("name", name.substring(name.lastIndexOf('/') + 1));
        profile.addProperty("type", "image/png");
        profile.addProperty("size", file.length);
        JsonObject photo = new JsonObject();
        photo.add("profile", profile);
        user.add(field, photo);
        return new Res(200, StubServer.copy(photo));
    }

    // ---- near, chats ----

    private JsonArray near(String me) {
        double[] mine = StubServer.location(s.users.get(me));
        List<JsonObject> list = new ArrayList<>();
        for (String id : s.users.keySet()) {
            double[] theirs = StubServer.location(s.users.get(id));
            if (id.equals(me) || theirs == null) {
                continue;
            }
            JsonObject p = s.profile(id);
            p.remove("password");
            if (mine != null) {
                p.addProperty("distance", Math.round(StubServer.distance(mine[1], mine[0], theirs[1], theirs[0])));
            }
            list.add(p);
        }
        list.sort((x, y) -> Long.compare(x.has("distance") ? x.get("distance").getAsLong() : 0,
                y.has("distance") ? y.get("distance").getAsLong() : 0));
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return out;
    }

    private JsonArray chatList(String me, boolean near) {
        List<StubServer.Chat> list = new ArrayList<>();
        for (StubServer.Chat chat : s.chats.values()) {
            if (chat.near == near && (me.equals(chat.a) || me.equals(chat.b)) && !chat.deletedBy.contains(me)) {
                list.add(chat);
            }
        }
        list.sort((x, y) -> y.updatedAt.compareTo(x.updatedAt));
        JsonArray out = new JsonArray();
        for (StubServer.Chat chat : list) {
            JsonObject item = new JsonObject();
            item.addProperty("_id", chat.id);
            item.addProperty("type", near ? "near" : "met");
            item.addProperty("createdAt", chat.createdAt);
            item.addProperty("updatedAt", chat.updatedAt);
            if (!chat.messages.isEmpty()) {
                item.add("lastMessage", StubServer.copy(chat.messages.get(chat.messages.size() - 1)));
            }
            JsonObject receiver = s.profile(chat.other(me));
            if (receiver != null) {
                receiver.remove("password");
                item.add("receiver", receiver);
            }
            out.add(item);
        }
        return out;
    }

    /** The chat of the kind between the two users, made when there is none. */
    StubServer.Chat chatBetween(String a, String b, boolean near) {
        for (StubServer.Chat chat : s.chats.values()) {
            if (chat.near == near && ((a.equals(chat.a) && b.equals(chat.b)) || (a.equals(chat.b) && b.equals(chat.a)))) {
                return chat;
            }
        }
        StubServer.Chat chat = new StubServer.Chat();
        chat.id = s.newId();
        chat.near = near;
        chat.a = a;
        chat.b = b;
        chat.createdAt = StubServer.now();
        chat.updatedAt = chat.createdAt;
        s.chats.put(chat.id, chat);
        return chat;
    }

    /** Stores a message and sends it to the receiver's sockets (chat:message or chat:messageNear). */
    JsonObject addMessage(StubServer.Chat chat, String from, String text) {
        JsonObject sender = new JsonObject();
        JsonObject profile = s.profile(from);
        sender.addProperty("_id", from);
        for (String key : new String[]{"name", "age", "photo"}) {
            if (profile != null && profile.has(key)) {
                sender.add(key, profile.get(key));
            }
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("_id", s.newId());
        msg.addProperty("chatId", chat.id);
        msg.addProperty("body", text);
        msg.addProperty("createdAt", StubServer.now());
        msg.add("sender", sender);
        msg.addProperty("receiver", chat.other(from));
        chat.messages.add(msg);
        chat.updatedAt = StubServer.str(msg, "createdAt");
        chat.deletedBy.clear();
        s.emit(chat.other(from), chat.near ? "chat:messageNear" : "chat:message", StubServer.copy(msg));
        return msg;
    }

    private Res startChat(String me, JsonObject body, boolean near) {
        String other = first(body, "slug");
        if (other == null || !s.users.containsKey(other) || other.equals(me)) {
            return error(404, "user not found");
        }
        StubServer.Chat chat = chatBetween(me, other, near);
        chat.deletedBy.remove(me);
        JsonArray data = new JsonArray();
        String text = first(body, "message");
        if (text != null && !text.isEmpty()) {
            data.add(StubServer.copy(addMessage(chat, me, text)));
        }
        JsonObject res = ok("chat started", data).body.getAsJsonObject();
        res.addProperty("chatId", chat.id);
        return new Res(200, res);
    }

    private Res lastMessages(String me, Map<String, String> query, boolean near) {
        String key = query.get("chatId");
        StubServer.Chat chat = key == null ? null : s.chats.get(key);
        if (chat == null && key != null && s.users.containsKey(key) && !key.equals(me)) {
            chat = chatBetween(me, key, near);
        }
        if (chat == null || !(me.equals(chat.a) || me.equals(chat.b))) {
            return error(404, "chat not found");
        }
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(query.get("page")));
        } catch (RuntimeException ignored) {
            // first page
        }
        int end = Math.max(0, chat.messages.size() - (page - 1) * PAGE);
        JsonArray data = new JsonArray();
        for (JsonObject msg : chat.messages.subList(Math.max(0, end - PAGE), end)) {
            data.add(StubServer.copy(msg));
        }
        JsonObject res = ok("ok", data).body.getAsJsonObject();
        res.addProperty("chatId", chat.id);
        res.addProperty("page", page);
        return new Res(200, res);
    }

    // ---- invites ----

    private JsonObject findInvite(String sender, String receiver) {
        for (JsonObject invite : s.invites.values()) {
            if (sender.equals(StubServer.str(invite, "sender")) && receiver.equals(StubServer.str(invite, "receiver"))) {
                return invite;
            }
        }
        return null;
    }

    private Res sendInvite(String me, JsonObject body) {
        String to = first(body, "userId", "receiver", "receiverId", "id");
        if (to == null || !s.users.containsKey(to) || to.equals(me)) {
            return error(404, "user not found");
        }
        JsonObject mine = findInvite(me, to);
        if (mine != null) {
            return ok(208, "you have already invited this user", StubServer.copy(mine));
        }
        JsonObject theirs = findInvite(to, me);
        if (theirs != null) {
            return ok(200, "this user has already invited you", StubServer.copy(theirs));
        }
        JsonObject invite = new JsonObject();
        invite.addProperty("_id", s.newId());
        invite.addProperty("sender", me);
        invite.addProperty("receiver", to);
        invite.addProperty("status", "pending");
        invite.addProperty("createdAt", StubServer.now());
        s.invites.put(StubServer.str(invite, "_id"), invite);
        return ok(201, "invite sent", StubServer.copy(invite));
    }

    private Res respondInvite(String me, JsonObject body) {
        JsonObject invite = s.invites.get(first(body, "inviteId", "id"));
        if (invite == null || !me.equals(StubServer.str(invite, "receiver"))) {
            return error(404, "invite not found");
        }
        boolean accept = "1".equals(first(body, "answer"));
        invite.addProperty("status", accept ? "allow" : "deny");
        return ok(accept ? "invite accepted" : "invite denied", StubServer.copy(invite));
    }

    private Res invites(String me, boolean outgoing) {
        JsonArray data = new JsonArray();
        for (JsonObject invite : s.invites.values()) {
            if (me.equals(StubServer.str(invite, outgoing ? "sender" : "receiver"))) {
                JsonObject item = StubServer.copy(invite);
                JsonObject other = s.profile(StubServer.str(invite, outgoing ? "receiver" : "sender"));
                if (other != null) {
                    other.remove("password");
                    item.add(outgoing ? "receiverProfile" : "senderProfile", other);
                }
                data.add(item);
            }
        }
        return ok("ok", data);
    }

    // ---- FCM legacy send ----

    private void fcm(Http req) throws IOException {
        JsonObject push = new JsonObject();
        push.addProperty("authorization", req.header("Authorization"));
        push.addProperty("body", req.text());
        JsonElement json = null;
        try {
            json = new JsonParser().parse(req.text());
        } catch (RuntimeException ignored) {
            // recorded as sent, and refused below
        }
        synchronized (s) {
            if (json != null && json.isJsonObject()) {
                push.add("json", json);
            }
            // Every request, refused or not, is only kept in s.pushes; unlike the FCM endpoint,
            // nothing is delivered to any device.
            s.pushes.add(push);
        }
        // The legacy endpoint also answers 401 for a server key it does not know; this stub
        // accepts any Authorization value that begins with key=.
        if (req.header("Authorization") == null || !req.header("Authorization").startsWith("key=")) {
            req.text(401, "Unauthorized");
        } else if (json == null || !json.isJsonObject()) {
            req.text(400, "JSON_PARSING_ERROR: Unexpected token in the request body");
        } else if (!json.getAsJsonObject().has("to")) {
            req.text(400, "Missing \"to\" field");
        } else {
            JsonObject result = new JsonObject();
            result.addProperty("message_id", "0:" + s.newId());
            JsonArray results = new JsonArray();
            results.add(result);
            JsonObject res = new JsonObject();
            res.addProperty("multicast_id", Math.abs(random.nextLong()));
            res.addProperty("success", 1);
            res.addProperty("failure", 0);
            res.addProperty("canonical_ids", 0);
            res.add("results", results);
            req.json(200, res);
        }
    }

    // ---- helpers ----

    private static String first(JsonObject body, String... keys) {
        for (String key : keys) {
            String v = StubServer.str(body, key);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static Res ok(String message, JsonElement data) {
        return ok(200, message, data);
    }

    private static Res ok(int code, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.add("data", data);
        return new Res(code, o);
    }

    private static Res error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return new Res(code, o);
    }
}
