// Stand-in for the Firebase Realtime Database SDK: a small working in-memory realtime database.
// Values live in one tree addressed by slash paths. Every write fires the value and child listeners
// whose view changed, on the main looper, as Firebase does. Listeners are matched by path and
// listener object, so a listener added to a query can be removed through a plain reference.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final Map<String, Object> root = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FirebaseDatabase() {
        Map<String, Object> info = new LinkedHashMap<>();
        // One process holds the database, so the clocks of client and server agree.
        info.put("serverTimeOffset", 0L);
        // Firebase reports false here until the client connects; this stub holds true from the
        // start.
        info.put("connected", true);
        root.put(".info", info);
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /**
     * Firebase throws when this is called after the instance was first used; the stub ignores
     * every call.
     */
    public void setPersistenceEnabled(boolean isEnabled) {
        // Nothing is persisted: the database lives as long as the process.
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, normalize(path));
    }

    static String normalize(String path) {
        StringBuilder builder = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('/');
            }
            builder.append(part);
        }
        return builder.toString();
    }

    static String join(String path, String child) {
        String normalizedChild = normalize(child);
        if (path.isEmpty()) {
            return normalizedChild;
        }
        return normalizedChild.isEmpty() ? path : path + "/" + normalizedChild;
    }

    private static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    /**
     * The plain value at the path (a copy), or null when nothing is stored there.
     */
    synchronized Object read(String path) {
        Object node = root;
        if (!path.isEmpty()) {
            for (String part : path.split("/")) {
                if (!(node instanceof Map)) {
                    return null;
                }
                node = ((Map<?, ?>) node).get(part);
            }
        }
        return ValueMapper.copy(node);
    }

    /**
     * Writes each plain value at its path as one change, then tells the listeners.
     */
    synchronized void write(Map<String, Object> valuesByPath) {
        // No security rules are checked, so every write succeeds and no listener is ever
        // cancelled, unlike Firebase.
        for (Map.Entry<String, Object> entry : valuesByPath.entrySet()) {
            put(entry.getKey(), ValueMapper.resolveServerValues(entry.getValue()));
        }
        for (Registration registration : new ArrayList<>(registrations)) {
            for (String path : valuesByPath.keySet()) {
                if (related(registration.query.path, path)) {
                    refresh(registration);
                    break;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void put(String path, Object value) {
        if (path.isEmpty()) {
            Object info = root.get(".info");
            root.clear();
            if (value instanceof Map) {
                root.putAll((Map<String, Object>) value);
            }
            root.put(".info", info);
            return;
        }
        String[] parts = path.split("/");
        List<Map<String, Object>> chain = new ArrayList<>();
        Map<String, Object> node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            chain.add(node);
            Object next = node.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == null) {
                    return;
                }
                next = new LinkedHashMap<String, Object>();
                node.put(parts[i], next);
            }
            node = (Map<String, Object>) next;
        }
        if (value == null) {
            node.remove(parts[parts.length - 1]);
            // Empty parents vanish, as they do in Firebase.
            for (int i = parts.length - 2; i >= 0 && node.isEmpty(); i--) {
                Map<String, Object> parent = chain.get(i);
                parent.remove(parts[i]);
                node = parent;
            }
        } else {
            node.put(parts[parts.length - 1], value);
        }
    }

    synchronized void addRegistration(Registration registration) {
        registrations.add(registration);
        refresh(registration);
    }

    synchronized void removeRegistrations(String path, Object listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener && registration.query.path.equals(path)) {
                registration.active = false;
                registrations.remove(registration);
            }
        }
    }

    /**
     * Compares the registration's view with the data now stored and posts the events for what
     * changed.
     */
    @SuppressWarnings("unchecked")
    private void refresh(final Registration registration) {
        final Object view = registration.query.view(read(registration.query.path));
        final Object last = registration.lastView;
        final boolean delivered = registration.delivered;
        registration.lastView = view;
        registration.delivered = true;

        if (registration.listener instanceof ValueEventListener) {
            if (delivered && (last == null ? view == null : last.equals(view))) {
                return;
            }
            if (registration.single) {
                registrations.remove(registration);
            }
            post(registration, new Runnable() {
                @Override
                public void run() {
                    ((ValueEventListener) registration.listener).onDataChange(
                            new DataSnapshot(registration.query.getRef(), view));
                }
            });
            return;
        }

        // onChildMoved and onCancelled are never called here, though Firebase calls them for
        // reordered children and for refused reads.
        final ChildEventListener listener = (ChildEventListener) registration.listener;
        final DatabaseReference ref = registration.query.getRef();
        Map<String, Object> before = last instanceof Map ? (Map<String, Object>) last : new LinkedHashMap<String, Object>();
        Map<String, Object> after = view instanceof Map ? (Map<String, Object>) view : new LinkedHashMap<String, Object>();
        for (final Map.Entry<String, Object> entry : before.entrySet()) {
            if (!after.containsKey(entry.getKey())) {
                final DataSnapshot snapshot = new DataSnapshot(ref.child(entry.getKey()), entry.getValue());
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildRemoved(snapshot);
                    }
                });
            }
        }
        String previousKey = null;
        for (Map.Entry<String, Object> entry : after.entrySet()) {
            final String previous = previousKey;
            previousKey = entry.getKey();
            final DataSnapshot snapshot = new DataSnapshot(ref.child(entry.getKey()), entry.getValue());
            if (!before.containsKey(entry.getKey())) {
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildAdded(snapshot, previous);
                    }
                });
            } else if (!before.get(entry.getKey()).equals(entry.getValue())) {
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildChanged(snapshot, previous);
                    }
                });
            }
        }
    }

    private void post(final Registration registration, final Runnable event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // No event reaches a listener after it was removed.
                if (registration.active) {
                    event.run();
                }
            }
        });
    }

    static class Registration {
        final Query query;
        final Object listener;
        final boolean single;
        boolean active = true;
        boolean delivered;
        Object lastView;

        Registration(Query query, Object listener, boolean single) {
            this.query = query;
            this.listener = listener;
            this.single = single;
        }
    }
}
