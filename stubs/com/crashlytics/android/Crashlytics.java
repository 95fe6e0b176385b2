package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

/**
 * Stand-in for the Crashlytics crash-report kit, which no registry serves. It only carries the
 * core that App builds; there is no crash-report service behind it.
 */
public class Crashlytics {

    private final CrashlyticsCore mCore;

    /**
     * The core is only held here. This stub sends no crash reports, unlike the Crashlytics kit.
     */
    private Crashlytics(CrashlyticsCore core) {
        mCore = core;
    }

    public static class Builder {
        private CrashlyticsCore mCore;

        public Builder core(CrashlyticsCore core) {
            mCore = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(mCore);
        }
    }
}
