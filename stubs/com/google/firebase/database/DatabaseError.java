// Stand-in for Firebase Realtime Database (not served by any registry here): see FirebaseDatabase.
// The in-memory tree never cancels a listener, so nothing creates one of these; the screens'
// onCancelled handlers still need the type.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public Exception toException() {
        return new Exception(message);
    }
}
