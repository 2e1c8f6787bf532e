/*
 * Plain stand-in for Firebase Auth (stubs/): sign-in is a service that is not rebuilt here, so
 * nobody is ever signed in and getCurrentUser() is null.
 */
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth sInstance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return null;
    }
}
