/*
 * Stand-in for Fabric, the SDK that starts Crashlytics (a service that is not rebuilt).
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    /**
     * Context is ignored here, unlike Fabric.
     */
    public static Fabric with(Context context, Crashlytics... kits) {
        for (Crashlytics kit : kits) {
            kit.start();
        }
        return new Fabric();
    }
}
