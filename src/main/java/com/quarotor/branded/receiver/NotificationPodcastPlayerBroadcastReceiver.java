/*
 * Turns the player notification's play and stop broadcasts into commands for PodcastService, but
 * only while the application holds a selected podcast. Each accepted broadcast starts the service
 * with the matching action and logs two analytics events: a general podcast event and a player
 * event tagged "lock screen".
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {

            if (intent.getAction().equals("com.quarotor.b93.BROADCAST_PLAYER_STOP")) {
                // With no selected podcast the broadcast is dropped, so the service gets no
                // command and no analytics are logged.
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent stopIntent = new Intent(context, PodcastService.class);
                    stopIntent.setAction("com.quarotor.b93.ACTION_PLAYER_STOP");
                    ContextCompat.startForegroundService(context, stopIntent);
                    // The general event takes the selected podcast and null as its third argument.
                    // The player event below uses the AUDIO_PAUSE constant for the same action.
                    Analytics.getInstance(context).trackFirebasePodcastEvent("pause",BrandedApplication.getContext().getSelectedPodcast(),null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }

            else if (intent.getAction().equals("com.quarotor.b93.BROADCAST_PLAYER_PLAY")) {
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent playIntent = new Intent(context, PodcastService.class);
                    playIntent.setAction("com.quarotor.b93.ACTION_PLAYER_PLAY");
                    ContextCompat.startForegroundService(context, playIntent);
                    // This mirrors the stop branch, with "play" and AUDIO_PLAYBACK in place of the
                    // pause values.
                    Analytics.getInstance(context).trackFirebasePodcastEvent("play",BrandedApplication.getContext().getSelectedPodcast(),null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }

        }

    }
}
