/*
 * Stand-in for the Firebase Realtime Database (stubs/): a reference to one path of the in-memory
 * tree of FirebaseDatabase.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, null, null);
    }

    public DatabaseReference child(String path) {
        // No key check here; the Firebase SDK rejects '.', '#', '$', '[' and ']'.
        return new DatabaseReference(mDatabase, mPath + "/" + path);
    }

    public Query orderByChild(String child) {
        return new Query(mDatabase, mPath, child, null, null);
    }

    /**
     * Stores plain values, lists and maps as they are and any other object by its public fields;
     * null removes the node.
     */
    public Task<Void> setValue(Object value) {
        mDatabase.write(mPath, value);
        return Tasks.forResult(null);
    }

    /**
     * Only named by GeoFire's write path, which the app does not take; the JVM needs the type to
     * load GeoFire.
     */
    public interface CompletionListener {

        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
