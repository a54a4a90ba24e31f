/*
 * This class is the app's Application. On startup it sets up crash reporting, the ActiveAndroid
 * database and OneSignal push, then publishes itself through the static app field. It keeps the
 * EULA flag, the server token and the OneSignal player id in a private preferences file. Each
 * getter re-reads the stored value, so the fields only mirror storage. updateToken reads the
 * stored ids and the current Firebase token, and it sends a push-token update only when all three
 * are present.
 */
package com.dalsalin.justsnap;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.app.Application;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.onesignal.OneSignal;
import com.dalsalin.justsnap.api.JSAPI;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class JustSnap extends Application {
    /**
     * Null until onCreate runs; static callers such as updateToken and the OneSignal callback
     * reach the instance through it.
     */
    public static JustSnap app;
    private SharedPreferences sharedPreferences;

    private Boolean agreeEULA = Boolean.FALSE;
    private String token = null;
    private String oneSignalPlayerId = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        ActiveAndroid.initialize(this);

        // Assigned before the OneSignal ids callback is registered, because that callback writes
        // through JustSnap.app.
        app = this;

        // Both the preferences file name and every key below are prefixed with this class's fully
        // qualified name.
        this.sharedPreferences = getSharedPreferences(JustSnap.class.getName(), MODE_PRIVATE);

        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None)
                .init();

        // Only userId is stored, as the player id; registrationId is ignored.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                JustSnap.app.setOneSignalPlayerId(userId);
            }
        });
    }

    /**
     * Builds a string of the form "Android <app name>. Ver <versionName> (SDK:<level>)", for
     * example "Android X. Ver 1.2 (SDK:23)". If the package lookup fails, it returns just "Android
     * ".
     */
    public String getUserAgent(){
        String retUserAgent="Android ";

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            retUserAgent+=getString(R.string.app_name) + ". Ver "+pInfo.versionName+" (SDK:"+String.valueOf(Build.VERSION.SDK_INT)+")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return retUserAgent;
    }

    public Boolean getAgreeEULA() {
        // Defaults to false when the EULA has never been answered.
        this.agreeEULA = this.sharedPreferences.getBoolean(JustSnap.class.getName() + "AGREE_EULA", false);

        return agreeEULA;
    }

    public void setAgreeEULA(Boolean agreeEULA) {
        this.agreeEULA = agreeEULA;

        // commit() writes synchronously, so the value is stored before this method returns.
        this.sharedPreferences.edit().putBoolean(JustSnap.class.getName() + "AGREE_EULA", this.agreeEULA).commit();
    }

    public String getToken() {
        // Returns null when no token has been saved yet.
        this.token = this.sharedPreferences.getString(JustSnap.class.getName() + "TOKEN", null);

        return token;
    }

    public void setToken(String token) {
        this.token = token;

        this.sharedPreferences.edit().putString(JustSnap.class.getName() + "TOKEN", this.token).commit();
    }

    public void setOneSignalPlayerId(String oneSignalPlayerId) {
        this.oneSignalPlayerId = oneSignalPlayerId;

        this.sharedPreferences.edit().putString(JustSnap.class.getName() + "ONE_SIGNAL_TOKEN", this.oneSignalPlayerId).commit();
    }

    public String getOneSignalPlayerId() {
        this.oneSignalPlayerId = this.sharedPreferences.getString(JustSnap.class.getName() + "ONE_SIGNAL_TOKEN", null);

        return oneSignalPlayerId;
    }

    /**
     * The stored app token is not sent. It only gates the call, together with the OneSignal id and
     * the FCM token. The response and any failure are ignored, and there is no retry.
     */
    public static void updateToken() {
        try {
            String appToken = app.getToken();
            String oneSignalToken = app.getOneSignalPlayerId();
            String fcmToken = FirebaseInstanceId.getInstance().getToken();
            // If any of the three is still null, nothing is sent; a later call after the missing
            // value arrives will send it.
            if(appToken != null && oneSignalToken != null && fcmToken != null) {
                HashMap<String, String> params = new HashMap<>();
                params.put("systemType", "android");
                params.put("token", fcmToken);
                params.put("oneSignalId", oneSignalToken);

                JSAPI.api().updatePushToken(params).enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {

                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {

                    }
                });
            }
        } catch (NullPointerException exception) {

        }
    }
}
