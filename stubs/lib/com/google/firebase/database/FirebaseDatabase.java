// Replacement for Firebase Realtime Database: one in-memory JSON tree per process; listeners are called on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps every location in one TreeMap per process, so nothing reaches a server or outlives the
 * process; each write updates the tree, recomputes every registered query and posts the
 * differences as events, all under the instance lock.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    static final Gson GSON = new Gson();

    /** Keys that are 32-bit integers come first in numeric order, then the others as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = asIndex(a);
        Integer ib = asIndex(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private final Map<String, Object> root = new TreeMap<>(KEY_ORDER);
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
        Map<String, Object> info = new TreeMap<>(KEY_ORDER);
        // Fixed at 0 here; Firebase fills it with the estimated gap between device and server
        // clocks.
        info.put("serverTimeOffset", 0L);
        root.put(".info", info);
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    public DatabaseReference getReferenceFromUrl(String url) {
        // Any host is accepted and only the path is used; Firebase throws when the URL names
        // another database.
        return getReference(URI.create(url).getPath());
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        if (path != null) {
            // No character checks: keys with '.', '#', '$', '[' or ']' pass here, where Firebase
            // throws.
            for (String part : path.split("/")) {
                if (!part.isEmpty()) parts.add(part);
            }
        }
        return parts;
    }

    private static Integer asIndex(String key) {
        if (key.isEmpty() || key.length() > 11) return null;
        try {
            int i = Integer.parseInt(key);
            return String.valueOf(i).equals(key) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- tree ----

    void set(List<String> path, Object value) {
        // Serialised with Gson by fields, where Firebase maps beans through public getters and
        // fields.
        Object node = fromJson(GSON.toJsonTree(value));
        synchronized (this) {
            if (path.isEmpty()) {
                // This also erases .info, which Firebase keeps apart from data, so a root write
                // there never touches it.
                root.clear();
                if (node instanceof Map) root.putAll(asMap(node));
            } else {
                List<Map<String, Object>> parents = new ArrayList<>();
                Map<String, Object> parent = root;
                for (int i = 0; i < path.size() - 1; i++) {
                    parents.add(parent);
                    Object next = parent.get(path.get(i));
                    if (!(next instanceof Map)) {
                        next = new TreeMap<String, Object>(KEY_ORDER);
                        parent.put(path.get(i), next);
                    }
                    parent = asMap(next);
                }
                String last = path.get(path.size() - 1);
                if (node == null) parent.remove(last); else parent.put(last, node);
                // empty nodes do not exist
                for (int i = parents.size() - 1; i >= 0 && parent.isEmpty(); i--) {
                    parents.get(i).remove(path.get(i));
                    parent = parents.get(i);
                }
            }
            for (Registration registration : new ArrayList<>(registrations)) {
                registration.update(result(registration.query));
            }
        }
    }

    private Object get(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = asMap(node).get(key);
        }
        return node;
    }

    /** A copy of the data a query sees: a value, or for a map its children in the query's order. */
    private Object result(Query query) {
        Object node = copy(get(query.path));
        if (!(node instanceof Map) || query.orderByChild == null) return node;
        List<Map.Entry<String, Object>> children = new ArrayList<>(asMap(node).entrySet());
        children.sort((a, b) -> {
            int c = compareValues(query.childValue(a.getValue()), query.childValue(b.getValue()));
            return c != 0 ? c : KEY_ORDER.compare(a.getKey(), b.getKey());
        });
        Map<String, Object> ordered = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            Object v = query.childValue(child.getValue());
            if (query.hasStart && compareValues(v, query.start) < 0) continue;
            if (query.hasEnd && compareValues(v, query.end) > 0) continue;
            ordered.put(child.getKey(), child.getValue());
        }
        return ordered;
    }

    void addListener(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
        synchronized (this) {
            Registration registration = new Registration(query, valueListener, childListener, once);
            if (!once) registrations.add(registration);
            registration.update(result(query));
        }
    }

    synchronized void removeListener(Query query, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if ((registration.valueListener == listener || registration.childListener == listener)
                    && registration.query.path.equals(query.path)) {
                registration.active = false;
                it.remove();
            }
        }
    }

    // ---- values ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object node) {
        return (Map<String, Object>) node;
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> copy = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> child : asMap(node).entrySet()) {
            copy.put(child.getKey(), copy(child.getValue()));
        }
        return copy;
    }

    private static Object fromJson(JsonElement json) {
        if (json == null || json.isJsonNull()) return null;
        if (json.isJsonPrimitive()) {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isBoolean()) return primitive.getAsBoolean();
            if (primitive.isString()) return primitive.getAsString();
            Number n = primitive.getAsNumber();
            if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte) {
                return n.longValue();
            }
            double d = n.doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.2e18 ? (Object) (long) d : (Object) d;
        }
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                Object child = fromJson(array.get(i));
                if (child != null) map.put(String.valueOf(i), child);
            }
        } else {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                Object child = fromJson(entry.getValue());
                if (child != null) map.put(entry.getKey(), child);
            }
        }
        return map.isEmpty() ? null : map;
    }

    /** Maps whose keys are mostly the indexes 0..n come back as arrays, as Firebase does. */
    static JsonElement toJson(Object node) {
        if (node == null) return JsonNull.INSTANCE;
        if (node instanceof Boolean) return new JsonPrimitive((Boolean) node);
        if (node instanceof Number) return new JsonPrimitive((Number) node);
        if (node instanceof String) return new JsonPrimitive((String) node);
        Map<String, Object> map = asMap(node);
        int max = -1;
        for (String key : map.keySet()) {
            Integer index = asIndex(key);
            if (index == null || index < 0) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, index);
        }
        if (max < 2 * map.size()) {
            JsonArray array = new JsonArray();
            for (int i = 0; i <= max; i++) {
                array.add(toJson(map.get(String.valueOf(i))));
            }
            return array;
        }
        JsonObject object = new JsonObject();
        for (Map.Entry<String, Object> child : map.entrySet()) {
            object.add(child.getKey(), toJson(child.getValue()));
        }
        return object;
    }

    /** Firebase's order: null, false, true, numbers, strings, then objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 1: return Boolean.compare((Boolean) a, (Boolean) b);
            case 2: return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3: return ((String) a).compareTo((String) b);
            default: return 0;
        }
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }

    // ---- listeners ----

    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        volatile boolean active = true;
        private boolean started;
        private Object last;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.once = once;
        }

        /** Called with the lock held; posts the events between the last result and this one. */
        void update(Object now) {
            Object before = last;
            boolean first = !started;
            started = true;
            last = now;
            String key = query.path.isEmpty() ? null : query.path.get(query.path.size() - 1);
            if (valueListener != null) {
                if (first || !equal(before, now)) {
                    DataSnapshot snapshot = new DataSnapshot(key, now);
                    post(() -> valueListener.onDataChange(snapshot));
                }
                return;
            }
            Map<String, Object> old = before instanceof Map ? asMap(before) : new LinkedHashMap<>();
            Map<String, Object> current = now instanceof Map ? asMap(now) : new LinkedHashMap<>();
            for (Map.Entry<String, Object> child : old.entrySet()) {
                if (!current.containsKey(child.getKey())) {
                    DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                    post(() -> childListener.onChildRemoved(snapshot));
                }
            }
            Map<String, String> oldPrevious = previousKeys(old);
            String previous = null;
            for (Map.Entry<String, Object> child : current.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                String previousKey = previous;
                if (!old.containsKey(child.getKey())) {
                    post(() -> childListener.onChildAdded(snapshot, previousKey));
                } else if (!equal(old.get(child.getKey()), child.getValue())) {
                    post(() -> childListener.onChildChanged(snapshot, previousKey));
                    if (!equal(oldPrevious.get(child.getKey()), previousKey)) {
                        post(() -> childListener.onChildMoved(snapshot, previousKey));
                    }
                }
                previous = child.getKey();
            }
        }

        private static Map<String, String> previousKeys(Map<String, Object> children) {
            Map<String, String> previous = new LinkedHashMap<>();
            String key = null;
            for (String child : children.keySet()) {
                previous.put(child, key);
                key = child;
            }
            return previous;
        }

        private static boolean equal(Object a, Object b) {
            return a == null ? b == null : a.equals(b);
        }

        private void post(Runnable event) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (active) event.run();
            });
        }
    }
}
