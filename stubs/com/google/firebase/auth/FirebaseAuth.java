// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), a sign-in service that is not
// rebuilt here. The signed-in user comes from the system properties firebase.auth.uid and
// firebase.auth.email; with no uid set there is no user.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        String uid = System.getProperty("firebase.auth.uid");
        if (uid == null || uid.isEmpty()) return null;
        return new FirebaseUser(uid, System.getProperty("firebase.auth.email"));
    }
}
