/*
 * Hands every broadcast it receives to StoryReaderService unchanged, re-targeting the same intent
 * so its action and extras reach the service.
 */
package ru.zalrator.tayga.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.zalrator.tayga.service.StoryReaderService;

public class StoryProcessReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, StoryReaderService.class);
        context.startService(intent);
    }
}
