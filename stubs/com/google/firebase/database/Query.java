// Stand-in for the Firebase Realtime Database SDK: a location with an optional order and limit.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    /**
     * Firebase's key order: keys that are 32-bit integers first, by value, then the rest by text.
     */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer intA = asInt(a);
            Integer intB = asInt(b);
            if (intA != null && intB != null) {
                return intA.compareTo(intB);
            }
            if (intA != null) {
                return -1;
            }
            if (intB != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    final FirebaseDatabase database;
    final String path;
    private final int limitToLast;

    Query(FirebaseDatabase database, String path, int limitToLast) {
        this.database = database;
        this.path = path;
        this.limitToLast = limitToLast;
    }

    static Integer asInt(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    public Query orderByKey() {
        // Children are always kept in key order here.
        return new Query(database, path, limitToLast);
    }

    public Query limitToLast(int limit) {
        return new Query(database, path, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addRegistration(new FirebaseDatabase.Registration(this, listener, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addRegistration(new FirebaseDatabase.Registration(this, listener, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addRegistration(new FirebaseDatabase.Registration(this, listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeRegistrations(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeRegistrations(path, listener);
    }

    /**
     * What this query sees of the value stored at its path: children in key order, the last ones
     * only when limited; a leaf as it is.
     */
    @SuppressWarnings("unchecked")
    Object view(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> children = (Map<String, Object>) value;
        List<String> keys = new ArrayList<>(children.keySet());
        Collections.sort(keys, KEY_ORDER);
        if (limitToLast > 0 && keys.size() > limitToLast) {
            keys = keys.subList(keys.size() - limitToLast, keys.size());
        }
        Map<String, Object> ordered = new LinkedHashMap<>();
        for (String key : keys) {
            ordered.put(key, children.get(key));
        }
        return ordered;
    }
}
