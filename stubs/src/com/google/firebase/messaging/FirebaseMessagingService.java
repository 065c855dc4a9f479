package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's FirebaseMessagingService (Firebase Cloud Messaging is Google's server,
 * not reachable here): a service whose subclass handles a pushed message in onMessageReceived.
 */
public abstract class FirebaseMessagingService extends Service {

    public abstract void onMessageReceived(RemoteMessage message);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
