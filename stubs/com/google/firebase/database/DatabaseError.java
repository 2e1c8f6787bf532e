/*
 * Stand-in for the Firebase Realtime Database (stubs/): an error of a read. The in-memory tree
 * never fails a read, so only GeoFire makes one, from an exception of its own.
 */
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError();
    }
}
