package ru.zalrator.tayga.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.IntentCompat;

import ru.zalrator.tayga.R;
import ru.zalrator.tayga.ui.MainActivity;

public class NotificationUtil {

    /**
     * Request codes for PendingIntents. The two choice codes are kept distinct from each other and
     * from 0.
     */
    public static final int PENDING_ACTIVITY = 0;
    public static final int PENDING_CHOISE_FIRST = 10001;
    public static final int PENDING_CHOISE_SECOND = 10002;

    /**
     * Notification ids, one per kind, so a new notification of one kind replaces
     * the previous one of that kind.
     */
    public static final int MESSAGE = 1;
    public static final int CHOISE = 2;
    public static final int REMINDER = 3;
    public static final int FINAL = 4;

    public static NotificationCompat.Builder getDefaultNotifyBuilder(Context ctx) {
        // The intent restarts the activity task (FLAG_ACTIVITY_CLEAR_TASK),
        // so the activity lifecycle runs when the notification is opened.
        final Intent i = IntentCompat.makeRestartActivityTask(new Intent(ctx, MainActivity.class).getComponent());
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0, so older
        // notifications stop launching through the stale intent.
        final PendingIntent contentIntent = PendingIntent.getActivity(ctx, PENDING_ACTIVITY, i, PendingIntent.FLAG_CANCEL_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_notify_large);
        // The notification auto-cancels on tap and only enables the default lights, with no sound
        // or vibration.
        return new NotificationCompat.Builder(ctx)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(ctx, R.color.colorPrimary))
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setSmallIcon(R.drawable.ic_notify_small)
                .setLargeIcon(largeIcon)
                .setContentIntent(contentIntent);
    }
}
