package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/**
 * Stand-in for Fabric, which no registry serves. There is no crash-report service to start here:
 * the kit's core logs to Android's log by itself.
 */
public class Fabric {

    /**
     * Empty body. Fabric.with starts the kit, but nothing starts here.
     */
    public static void with(Context context, Crashlytics kit) {
    }
}
