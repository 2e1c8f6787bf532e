/*
 * Plain stand-in for Firebase Auth (stubs/): the Google sign-in provider's id.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static final String PROVIDER_ID = "google.com";
}
