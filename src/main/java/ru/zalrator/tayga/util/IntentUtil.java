/*
 * Opens the app store from inside the app, either on this app's page or on the publisher's search
 * results. Each method first tries the store's own URI scheme. If no activity can start that
 * intent, it retries with the equivalent web address. If both attempts fail, it shows a long toast
 * instead of throwing.
 */
package ru.zalrator.tayga.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import ru.zalrator.tayga.R;

/**
 * External links util
 */
public class IntentUtil {

    /**
     * The broad catch covers the exception startActivity throws when no installed app handles the
     * intent.
     */
    public static void showAppInMarket(Context ctx) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.examplegames.tayga"));
        try {
            ctx.startActivity(intent);
        } catch (Exception e) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.examplegames.tayga"));
            try {
                ctx.startActivity(intent);
            } catch (Exception e1) {
                Toast.makeText(ctx, R.string.error_cant_open_market, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Follows the same store, then web, then toast fallback as showAppInMarket, but with a
     * publisher search query.
     */
    public static void showAllApsInMarket(Context ctx) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=pub:Example+Games"));
        try {
            ctx.startActivity(intent);
        } catch (Exception e) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:Example+Games"));
            try {
                ctx.startActivity(intent);
            } catch (Exception e1) {
                Toast.makeText(ctx, R.string.error_cant_open_market, Toast.LENGTH_LONG).show();
            }
        }
    }
}
