/*
 * Firebase messaging service whose message handler only delegates to the base class, adding no
 * handling of its own.
 */
package com.dalsalin.justsnap.api;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class JSPushMessagesService extends FirebaseMessagingService {

    public JSPushMessagesService() {

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }
}
