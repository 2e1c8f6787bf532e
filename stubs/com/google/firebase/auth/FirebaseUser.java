/*
 * Plain stand-in for Firebase Auth (stubs/): a signed-in user.
 */
package com.google.firebase.auth;

public abstract class FirebaseUser {
}
