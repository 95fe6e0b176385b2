/*
 * Sends debug and error messages to the Crashlytics log, using a tag taken from the sender. A
 * String or other CharSequence sender is used as the tag text. Any other sender is tagged with its
 * class's simple name. A null sender throws NullPointerException at getClass.
 */
package ru.zalrator.tayga.util;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

public class Logger {

    public static void d(Object sender, String message) {
        log(sender, Log.DEBUG, message);
    }

    public static void e(Object sender, String message) {
        log(sender, Log.ERROR, message);
    }

    private static void log(Object sender, int logLevel, String message) {
        String tag;
        if (sender instanceof String || sender instanceof CharSequence) {
            tag = sender.toString();
        } else {
            tag = sender.getClass().getSimpleName();
        }

        CrashlyticsCore.getInstance().log(logLevel, tag, message);
    }
}
