// Stand-in for Firebase Realtime Database (not served by any registry here): see FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path);
    }

    /** The path may hold several levels: "a/b/c". */
    public DatabaseReference child(String path) {
        return new DatabaseReference(db, FirebaseDatabase.append(this.path, path));
    }

    /** A new child with a unique key that sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(db.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        return db.write(Collections.singletonMap(path, value));
    }

    /** Each key is a path below this one; a null value removes what is there. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> changes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            changes.put(FirebaseDatabase.append(path, e.getKey()), e.getValue());
        }
        return db.write(changes);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
