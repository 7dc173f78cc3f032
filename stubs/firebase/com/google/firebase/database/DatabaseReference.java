package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for a Firebase Realtime Database location (see FirebaseDatabase).
 */
public class DatabaseReference {

    private static final AtomicLong pushCount = new AtomicLong();

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /**
     * A new child under a key that sorts after the earlier ones.
     */
    public DatabaseReference push() {
        return new DatabaseReference(database, path + "/" + String.format("%019d", pushCount.incrementAndGet()));
    }

    public void setValue(Object value) {
        database.values.put(path, value);
    }

    /**
     * Stand-in only: the values stored at this location and below it, by path.
     */
    public Map<String, Object> storedValues() {
        Map<String, Object> found = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : database.values.entrySet()) {
            if (entry.getKey().equals(path) || entry.getKey().startsWith(path + "/")) {
                found.put(entry.getKey(), entry.getValue());
            }
        }
        return found;
    }
}
