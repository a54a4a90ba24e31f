/*
 * Stand-in for OneSignal, a push service that is not rebuilt: init() makes the player id once
 * per install, kept in the application's preferences, and idsAvailable hands it to its handler.
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OneSignal {
    private static String playerId;

    public enum OSInFocusDisplayOption {
        None
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public void init() {
            SharedPreferences preferences = context.getSharedPreferences(OneSignal.class.getName(), 0);
            if (!preferences.contains("playerId")) {
                preferences.edit().putString("playerId", UUID.randomUUID().toString()).commit();
            }
            playerId = preferences.getString("playerId", null);
        }
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static void idsAvailable(IdsAvailableHandler handler) {
        if (playerId != null) {
            handler.idsAvailable(playerId, null);
        }
    }
}
