/*
 * Stand-in for the Firebase Realtime Database (stubs/): an error of a read. The in-memory tree
 * never fails a read, so only GeoFire makes one, from an exception of its own.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String mMessage;

    private DatabaseError(String message) {
        mMessage = message;
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError(e.getMessage());
    }

    public String getMessage() {
        return mMessage;
    }
}
