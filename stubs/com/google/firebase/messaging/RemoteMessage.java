/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (a Google service that is not
 * rebuilt): the extras of the message's intent.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    private final Bundle data;

    public RemoteMessage(Bundle data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "RemoteMessage" + data;
    }
}
