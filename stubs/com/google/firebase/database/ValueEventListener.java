/*
 * Stand-in for the Firebase Realtime Database (stubs/): receives one read of a node.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
