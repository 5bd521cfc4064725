package com.google.firebase.iid;

import java.io.IOException;

/**
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (the members the app calls).
 * Instance ids live on Google's servers and need Play services, which this host has not, so every
 * server call fails the way the real one does without them.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The device's push token; without Play services none is ever issued. */
    public String getToken() {
        return null;
    }

    public void deleteInstanceId() throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
