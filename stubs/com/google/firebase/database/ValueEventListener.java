// Stand-in for the Firebase Realtime Database SDK: listener for the whole value at a location.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
