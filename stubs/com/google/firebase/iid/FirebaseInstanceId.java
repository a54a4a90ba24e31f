/*
 * Stand-in for Firebase Instance ID, a Google service that is not rebuilt: the instance token
 * is an id made once per install and kept in the application's preferences.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String TOKEN = "token";

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId();
    }

    public String getToken() {
        SharedPreferences preferences = ActivityThread.currentApplication()
                .getSharedPreferences(FirebaseInstanceId.class.getName(), 0);
        if (!preferences.contains(TOKEN)) {
            preferences.edit().putString(TOKEN, UUID.randomUUID().toString()).commit();
        }
        return preferences.getString(TOKEN, null);
    }
}
