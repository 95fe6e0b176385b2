/*
 * Provides the test base that stands in for what the system does around MainActivity, using
 * Robolectric. Before each test it builds one StoryReaderService and registers that service's
 * binder, so the activity's bindService connects to that instance. Robolectric only records
 * intents passed to startService, so runReader takes them one at a time and calls onStartCommand.
 * awaitReader then waits until the service has called stopSelf with the latest start id. Time
 * moves only through pass, which runs the main looper and moves the clock that now() reads, and
 * the other helpers fire alarms, tap views and read notifications, dialogs and the story list.
 */
package ru.zalrator.tayga;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.zalrator.tayga.service.StoryReaderService;
import ru.zalrator.tayga.ui.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, done by Robolectric's means: it starts MainActivity, runs the one
 * StoryReaderService that startService and bindService reach, fires alarms and lets time pass.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StoryHost {

    /**
     * The action of the reminder alarm's intent, matched by alarm().
     */
    protected static final String ACTION_CHOISE_WAITING =
            "ru.zalrator.tayga.storyprocessor.ACTION_CHOISE_WAITING";

    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private StoryReaderService mService;
    /**
     * The last start id handed to the service; awaitReader waits until stopSelf reports the same
     * id.
     */
    private int mStartId;

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, StoryReaderService.class);
        // Built as an IntentService, so each onStartCommand is handled on the service's worker
        // thread.
        mService = Robolectric.buildIntentService(StoryReaderService.class, intent).create().get();
        // Makes the activity's bindService connect to this same instance through its own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), mService.onBind(intent));
    }

    @After
    public void stopHost() throws InterruptedException {
        // Lets any running read finish before the service is destroyed.
        awaitReader();
        mService.onDestroy();
    }

    /** Starts MainActivity and waits out the splash. */
    protected void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waits out the 2000 ms splash.
        pass(2000);
    }

    /** Lets time pass on the main looper and the clock. */
    protected void pass(long millis) {
        // Runs each main-looper task falling due in that span and moves the system clock forward
        // with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The clock that the app reads. */
    protected static long now() {
        return ShadowSystem.currentTimeMillis();
    }

    /** Hands each started intent to the service's worker in turn, as the system does. */
    protected void runReader() throws InterruptedException {
        awaitReader();
        // A handled intent may start another, so the loop goes on until none is left.
        for (Intent intent = nextReaderIntent(); intent != null; intent = nextReaderIntent()) {
            startReader(intent);
            awaitReader();
        }
    }

    protected Intent nextReaderIntent() {
        // Runs pending main-looper tasks first, so services they start are recorded before the
        // check.
        pass(0);
        Intent intent;
        do {
            // bindService is recorded too, with no action
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && intent.getAction() == null);
        return intent;
    }

    protected void startReader(Intent intent) {
        // The pre-increment gives each start a new id: 1, 2, 3, and so on.
        mService.onStartCommand(intent, 0, ++mStartId);
    }

    private void awaitReader() throws InterruptedException {
        // Sleeping lets the worker thread run, and pass runs what it posts to the main looper; the
        // loop never ends if stopSelf is not called with the latest id.
        while (shadowOf(mService).getStopSelfId() != mStartId) {
            Thread.sleep(20);
            pass(20);
        }
        // Runs whatever the worker posted last.
        pass(0);
    }

    protected void tap(int viewId) {
        tap(activity.findViewById(viewId));
    }

    protected void tap(View view) {
        view.performClick();
        // Runs whatever the click posted to the main looper.
        pass(0);
    }

    /** Waits for the answers to show, taps one and reads on. */
    protected void answer(int viewId) throws InterruptedException {
        // The answer buttons show 1000 ms after the choice appears.
        pass(1000);
        tap(viewId);
        runReader();
    }

    /** Lets the hold phrase's minute pass and fires its alarm. */
    protected void waitOutHold() throws InterruptedException {
        // The alarm is looked up before the minute passes, while it is still scheduled.
        ScheduledAlarm alarm = alarm(StoryReaderService.ACTION_READ_STORY);
        pass(Duration.ofMinutes(1).toMillis());
        fire(alarm);
        runReader();
    }

    protected ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Matches on the action of the intent inside the pending intent and returns the first
            // match, or null when none is scheduled.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    protected void fire(ScheduledAlarm alarm) {
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        pass(0);
    }

    protected ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    protected AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when no dialog exists or the latest one is no longer showing.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    protected String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(0);
    }

    protected boolean played(int sound) {
        // Reads the controller's private mSoundPool by reflection to ask the shadow which sounds
        // played.
        SoundPool pool = ReflectionHelpers.getField(activity.getSoundController(), "mSoundPool");
        return shadowOf(pool).wasResourcePlayed(sound);
    }

    /** What the story list shows: each message, and a choice's answers as "first / second". */
    protected List<String> storyTexts() {
        List<String> texts = new ArrayList<>();
        for (View item : listItems()) {
            TextView text = (TextView) item.findViewById(R.id.text);
            // An item without a text view is a choice, shown as its two answers.
            texts.add(text != null ? text.getText().toString()
                    : text(item, R.id.first) + " / " + text(item, R.id.second));
        }
        return texts;
    }

    protected List<View> listItems() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        List<View> items = new ArrayList<>();
        // Only the item views the list has laid out are collected.
        for (int i = 0; i < list.getChildCount(); i++) {
            items.add(list.getChildAt(i));
        }
        return items;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
