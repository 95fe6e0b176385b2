/*
 * Sets up process-wide state when the app starts: it stores itself for getInstance, starts crash
 * reporting with an enabled core, copies the bundled game database if it is absent, and holds a
 * story-visible flag that others read and set.
 */
package ru.zalrator.tayga;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import ru.zalrator.tayga.db.DBHelper;

public class App extends Application {

    private boolean mIsStoryVisible = false;

    private static App sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so getInstance returns null until this method has run.
        sInstance = this;
        CrashlyticsCore core = new CrashlyticsCore.Builder()
                .disabled(false).build();
        Crashlytics crashlytics = new Crashlytics.Builder().core(core).build();
        Fabric.with(this, crashlytics);
        DBHelper.initLocalDB(this);
    }

    public boolean isStoryVisible() {
        return mIsStoryVisible;
    }

    public void setStoryVisible(boolean storyVisible) {
        mIsStoryVisible = storyVisible;
    }

    public static App getInstance() {
        return sInstance;
    }
}
