package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseInstanceId (Firebase Cloud Messaging is Google's server, not
 * reachable here): hands out a random token of its own and keeps it until the id is deleted.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private String mToken;

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public synchronized String getToken() {
        if (mToken == null) {
            mToken = UUID.randomUUID().toString();
        }
        return mToken;
    }

    /**
     * Forgets the token, so the next getToken makes a new one.
     */
    public synchronized void deleteInstanceId() throws IOException {
        mToken = null;
    }
}
