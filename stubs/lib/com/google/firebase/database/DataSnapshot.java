// Replacement for Firebase Realtime Database: an immutable copy of the data at a location or query.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> child : FirebaseDatabase.asMap(value).entrySet()) {
                children.add(new DataSnapshot(child.getKey(), child.getValue()));
            }
        }
        return children;
    }

    public <T> T getValue(Class<T> valueType) {
        if (value == null) return null;
        // Gson maps by fields here; Firebase uses public getters, setters and fields.
        return FirebaseDatabase.GSON.fromJson(FirebaseDatabase.toJson(value), valueType);
    }
}
