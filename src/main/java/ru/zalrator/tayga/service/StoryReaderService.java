/*
 * Advances the story one phrase at a time on the IntentService worker thread and reports progress
 * through broadcasts. onHandleIntent loads the story and dispatches on the action: read on, apply
 * a player's choice, or show a choice reminder. It then closes the story and resets the static
 * flags. readNextPhrase adds phrases and recurses through messages, sleeping out each hold. It
 * stops at an unanswered choice, an end phrase, or a pending hold. A pending hold is resumed later
 * by an AlarmManager broadcast of ACTION_READ_STORY. Story listener callbacks become
 * ACTION_STORY_CHANGED broadcasts, and LocalBinder lets a bound client stop a running read.
 */
package ru.zalrator.tayga.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ru.zalrator.tayga.R;
import ru.zalrator.tayga.db.DataType;
import ru.zalrator.tayga.db.StoryData;
import ru.zalrator.tayga.model.Story;
import ru.zalrator.tayga.ui.fragments.SettingsFragment;
import ru.zalrator.tayga.util.Logger;
import ru.zalrator.tayga.util.NotificationUtil;

public class StoryReaderService extends IntentService implements Story.StoryListener {

    private static final String CLASS_NAME = StoryReaderService.class.getName();
    public static final String ACTION_STORY_CHANGED = "ru.zalrator.tayga.storyprocessor.ACTION_STORY_CHANGED";
    public static final String ACTION_READ_STORY = "ru.zalrator.tayga.storyprocessor.ACTION_READ_STORY";
    public static final String ACTION_MAKE_CHOISE = "ru.zalrator.tayga.storyprocessor.ACTION_MAKE_CHOISE";
    public static final String ACTION_GAME_END = "ru.zalrator.tayga.storyprocessor.ACTION_GAME_END";
    /**
     * Private because only this service's own reminder alarm sends it.
     */
    private static final String ACTION_CHOISE_WAITING = "ru.zalrator.tayga.storyprocessor.ACTION_CHOISE_WAITING";

    public static final String EXTRA_STORY_CHOISE = CLASS_NAME + ".EXTRA_STORY_CHOISE";
    public static final String EXTRA_CHOISE_ID = CLASS_NAME + ".EXTRA_CHOISE_ID";
    public static final String EXTRA_END_TYPE = CLASS_NAME + ".EXTRA_END_TYPE";

    /**
     * Valid only inside onHandleIntent, between loadStory and close.
     */
    private Story mStory;
    private IBinder mBinder = new LocalBinder();
    /**
     * Distinct request codes keep the read alarm and the choice reminder from replacing each
     * other's PendingIntent.
     */
    private static final int ALARM_PENDING_READ = 1;
    private static final int ALARM_PENDING_WAIT = 2;
    // Типы фраз, завершающих историю
    private static final int[] END_TYPES = { DataType.TYPE_DEAD,
            DataType.TYPE_WIN_1,
            DataType.TYPE_WIN_2 };

    // Признак того, что ридер работает
    private static volatile boolean mReaderIsBusy = false;
    // Переменная, указывающая на то, можно ли продолжить чтение истории
    // с момента старта сервиса
    private static volatile boolean mReadAllowed = true;

    /**
     * Constructs a new {@link IntentService}.
     */
    public StoryReaderService() {
        // The name is used for the worker thread of the IntentService.
        super(CLASS_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent arriving while a read is busy, or while reading is stopped, is dropped rather
        // than queued.
        if (!mReaderIsBusy && mReadAllowed) {
            mReaderIsBusy = true;
            mStory = Story.loadStory(this);
            mStory.setStoryListener(this);

            switch (intent.getAction()) {
                case ACTION_READ_STORY:
                    readNextPhrase();
                    break;
                case ACTION_MAKE_CHOISE:
                    clearChoiseReminder();
                    // Пользователь сделал выбор — убираем все уведомления
                    NotificationManagerCompat nm = NotificationManagerCompat.from(this);
                    nm.cancelAll();
                    // A missing id skips the choice, but reading still continues from the current
                    // last phrase.
                    int selection = intent.getIntExtra(EXTRA_STORY_CHOISE, -1);
                    long id = intent.getLongExtra(EXTRA_CHOISE_ID, -1);
                    if (id != -1) {
                        mStory.makeChoise(id, selection);
                        // Marking the chosen phrase read keeps it out of later grouped summaries.
                        mStory.markAsLastReaded(id);
                    }
                    readNextPhrase();
                    break;
                case ACTION_CHOISE_WAITING:
                    NotificationManagerCompat nm2 = NotificationManagerCompat.from(this);
                    nm2.notify(
                            NotificationUtil.REMINDER,
                            NotificationUtil.getDefaultNotifyBuilder(this)
                            .setContentTitle(getString(R.string.notify_title_choise_reminder))
                            .setContentText(getString(R.string.notify_choise_summary))
                            .build());
                    SharedPreferences prefs = getSharedPreferences(SettingsFragment.PREFS, MODE_PRIVATE);
                    // The first reminder comes an hour after a choice appears, then one a day
                    // while the count is below 7. Starting from 0, that gives at most eight
                    // reminders until a choice resets the count.
                    int remindCount = prefs.getInt("remind_count", 0);
                    if (remindCount < 7) {
                        setChoiseReminder(TimeUnit.DAYS.toMillis(1));
                        prefs.edit().putInt("remind_count", ++remindCount).apply();
                        Logger.d(this, String.format(Locale.getDefault(), "Add %d reminder", remindCount));
                    }
                    break;
            }

            // The flags reset here whatever the action was, so a stop request lasts only until the
            // current intent ends.
            mStory.close();
            mReadAllowed = true;
            mReaderIsBusy = false;
        }
    }

    /**
     * Останавливает текущее чтение истории и не дает продолжать чтение
     * до конца обработки текущего интента
     */
    private void stopCurrentRead() {
        // Only a running read can be stopped; a request while idle does not block the next intent.
        if (mReaderIsBusy) {
            mReadAllowed = false;
        }
    }

    @Override
    public void onStoryChange(Story story, int difference) {
        // The difference is not passed on; receivers reload the story to see what changed.
        Intent intent = new Intent(ACTION_STORY_CHANGED);
        sendBroadcast(intent);
    }

    /**
     * Adds at most one phrase per call and calls itself again only after messages and zero-length
     * holds. A long run of messages therefore deepens the recursion.
     */
    private void readNextPhrase() {
        if (mReadAllowed) {
            Story.Phrase current = mStory.getLastPhrase();
            Story.Phrase next = mStory.getNextPhrase();

            // An empty story has no current phrase, so nothing is added and no end is reported.
            if (current != null) {
                boolean currentEnd = oneOfType(current, END_TYPES);
                // Running out of phrases counts as an end, just as a dead or win phrase does.
                boolean nextEnd = next == null || oneOfType(next, END_TYPES);

                if (currentEnd || nextEnd) {
                    Intent endIntent = new Intent(ACTION_GAME_END);
                    // The end type comes from the current phrase, else from the next one. When
                    // there is simply no next phrase, the broadcast has no end type.
                    if (currentEnd) {
                        endIntent.putExtra(EXTRA_END_TYPE, current.getType());
                    } else if (next != null) {
                        endIntent.putExtra(EXTRA_END_TYPE, next.getType());
                    }
                    sendBroadcast(endIntent);
                }

                // Дальше не читаем, если последняя фраза — выбор, который
                // пользователь ещё не сделал, или если это конечная фраза истории.
                if ((current.getType() == DataType.TYPE_PLAYER_MESSAGE
                        && current.getSelection() == -1)
                        || currentEnd) {
                    return;
                }

                // Если последняя фраза BUSY и её задержка ещё не истекла,
                // откладываем чтение на оставшееся время
                if (current.getType() == DataType.TYPE_HOLD) {
                    // Example: a hold of 60000 ms that started 20000 ms ago leaves 40000 ms to
                    // wait. If the start time lies in the future, elapsed is negative and the
                    // offset would exceed the hold, so it is capped at the hold.
                    long elapsed = System.currentTimeMillis() - current.getStartTime();
                    if (elapsed < current.getHold()) {
                        long offset = current.getHold() - elapsed;

                        // ограничиваем оставшееся время диапазоном от нуля
                        // до задержки фразы
                        if (offset > current.getHold()) {
                            offset = current.getHold();
                        } else if (offset < 0) {
                            offset = 0;
                        }
                        addReadPhraseSchedule(offset);
                        return;
                    }
                }

                if (next != null) {
                    // The dead phrase is counted before it is added. The next call then returns at
                    // the end check, so each reached death counts once.
                    if (next.getType() == DataType.TYPE_DEAD) {
                        // Повышаем счетчик проваленных игр
                        SharedPreferences prefs = getSharedPreferences(SettingsFragment.PREFS, MODE_PRIVATE);
                        prefs.edit().putInt("fail_counter",
                                prefs.getInt("fail_counter", 0) + 1)
                                .apply();
                    }

                    switch (next.getType()) {
                        case DataType.TYPE_PLAYER_MESSAGE:
                            mStory.addPhraseToStory(next);
                            // After the choice phrase is added, the next call stops at the
                            // unanswered-choice check until ACTION_MAKE_CHOISE arrives.
                            setChoiseReminder(TimeUnit.HOURS.toMillis(1));
                            break;
                        case DataType.TYPE_HOLD:
                            // Без заданной задержки ждём фиксированное время
                            // и сразу читаем дальше
                            if (next.getHold() > 0) {
                                mStory.addPhraseToStory(next);
                                addReadPhraseSchedule(next.getHold());
                            } else {
                                mStory.addPhraseToStory(next);
                                try {
                                    // The sleep blocks the worker thread, so other intents wait in
                                    // the queue meanwhile.
                                    Thread.sleep(StoryData.MIN_HOLD);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                readNextPhrase();
                            }
                            break;
                        case DataType.TYPE_MESSAGE:
                            try {
                                // The message's hold is slept out before it appears. mReadAllowed
                                // is checked again after the sleep, so a stop request during the
                                // wait drops the phrase and ends the chain.
                                Thread.sleep(next.getHold());
                                if (mReadAllowed) {
                                    mStory.addPhraseToStory(next);
                                    readNextPhrase();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            // Other types, including end phrases, are added at once and reading
                            // stops there.
                            mStory.addPhraseToStory(next);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Добавляет прочтение истории в будущем с заданным интервалом
     *
     * @param timeout задержка в миллисекундах
     */
    private void addReadPhraseSchedule(long timeout) {
        Intent intent = new Intent(ACTION_READ_STORY);
        // FLAG_CANCEL_CURRENT with a fixed request code means each new schedule replaces the
        // previous read alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                ALARM_PENDING_READ,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        long when = System.currentTimeMillis() + timeout;
        sendReminder(when, pendingIntent);
    }

    private void setChoiseReminder(long timeout) {
        Intent intent = new Intent(ACTION_CHOISE_WAITING);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                ALARM_PENDING_WAIT,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        long when = System.currentTimeMillis() + timeout;
        sendReminder(when, pendingIntent);
    }

    private void sendReminder(long when, PendingIntent intent) {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Cancelling first clears any alarm already armed for a matching PendingIntent before the
        // new time is set.
        am.cancel(intent);

        // Since KitKat, set() may be delivered late, so setExact keeps hold timing and reminders
        // on time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, when, intent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, when, intent);
        }
    }

    private void clearChoiseReminder() {
        Logger.d(this, "Clear reminder and reset reminder counter.");
        SharedPreferences prefs = getSharedPreferences(SettingsFragment.PREFS, MODE_PRIVATE);
        prefs.edit().putInt("remind_count", 0).apply();
        Intent intent = new Intent(ACTION_CHOISE_WAITING);
        // Rebuilt with the same action and request code as setChoiseReminder, so
        // AlarmManager.cancel matches the armed reminder.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                ALARM_PENDING_WAIT,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    /**
     * Linear scan; returns false when no types are given.
     */
    private static boolean oneOfType(Story.Phrase phrase, int... types) {
        boolean result = false;

        for (int type : types) {
            if (phrase.getType() == type) {
                result = true;
                break;
            }
        }

        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Acts on the static flags, so it affects whatever intent the service is handling at that
     * moment.
     */
    public class LocalBinder extends Binder {
        public void stopCurrentRead() {
            StoryReaderService.this.stopCurrentRead();
        }
    }
}
