package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stub server: the hunt, as a game server's plain stand-in. All of its rules are here.
 *
 * A user's state is the profile's "status": sleeping → (hunt:start) scanning → two scanning users
 * within settings.huntRadius metres of each other (hunt:scan) are spotted, each the other's prey,
 * and each gets hunt:spotted with the other's profile → (hunt:startMap) hunting, answered with
 * hunt:startedMap → each hunt:playMap position goes to the other side as hunt:playMap, and once
 * the two are within settings.smallRadius metres both are murdered: a "met" chat is made and each
 * gets hunt:murdered with the other's profile and the chatId → hunt:finish ends the game for both
 * (sleeping). hunt:cancel and hunt:sleep end it too (the caller gets hunt:cancelConfirm, the other
 * side hunt:canceled); hunt:reject {userId} drops the spotted prey for good: the caller scans on,
 * the other side gets hunt:canceled. Positions come as {lat, lng}; locations go out as
 * [lng, lat], the order the app's user/location sends and its map reads.
 */
final class Hunt {
    private final StubServer s;
    private final Map<String, double[]> positions = new HashMap<>();
    private final Map<String, String> prey = new HashMap<>();
    private final Set<String> rejected = new HashSet<>();

    Hunt(StubServer s) {
        this.s = s;
    }

    void clear() {
        positions.clear();
        prey.clear();
        rejected.clear();
    }

    /** Handles one hunt event from the user; the caller holds the server lock. */
    void on(String user, String event, JsonElement data) {
        if (!s.users.containsKey(user)) {
            return;
        }
        JsonObject payload = data != null && data.isJsonObject() ? data.getAsJsonObject() : null;
        if (payload != null && payload.has("lat") && payload.has("lng")) {
            positions.put(user, new double[]{payload.get("lat").getAsDouble(), payload.get("lng").getAsDouble()});
        }
        String other = prey.get(user);
        switch (event) {
            case "hunt:start":
                end(user, "hunt:canceled");
                setStatus(user, "scanning");
                s.emit(user, "hunt:started", null);
                scan(user);
                break;
            case "hunt:scan":
                scan(user);
                break;
            case "hunt:startMap":
                if (other != null) {
                    setStatus(user, "hunting");
                    s.emit(user, "hunt:startedMap", null);
                    sendPosition(user, other);
                }
                break;
            case "hunt:playMap":
                if (other != null && !"murdered".equals(status(user))) {
                    sendPosition(user, other);
                    double[] a = positions.get(user);
                    double[] b = positions.get(other);
                    if (b != null && StubServer.distance(a[0], a[1], b[0], b[1]) <= setting("smallRadius")) {
                        murdered(user, other);
                    }
                }
                break;
            case "hunt:cancel":
            case "hunt:sleep":
                end(user, "hunt:canceled");
                setStatus(user, "sleeping");
                if (event.equals("hunt:cancel")) {
                    s.emit(user, "hunt:cancelConfirm", null);
                }
                break;
            case "hunt:finish":
                if (other != null) {
                    prey.remove(other);
                    setStatus(other, "sleeping");
                }
                prey.remove(user);
                setStatus(user, "sleeping");
                break;
            case "hunt:reject":
                String target = payload != null && payload.has("userId") ? payload.get("userId").getAsString() : other;
                if (target != null && target.equals(other)) {
                    rejected.add(pair(user, other));
                    end(user, "hunt:canceled");
                    setStatus(user, "scanning");
                    scan(user);
                }
                break;
            default:
                break;
        }
    }

    /** hunt/prey: the caller's prey with the caller's state (and the chat once murdered), or just the state. */
    JsonObject prey(String user) {
        String other = prey.get(user);
        JsonObject out = other == null ? new JsonObject() : describe(other);
        out.addProperty("status", status(user));
        if (s.users.get(user).has("chatId") && other != null) {
            out.add("chatId", s.users.get(user).get("chatId"));
        }
        return out;
    }

    private void scan(String user) {
        double[] here = positions.get(user);
        if (!"scanning".equals(status(user)) || here == null) {
            return;
        }
        for (String other : s.users.keySet()) {
            double[] there = positions.get(other);
            if (!other.equals(user) && "scanning".equals(status(other)) && there != null
                    && !rejected.contains(pair(user, other))
                    && StubServer.distance(here[0], here[1], there[0], there[1]) <= setting("huntRadius")) {
                prey.put(user, other);
                prey.put(other, user);
                setStatus(user, "spotted");
                setStatus(other, "spotted");
                s.emit(user, "hunt:spotted", describe(other));
                s.emit(other, "hunt:spotted", describe(user));
                return;
            }
        }
    }

    private void murdered(String user, String other) {
        StubServer.Chat chat = s.api.chatBetween(user, other, false);
        for (String[] side : new String[][]{{user, other}, {other, user}}) {
            setStatus(side[0], "murdered");
            s.users.get(side[0]).addProperty("chatId", chat.id);
            JsonObject payload = describe(side[1]);
            payload.addProperty("chatId", chat.id);
            s.emit(side[0], "hunt:murdered", payload);
        }
    }

    /** Ends the user's game: the other side is told with the event and goes to sleep. */
    private void end(String user, String eventForOther) {
        String other = prey.remove(user);
        if (other != null) {
            prey.remove(other);
            setStatus(other, "sleeping");
            s.emit(other, eventForOther, null);
        }
    }

    private void sendPosition(String from, String to) {
        double[] p = positions.get(from);
        if (p != null) {
            JsonObject payload = new JsonObject();
            payload.addProperty("_id", from);
            payload.add("location", lngLat(p));
            s.emit(to, "hunt:playMap", payload);
        }
    }

    /** The profile another player sees: {_id, name, age, photo, photoOriginal, location [lng, lat]}. */
    private JsonObject describe(String user) {
        JsonObject profile = s.profile(user);
        JsonObject out = new JsonObject();
        for (String key : new String[]{"_id", "name", "dob", "age", "gender", "photo", "photoOriginal"}) {
            if (profile.has(key)) {
                out.add(key, profile.get(key));
            }
        }
        double[] p = positions.get(user);
        if (p != null) {
            out.add("location", lngLat(p));
        }
        return out;
    }

    private static JsonArray lngLat(double[] latLng) {
        JsonArray a = new JsonArray();
        a.add(latLng[1]);
        a.add(latLng[0]);
        return a;
    }

    private String status(String user) {
        return StubServer.str(s.users.get(user), "status");
    }

    private void setStatus(String user, String status) {
        JsonObject u = s.users.get(user);
        u.addProperty("status", status);
        if (!status.equals("murdered")) {
            u.remove("chatId");
        }
    }

    private double setting(String name) {
        return s.data.getAsJsonObject("settings").get(name).getAsDouble();
    }

    private static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }
}
