/*
 * Turns story-change broadcasts into notifications, or marks the story read when its screen is on.
 * Each broadcast reloads the story and looks at its last phrase. A preference picks between two
 * modes. In one, each new phrase gets its own notification (showSeparateMessage). In the other, up
 * to five unread phrases are summed up in one notification (showUnread). When the story waits on a
 * player choice, showCustomChoiseNotify posts an expanded layout with two buttons. Each button
 * carries a PendingIntent that broadcasts ACTION_MAKE_CHOISE with the choice index and the choice
 * phrase's history id.
 */
package ru.zalrator.tayga.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import java.util.List;
import java.util.Locale;

import ru.zalrator.tayga.App;
import ru.zalrator.tayga.R;
import ru.zalrator.tayga.db.DataType;
import ru.zalrator.tayga.model.Story;
import ru.zalrator.tayga.service.StoryReaderService;
import ru.zalrator.tayga.ui.fragments.SettingsFragment;
import ru.zalrator.tayga.util.Logger;
import ru.zalrator.tayga.util.NotificationUtil;

public class StoryChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The story is loaded anew on every broadcast and closed at the end, with or without a
        // last phrase.
        Story story = Story.loadStory(context);
        // May be null, for example when the story is empty; the log and the branch below both
        // handle that case.
        Story.Phrase lastPhrase = story.getLastPhrase();

        String log = String.format(
                Locale.getDefault(),
                "Intent received: %s - StoryData.ID: %s",
                intent.getAction(),
                (lastPhrase != null ? String.valueOf(lastPhrase.getRawId()) : "[last phrase is null]"));
        Logger.d(this, log);

        if (lastPhrase != null) {
            // While the story screen is visible no notification is posted. Instead everything up
            // to the last phrase is marked read, so a later grouped summary starts after it.
            if (!App.getInstance().isStoryVisible()) {
                // The preference stores grouping; a missing value means grouped, as the settings
                // screen shows it.
                boolean separateMessages = !context
                        .getSharedPreferences(SettingsFragment.PREFS, Context.MODE_PRIVATE)
                        .getBoolean(SettingsFragment.GROUP_MESSAGES, true);
                if (separateMessages) {
                    showSeparateMessage(lastPhrase, story, context);
                } else {
                    showUnread(story, context);
                }
            } else {
                Logger.d(this, "Story is visible. Mark all previous messages as read.");
                story.markAsLastReaded(lastPhrase.getHistoryId());
            }
        }
        story.close();
    }

    /**
     * Posts at most one notification, chosen by the type of the newest phrase alone.
     */
    private void showSeparateMessage(Story.Phrase lastPhrase, Story story, Context context) {
        Logger.d(this, "Show separate message for phrase with id " + lastPhrase.getRawId());
        // Other types post nothing.
        switch (lastPhrase.getType()) {
            case DataType.TYPE_MESSAGE:
                showMessage(lastPhrase, context);
                break;
            case DataType.TYPE_PLAYER_MESSAGE:
                // Выбор ещё не сделан — показываем предыдущее сообщение с кнопками выбора
                if (lastPhrase.getSelection() == -1) {
                    // Index storySize() - 2 is the phrase just before the choice; with 5 phrases
                    // that is index 3. Its text becomes the body above the two buttons.
                    Story.Phrase prev = story.getPhrase(story.storySize() - 2);
                    if (prev == null) {
                        // With no previous phrase the choice is only logged, so the player gets no
                        // buttons from this path.
                        Logger.e(this, "Can't show choise notification. Previous message is null!");
                    } else {
                        showCustomChoiseNotify(prev.getSelectedMessage(),
                                lastPhrase,
                                NotificationUtil.CHOISE,
                                context);
                    }
                }
                break;
            case DataType.TYPE_DEAD:
                showFinalMessage(false, context);
                break;
            case DataType.TYPE_WIN_1:
            case DataType.TYPE_WIN_2:
                showFinalMessage(true, context);
                break;
        }
    }

    /**
     * Posts the win or loss text under tag "final" with id MESSAGE. Android identifies
     * notifications by tag and id together, so this does not replace the untagged grouped summary.
     * A later final message does replace it.
     */
    private void showFinalMessage(boolean isWin, Context ctx) {
        String msg;
        if (isWin) {
            msg = ctx.getString(R.string.notify_final_message_win);
        } else {
            msg = ctx.getString(R.string.notify_final_message_fail);
        }

        NotificationCompat.Builder notifyBuilder = NotificationUtil
                .getDefaultNotifyBuilder(ctx)
                .setContentText(msg)
                .setTicker(ctx.getString(R.string.notify_final_title))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(ctx.getString(R.string.notify_title_message))
                        .bigText(msg))
                .setContentTitle(ctx.getString(R.string.notify_title_message));

        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        nm.notify("final", NotificationUtil.MESSAGE, notifyBuilder.build());
    }

    /**
     * The tag is the phrase's history id, so every phrase gets its own notification. Posting the
     * same phrase again replaces it instead of adding a duplicate.
     */
    private void showMessage(Story.Phrase phrase, Context ctx) {
        NotificationCompat.Builder notifyBuilder = NotificationUtil
                .getDefaultNotifyBuilder(ctx)
                .setContentText(phrase.getSelectedMessage())
                .setTicker(ctx.getString(R.string.notify_title_message))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(ctx.getString(R.string.notify_title_message))
                        .bigText(phrase.getSelectedMessage()))
                .setContentTitle(ctx.getString(R.string.notify_title_message));


        String tag = String.valueOf(phrase.getHistoryId());
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        nm.notify(tag, NotificationUtil.MESSAGE, notifyBuilder.build());
    }

    /**
     * Builds one summary of unread phrases. The collapsed line shows the newest readable text and
     * the expanded text shows every collected line.
     */
    private void showUnread(Story story, Context ctx) {
        Logger.d(this, "Show grouped unread messages.");
        List<Story.Phrase> unread = story.getUnreadPhrases();
        if (unread.size() > 5) {
            // Берем только 5 последних сообщений
            unread = unread.subList(unread.size() - 5, unread.size());
        }

        String lastMessage = "";
        StringBuilder messages = new StringBuilder();
        for (Story.Phrase phrase : unread) {
            // Stays null for types not listed, such as player choices, so the isEmpty check below
            // skips them.
            String currentMessage = null;
            switch (phrase.getType()) {
                case DataType.TYPE_MESSAGE:
                    currentMessage = phrase.getSelectedMessage();
                    break;
                case DataType.TYPE_HOLD:
                    currentMessage = ctx.getString(R.string.notify_game_message_busy);
                    break;
                case DataType.TYPE_DEAD:
                    currentMessage = "[" + ctx.getString(R.string.notify_final_message_fail) + "]";
                    break;
                case DataType.TYPE_WIN_1:
                case DataType.TYPE_WIN_2:
                    currentMessage = "[" + ctx.getString(R.string.notify_final_message_win) + "]";
                    break;
            }

            if (!TextUtils.isEmpty(currentMessage)) {
                // Puts newlines only between entries, never before the first one.
                if (messages.length() > 0) {
                    messages.append("\n");
                }
                messages.append(currentMessage);
                // Holds the text of the last readable phrase; it stays "" when none of the five
                // had any text.
                lastMessage = currentMessage;
            }
        }

        boolean customShowed = false;

        if (unread.size() > 0) {
            Story.Phrase last = unread.get(unread.size() - 1);
            // When the newest unread phrase is a choice, the buttons layout replaces the plain
            // summary. It is posted under the untagged MESSAGE id, so it takes the summary's
            // place.
            if (last.getType() == DataType.TYPE_PLAYER_MESSAGE) {
                showCustomChoiseNotify(messages.toString(), last, NotificationUtil.MESSAGE, ctx);
                customShowed = true;
            }
        }

        if (!customShowed) {
            NotificationCompat.Builder notifyBuilder = NotificationUtil
                    .getDefaultNotifyBuilder(ctx)
                    .setContentTitle(ctx.getString(R.string.notify_title_message))
                    .setTicker(ctx.getString(R.string.notify_title_message))
                    .setContentText(lastMessage)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .setBigContentTitle(ctx.getString(R.string.notify_title_message))
                            .bigText(messages.toString()));

            NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
            // The untagged MESSAGE id means each new summary replaces the previous one rather than
            // stacking.
            nm.notify(NotificationUtil.MESSAGE, notifyBuilder.build());
        }
    }

    /**
     * The NewApi lint check is suppressed because bigContentView is assigned only behind the SDK
     * check below.
     */
    @SuppressLint("NewApi")
    private void showCustomChoiseNotify(String message,
                                        Story.Phrase last,
                                        int id,
                                        Context ctx) {
        // Each button broadcast carries choice index 0 or 1 and the choice phrase's history id,
        // which StoryReaderService reads back.
        Intent choiseOne = new Intent(StoryReaderService.ACTION_MAKE_CHOISE);
        choiseOne.putExtra(StoryReaderService.EXTRA_STORY_CHOISE, 0);
        choiseOne.putExtra(StoryReaderService.EXTRA_CHOISE_ID, last.getHistoryId());
        // The two intents differ only in extras, and Intent equality ignores extras. Without the
        // distinct request codes both buttons would share one PendingIntent. FLAG_CANCEL_CURRENT
        // voids the buttons of any earlier choice notification.
        PendingIntent choiseFirst = PendingIntent.getBroadcast(ctx,
                NotificationUtil.PENDING_CHOISE_FIRST,
                choiseOne,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Intent choiseTwo = new Intent(StoryReaderService.ACTION_MAKE_CHOISE);
        choiseTwo.putExtra(StoryReaderService.EXTRA_STORY_CHOISE, 1);
        choiseTwo.putExtra(StoryReaderService.EXTRA_CHOISE_ID, last.getHistoryId());
        PendingIntent choiseSecond = PendingIntent.getBroadcast(ctx,
                NotificationUtil.PENDING_CHOISE_SECOND,
                choiseTwo,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // The layout is this app's, so it is looked up under the context's package.
        RemoteViews content = new RemoteViews(ctx.getPackageName(), R.layout.layout_notification);
        content.setTextViewText(R.id.message, message);
        content.setTextViewText(R.id.button1, last.getFirstMessage());
        content.setOnClickPendingIntent(R.id.button1, choiseFirst);
        content.setTextViewText(R.id.button2, last.getSecondMessage());
        content.setOnClickPendingIntent(R.id.button2, choiseSecond);
        content.setTextViewText(R.id.title, ctx.getString(R.string.notify_title_message));

        // This builder supplies the collapsed view and ticker; the custom layout is only the
        // expanded view.
        NotificationCompat.Builder notifyBuilder = NotificationUtil
                .getDefaultNotifyBuilder(ctx)
                .setContentTitle(ctx.getString(R.string.notify_title_message))
                .setContentText(message)
                .setTicker(ctx.getString(R.string.notify_choise_summary));

        Notification n = notifyBuilder.build();
        // Before Jelly Bean there is no expanded view, so users see only the title and text, with
        // no choice buttons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            n.bigContentView = content;
        }

        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        // Posted without a tag, so it shares identity with any other untagged notification using
        // the same id.
        nm.notify(id, n);
    }
}
