// Stand-in for the Firebase Realtime Database SDK: a location in the in-memory database.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class DatabaseReference extends Query {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static long lastPushTime;
    private static final int[] lastRandomChars = new int[12];

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, 0);
    }

    public DatabaseReference child(String pathString) {
        // Firebase throws on a path holding '.', '#', '$', '[' or ']'; this stub accepts any
        // characters.
        return new DatabaseReference(database, FirebaseDatabase.join(path, pathString));
    }

    /**
     * A child with a new key. Keys sort in the order they were made, so later pushes sort last.
     */
    public DatabaseReference push() {
        return child(nextPushKey());
    }

    public String getKey() {
        if (path.isEmpty()) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public DatabaseReference getParent() {
        if (path.isEmpty()) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        return new DatabaseReference(database, slash < 0 ? "" : path.substring(0, slash));
    }

    public DatabaseReference getRoot() {
        return new DatabaseReference(database, "");
    }

    public Task<Void> setValue(Object value) {
        database.write(Collections.singletonMap(path, ValueMapper.toPlain(value)));
        return Tasks.forResult(null);
    }

    /**
     * Writes each entry at its own path below this location, as one change.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        // Firebase rejects an update where one path lies below another; the stub writes both, in
        // map order.
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            values.put(FirebaseDatabase.join(path, entry.getKey()), ValueMapper.toPlain(entry.getValue()));
        }
        database.write(values);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    @Override
    public String toString() {
        // Firebase gives the full database URL here; the stub gives only the path after a slash.
        return "/" + path;
    }

    private static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;

        char[] timeChars = new char[8];
        for (int i = 7; i >= 0; i--) {
            timeChars[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (sameTime) {
            // Same millisecond: count the random part up by one so the order still holds.
            int i = 11;
            while (i >= 0 && lastRandomChars[i] == 63) {
                lastRandomChars[i] = 0;
                i--;
            }
            if (i >= 0) {
                lastRandomChars[i]++;
            }
        } else {
            for (int i = 0; i < 12; i++) {
                lastRandomChars[i] = RANDOM.nextInt(64);
            }
        }
        StringBuilder key = new StringBuilder(new String(timeChars));
        for (int i = 0; i < 12; i++) {
            key.append(PUSH_CHARS.charAt(lastRandomChars[i]));
        }
        return key.toString();
    }
}
