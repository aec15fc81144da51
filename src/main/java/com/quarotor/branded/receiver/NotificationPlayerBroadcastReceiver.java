/*
 * Turns the player notification's play and stop broadcasts into commands for StreamService. Each
 * broadcast starts the service with the matching play or stop action and logs a streaming player
 * event tagged "lock screen".
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action string falls through both branches, so nothing is sent to the service
        // and nothing is logged.
        if (context != null && intent != null) {

            if (intent.getAction().equals("com.quarotor.b93.BROADCAST_PLAYER_STOP")) {
                Intent stopIntent = new Intent(context, StreamService.class);
                stopIntent.setAction("com.quarotor.b93.ACTION_PLAYER_STOP");
                // ContextCompat picks startForegroundService on newer Android releases and plain
                // startService on older ones, so this works while the app is in the background.
                ContextCompat.startForegroundService(context, stopIntent);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
            }

            else if (intent.getAction().equals("com.quarotor.b93.BROADCAST_PLAYER_PLAY")) {
                Intent playIntent = new Intent(context, StreamService.class);
                playIntent.setAction("com.quarotor.b93.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, playIntent);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
            }

        }

    }
}
