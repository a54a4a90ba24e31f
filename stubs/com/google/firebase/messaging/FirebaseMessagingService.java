/*
 * Stand-in for Firebase Cloud Messaging's service (a Google service that is not rebuilt):
 * an intent for com.google.firebase.MESSAGING_EVENT becomes a RemoteMessage handed to
 * onMessageReceived, which logs it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onMessageReceived(new RemoteMessage(intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("FirebaseMessaging", "Received " + remoteMessage);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
