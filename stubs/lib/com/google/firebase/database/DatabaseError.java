// Replacement for Firebase Realtime Database: the error type of onCancelled (the in-memory tree never cancels a listener).
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
