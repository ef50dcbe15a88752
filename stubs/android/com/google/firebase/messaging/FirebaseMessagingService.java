/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service whose
 * onNewToken and onMessageReceived the app overrides. The host calls onMessageReceived with a
 * RemoteMessage as FCM would when a push arrives.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
