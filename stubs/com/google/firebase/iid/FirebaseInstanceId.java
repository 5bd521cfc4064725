/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (the members the app calls). Instance ids live on
 * Google's servers and need Play services, which this host has not; this stand-in hands out an id of its own, which
 * the app then registers with the stand-in push server, and forgets it when the instance id is deleted.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The device's push token; a new one after the instance id was deleted. */
    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
