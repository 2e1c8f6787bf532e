/*
 * Stand-in for the Firebase Realtime Database (stubs/): names a generic type to read a node as.
 */
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
