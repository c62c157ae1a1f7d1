// Replacement for Firebase Realtime Database: a location with an optional child ordering and range, read from the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    List<String> orderByChild;
    boolean hasStart;
    Object start;
    boolean hasEnd;
    Object end;

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /**
     * Each builder copies the settings so far and overwrites its own, so a second orderByChild,
     * startAt or equalTo silently replaces the first; Firebase throws IllegalArgumentException for
     * combined orderBy calls or a repeated start.
     */
    private Query copy() {
        Query query = new Query(database, path);
        query.orderByChild = orderByChild;
        query.hasStart = hasStart;
        query.start = start;
        query.hasEnd = hasEnd;
        query.end = end;
        return query;
    }

    public Query orderByChild(String child) {
        Query query = copy();
        query.orderByChild = FirebaseDatabase.split(child);
        return query;
    }

    public Query startAt(String value) {
        Query query = copy();
        query.hasStart = true;
        query.start = value;
        return query;
    }

    public Query equalTo(String value) {
        return range(value);
    }

    public Query equalTo(double value) {
        return range(value);
    }

    private Query range(Object value) {
        Query query = copy();
        query.hasStart = true;
        query.start = value;
        query.hasEnd = true;
        query.end = value;
        return query;
    }

    Object childValue(Object child) {
        Object node = child;
        for (String key : orderByChild) {
            if (!(node instanceof java.util.Map)) return null;
            node = FirebaseDatabase.asMap(node).get(key);
        }
        return node;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(this, listener, null, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, null, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addListener(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(this, listener);
    }

    List<String> childPath(String child) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.split(child));
        return childPath;
    }
}
