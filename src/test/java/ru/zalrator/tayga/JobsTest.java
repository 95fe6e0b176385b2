/*
 * Runs end-to-end checks of the app through MainActivity, driving it as a user would with the
 * helpers from StoryHost. Each test launches the activity, hands the reader service its queued
 * intents, taps views, moves the clock forward and then checks what results. The checks cover the
 * story list, scheduled alarms, posted notifications, dialogs and played sounds. The constant
 * texts are the phrases of the test story in the order a playthrough meets them, and the timings
 * used (a 2000 ms splash, answers shown after 1000 ms, a one-minute hold) come from what the tests
 * expect.
 */
package ru.zalrator.tayga;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.zalrator.tayga.service.StoryReaderService;
import ru.zalrator.tayga.ui.MainActivity;
import ru.zalrator.tayga.ui.fragments.HistoryFragment;
import ru.zalrator.tayga.ui.fragments.SettingsFragment;
import ru.zalrator.tayga.ui.fragments.SlashFragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test for each job of the program, run from MainActivity as a user runs it.
 */
public class JobsTest extends StoryHost {

    /**
     * HELLO comes first; LOST and PHONE come from the first read; RIVER and AWAY follow the second
     * answer; BACK follows the hold; WALKING and RESCUED come from the two last branches.
     */
    private static final String HELLO = "Hello? Is anyone there? It's Vika.";
    private static final String LOST = "I got lost in the taiga.";
    private static final String PHONE = "My phone is almost dead.";
    private static final String RIVER = "Okay, I'm going down to the river.";
    private static final String AWAY = "Vika is out of reach for a while.";
    private static final String BACK = "I'm back. It's getting dark and cold.";
    private static final String WALKING = "I keep walking. Something big is moving in the trees...";
    private static final String RESCUED = "Rescuers saw the smoke and found Vika in the morning.";

    /**
     * The fragment now in the content container, which MainActivity's showFragment replaces.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Plays the second answer of both choices, which ends the story dead. */
    private void playToDeadEnd() throws InterruptedException {
        launch();
        runReader();
        answer(R.id.second);
        waitOutHold();
        answer(R.id.second);
        // Gives the last phrases and the ending dialog 2.8 s of looper time to appear.
        pass(2800);
    }

    @Test
    public void startShowsTheSplashThenTheStory() {
        // Built directly rather than through launch, so the splash can be checked before any time
        // passes.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();

        assertTrue(app.getDatabasePath("game.sqlite").exists());
        assertTrue(shown() instanceof SlashFragment);
        // The splash lasts 2000 ms, after which the story screen takes its place.
        pass(2000);
        assertTrue(shown() instanceof HistoryFragment);
        assertEquals(asList(HELLO), storyTexts());
    }

    @Test
    public void splashResumedEarlyWaitsOnlyWhatIsLeftOfItsTime() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        pass(500);
        // Pausing and resuming at 500 ms must not restart the splash clock: 500 + 1500 = 2000 ms
        // is enough.
        controller.pause().resume();

        pass(1500);
        assertTrue(shown() instanceof HistoryFragment);
    }

    @Test
    public void readAppendsPhrasesAndPlaysPip() throws InterruptedException {
        launch();
        runReader();

        // The first read appends three phrases and plays the pip1 effect.
        assertEquals(asList(HELLO, LOST, PHONE), storyTexts());
        assertTrue(played(R.raw.pip1));
    }

    @Test
    public void typingDotsDoNotShowAfterTheStoryScreenIsDestroyed() throws InterruptedException {
        launch();
        // Starts the worker without waiting for it, so the test can act while the read is still in
        // progress.
        startReader(nextReaderIntent());
        while (!storyTexts().contains(LOST)) {
            Thread.sleep(20);
            // Sleeping lets the worker thread run in real time, while pass runs what it posts to
            // the main looper.
            pass(20);
        }
        View dots = activity.findViewById(R.id.type_animation_block);
        // Destroys the screen mid-read; the second of passed time then lets any pending posts run
        // against the dead views.
        controller.pause().stop().destroy();
        pass(1000);

        assertEquals(View.GONE, dots.getVisibility());
    }

    @Test
    public void choiseShowsBothAnswersAndGoesOnWithTheSecondVariant() throws InterruptedException {
        launch();
        runReader();
        // The answer buttons appear 1000 ms after the choice is read.
        pass(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.choose_block).getVisibility());
        assertEquals("Stay where you are", text(activity.getWindow().getDecorView(), R.id.first));
        assertEquals("Walk to the river", text(activity.getWindow().getDecorView(), R.id.second));

        answer(R.id.second);

        // The chosen answer joins the list as a message, followed by the phrases of its branch.
        assertEquals(asList(HELLO, LOST, PHONE, "Walk to the river", RIVER, AWAY), storyTexts());
    }

    @Test
    public void holdSetsAnAlarmAndReadingGoesOnWhenItFires() throws InterruptedException {
        launch();
        runReader();
        answer(R.id.first);
        ScheduledAlarm alarm = alarm(StoryReaderService.ACTION_READ_STORY);
        // The hold alarm is due one minute ahead, allowing 1000 ms of slack.
        assertEquals(Duration.ofMinutes(1).toMillis(), alarm.triggerAtTime - now(), 1000);

        waitOutHold();

        List<String> texts = storyTexts();
        assertEquals(BACK, texts.get(texts.size() - 1));
    }

    @Test
    public void holdAlarmFiredEarlyWaitsOnlyTheRestOfTheHold() throws InterruptedException {
        launch();
        runReader();
        answer(R.id.first);
        ScheduledAlarm alarm = alarm(StoryReaderService.ACTION_READ_STORY);
        // Fires the alarm 20 s into a 60 s hold.
        pass(20000);
        fire(alarm);
        runReader();

        List<String> texts = storyTexts();
        // Reading has not gone on: the last phrase is still the one before the hold.
        assertEquals(AWAY, texts.get(texts.size() - 1));
        // A new alarm is set for what is left of the hold: 60000 - 20000 = 40000 ms.
        assertEquals(40000, alarm(StoryReaderService.ACTION_READ_STORY).triggerAtTime - now(), 1000);
    }

    @Test
    public void endShowsTheEndingAndMakesEarlierChoisesTappable() throws InterruptedException {
        playToDeadEnd();

        assertEquals(activity.getString(R.string.notify_final_message_fail), dialogMessage());
        // The bottom toolbar is hidden once the story has ended.
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_toolbar).getVisibility());
        List<String> texts = storyTexts();
        assertTrue(texts.contains(WALKING));
        // After the end, the earlier choice stays in the list with both answers shown.
        assertTrue(texts.contains("Light a fire / Keep walking"));
    }

    @Test
    public void replayCutsTheHistoryAtTheOtherAnswer() throws InterruptedException {
        playToDeadEnd();
        // Closes the ending dialog first, so the next dialog found is the replay prompt.
        confirm();
        for (View item : listItems()) {
            // Only a choice item has a first button; the loop taps the one whose first answer
            // differs from the path taken.
            if (item.findViewById(R.id.first) != null && "Light a fire".equals(text(item, R.id.first))) {
                tap(item.findViewById(R.id.first));
                break;
            }
        }
        assertEquals(activity.getString(R.string.dialog_messae_game_return), dialogMessage());
        confirm();
        runReader();
        pass(2800);

        List<String> texts = storyTexts();
        // The replay drops every phrase after the retaken choice and follows the other branch to
        // the win ending.
        assertFalse(texts.contains(WALKING));
        assertEquals(RESCUED, texts.get(texts.size() - 1));
        assertEquals(activity.getString(R.string.notify_final_message_win), dialogMessage());
    }

    @Test
    public void notifyWhileAwayGroupsPhrasesAndAnswersFromTheChoiseButtons() throws InterruptedException {
        launch();
        // Stops the activity before reading, so the reader treats the user as away and posts
        // notifications.
        controller.pause().stop();
        runReader();

        assertEquals(1, notifications().size());
        Notification choise = notifications().getNotification(1);
        // Inflates the notification's big view so its texts and buttons can be read and tapped
        // like real views.
        View content = choise.bigContentView.apply(app, new FrameLayout(app));
        // Grouped phrases share one notification, joined by line breaks.
        assertEquals(LOST + "\n" + PHONE, text(content, R.id.message));
        assertEquals("Walk to the river", text(content, R.id.button2));

        // The notification's button answers the choice without the activity.
        tap(content.findViewById(R.id.button2));
        runReader();

        CharSequence summary = notifications().getNotification(1).extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        // The same notification id 1 is reused for the next phrase plus the busy text.
        assertEquals(RIVER + "\n" + app.getString(R.string.notify_game_message_busy), summary.toString());
    }

    @Test
    public void notifyOnePerPhraseWhenNotGroupedThenTheFinal() throws InterruptedException {
        launch();
        // Turns grouping off in settings before reading.
        tap(R.id.settings);
        tap(R.id.group_notify);
        tap(R.id.close);
        runReader();
        answer(R.id.second);
        controller.pause().stop();
        waitOutHold();

        // With grouping off, the phrase after the hold gets its own notification, id 2.
        View content = notifications().getNotification(2).bigContentView.apply(app, new FrameLayout(app));
        assertEquals(BACK, text(content, R.id.message));
        tap(content.findViewById(R.id.button2));
        runReader();

        List<String> texts = new ArrayList<>();
        for (Notification n : notifications().getAllNotifications()) {
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        assertTrue(texts.contains(WALKING));
        // The ending is posted under tag "final" with id 1, apart from the phrase notifications.
        Notification last = notifications().getNotification("final", 1);
        assertEquals(app.getString(R.string.notify_final_message_fail),
                last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void unansweredChoiseRemindsAfterAnHourThenDailySevenTimes() throws InterruptedException {
        launch();
        runReader();
        ScheduledAlarm alarm = alarm(ACTION_CHOISE_WAITING);
        // The first reminder is due one hour after the choice is shown.
        assertEquals(Duration.ofHours(1).toMillis(), alarm.triggerAtTime - now(), 1000);

        int reminders = 0;
        // Fires each reminder alarm until none is scheduled; each firing must show the reminder
        // title in notification 3.
        for (; alarm != null; alarm = alarm(ACTION_CHOISE_WAITING)) {
            fire(alarm);
            runReader();
            assertEquals(app.getString(R.string.notify_title_choise_reminder),
                    notifications().getNotification(3).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            reminders++;
        }
        // Eight reminders in all before they stop.
        assertEquals(8, reminders);

        answer(R.id.first);
        // Answering resets the counter to 0; the -1 default would show a missing key.
        assertEquals(0, app.getSharedPreferences("prefs", 0).getInt("remind_count", -1));
    }

    @Test
    public void settingsToggleShowOnOffAndCloseGoesBack() {
        launch();
        tap(R.id.settings);
        assertTrue(shown() instanceof SettingsFragment);
        View screen = activity.getWindow().getDecorView();
        View music = activity.findViewById(R.id.music);
        assertEquals("Music: On", text(screen, R.id.music));
        // The selected state marks the off setting, so music that is on starts unselected.
        assertFalse(music.isSelected());

        tap(music);
        tap(R.id.sound);
        tap(R.id.group_notify);

        assertEquals("Music: Off", text(screen, R.id.music));
        assertTrue(music.isSelected());
        assertEquals("Sound: Off", text(screen, R.id.sound));
        assertEquals("Group notifications: Off", text(screen, R.id.group_notify));
        tap(R.id.close);
        assertTrue(shown() instanceof HistoryFragment);
    }

    @Test
    public void restartStopsTheCurrentReadAndStartsFromTheFirstPhrase() throws InterruptedException {
        launch();
        runReader();
        pass(1000);
        // Taps the answer without answer(), so the read it starts is still running.
        tap(R.id.second);
        // the reader records the answer, then waits before the next phrase
        startReader(nextReaderIntent());
        // Real-time sleep lets the worker reach its wait before the restart.
        Thread.sleep(500);

        tap(R.id.settings);
        tap(R.id.restart);
        confirm();
        // The restart leaves only the first phrase, even before the reader runs again.
        assertEquals(asList(HELLO), storyTexts());
        runReader();

        // The stopped read adds nothing: reading again gives just the opening three phrases.
        assertEquals(asList(HELLO, LOST, PHONE), storyTexts());
    }

    @Test
    public void storeLinksFallBackToTheWebThenToAToast() throws InterruptedException {
        launch();
        // Starting an activity that nothing resolves now fails, and only the web search intent is
        // registered.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Example+Games"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        tap(R.id.settings);

        tap(R.id.other_games);
        // The other-games link reaches the registered web intent.
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
        tap(R.id.rate);
        // The rate link finds nothing to open, so a toast is shown instead.
        assertEquals(app.getString(R.string.error_cant_open_market), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateDialogAtPhrase731OpensTheMarketPage() throws InterruptedException {
        launch();
        runReader();
        answer(R.id.second);
        waitOutHold();
        pass(1000);
        // Taps the answer without waiting, so the reader's pause can be waited out by hand below.
        tap(R.id.second);
        // the reader stops at 731 for a while before reading on
        startReader(nextReaderIntent());
        while (!storyTexts().contains(WALKING)) {
            Thread.sleep(20);
            pass(20);
        }
        // The rate dialog shows 750 ms after the phrase appears.
        pass(750);

        assertEquals(app.getString(R.string.dialog_game_rate_message), dialogMessage());
        confirm();
        assertEquals(Uri.parse("market://details?id=com.examplegames.tayga"),
                shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void musicLoopsInFrontAndStopsWhenSwitchedOffAndSoundOffMutesEffects() throws InterruptedException {
        // Registers the music resource's media so the shadow player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.music),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        final List<MediaPlayer> players = new ArrayList<>();
        // Collects every player created, since a resume may create a new one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        launch();
        // The last player created is the music one.
        MediaPlayer music = players.get(players.size() - 1);
        assertTrue(music.isPlaying());
        assertTrue(music.isLooping());
        controller.pause();
        assertFalse(shadowOf(music).isReallyPlaying());
        controller.resume();
        assertTrue(players.get(players.size() - 1).isPlaying());

        tap(R.id.settings);
        tap(R.id.music);
        // Switching music off in settings stops the current player.
        assertFalse(shadowOf(players.get(players.size() - 1)).isReallyPlaying());
        tap(R.id.sound);
        tap(R.id.close);
        runReader();
        // With sound off, the next read plays no pip effect.
        assertFalse(played(R.raw.pip1));
    }

    @Test
    public void musicRetryAfterAFailedStartStartsNoSecondPlayerAfterAResume() {
        final List<MediaPlayer> players = new ArrayList<>();
        // The listener is set before setup, so the player from the first resume is counted too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The media is registered only after setup, so the start in the first resume has nothing
        // to play.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.music),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        controller.pause().resume();
        // Gives any retry 250 ms to run after the resume.
        pass(250);

        int playing = 0;
        for (MediaPlayer player : players) {
            playing += shadowOf(player).isReallyPlaying() ? 1 : 0;
        }
        // However the retry and the resume overlap, exactly one player may be playing.
        assertEquals(1, playing);
    }
}
