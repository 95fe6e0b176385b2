package com.crashlytics.android.core;

import android.util.Log;

/**
 * Stand-in for the Crashlytics core, which no registry serves: the core built last is the
 * instance, and its log writes to Android's log unless it was built disabled.
 */
public class CrashlyticsCore {

    private static CrashlyticsCore sInstance;

    private final boolean mDisabled;

    private CrashlyticsCore(boolean disabled) {
        mDisabled = disabled;
        sInstance = this;
    }

    public static CrashlyticsCore getInstance() {
        return sInstance;
    }

    /**
     * Writes only to Android's log. The Crashlytics core also keeps the line for crash reports,
     * which this stub never sends.
     */
    public void log(int priority, String tag, String msg) {
        if (!mDisabled) {
            Log.println(priority, tag, msg);
        }
    }

    public static class Builder {
        private boolean mDisabled;

        public Builder disabled(boolean disabled) {
            mDisabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(mDisabled);
        }
    }
}
