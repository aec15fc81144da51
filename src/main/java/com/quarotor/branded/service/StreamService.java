/*
 * Foreground service base that owns at most one MediaPlayer at a time. onStartCommand posts the
 * notification, then plays the URL from StationManager or releases the player. play releases any
 * earlier player first, prepares asynchronously and starts on prepare. setPlaying mirrors the
 * state into BrandedApplication, and PodcastService overrides it so the same paths update the
 * podcast state instead. buildNotification is shared, taking the receiver class that its buttons
 * target.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.BrandedApplication.PlayerType;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/**
 * Plays the live stream in the foreground: ACTION_PLAYER_PLAY starts it, ACTION_PLAYER_STOP stops
 * it. The notification's play and stop buttons go to NotificationPlayerBroadcastReceiver.
 * PodcastService plays podcasts on the same base.
 */
public class StreamService extends Service {
    /**
     * Package-private so that PodcastService, in the same package, compares intents against the
     * same action strings.
     */
    static final String ACTION_PLAY = "com.quarotor.b93.ACTION_PLAYER_PLAY";
    static final String ACTION_STOP = "com.quarotor.b93.ACTION_PLAYER_STOP";
    private static final String CHANNEL_ID = "player";

    /**
     * Null before the first play, after release and after a failed setDataSource; subclasses test
     * it for null before using it.
     */
    protected MediaPlayer mediaPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started through startForegroundService, so the notification comes first.
        startForeground(1, buildNotification(getString(R.string.app_name), NotificationPlayerBroadcastReceiver.class));
        if (ACTION_PLAY.equals(intent.getAction())) {
            play(StationManager.getStreamUrl(this));
        }
        else if (ACTION_STOP.equals(intent.getAction())) {
            // Stop releases rather than pauses, so the next play builds a new player and restarts
            // the stream from StationManager's URL.
            release();
            setPlaying(false);
        }
        // START_NOT_STICKY: a killed process does not get this service recreated just to keep it
        // running.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clears the shared flag so BrandedApplication does not report a stream playing after the
        // service is gone.
        release();
        setPlaying(false);
        super.onDestroy();
    }

    /**
     * Plays url from its start on a new MediaPlayer, once that is prepared.
     */
    protected void play(String url) {
        // Dropping any earlier player first keeps a single MediaPlayer and frees its resources.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        // prepareAsync returns at once; playback starts only when this listener fires.
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        // When the media ends the flag clears, but the player is kept until release.
        mediaPlayer.setOnCompletionListener(player -> setPlaying(false));
        try {
            mediaPlayer.setDataSource(url);
        }
        catch (IOException e) {
            // A URL that cannot be set releases the half-built player, leaves mediaPlayer null and
            // reports not playing.
            e.printStackTrace();
            release();
            setPlaying(false);
            return;
        }
        mediaPlayer.prepareAsync();
        // Set before preparing finishes, so the shared flag already says playing while the stream
        // loads.
        setPlaying(true);
    }

    protected void release() {
        // A second call finds null and does nothing; nulling the field lets subclasses tell a
        // released player from a live one.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Keeps BrandedApplication's state: a stream that starts is the current player.
     */
    protected void setPlaying(boolean playing) {
        BrandedApplication.getContext().setPlaying(playing);
        if (playing) {
            BrandedApplication.getContext().setCurrentPlayer(PlayerType.LISTENLIVE);
        }
    }

    /**
     * The player's notification. Its play and stop buttons broadcast to receiver.
     */
    protected Notification buildNotification(String title, Class<? extends BroadcastReceiver> receiver) {
        // Runs on every build; creating a channel whose id already exists only updates its name.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .addAction(button(android.R.drawable.ic_media_play, "Play", "com.quarotor.b93.BROADCAST_PLAYER_PLAY", receiver))
                .addAction(button(android.R.drawable.ic_media_pause, "Stop", "com.quarotor.b93.BROADCAST_PLAYER_STOP", receiver))
                .build();
    }

    private Notification.Action button(int icon, String title, String action, Class<? extends BroadcastReceiver> receiver) {
        // Both buttons use request code 0; their different actions keep the two PendingIntents
        // apart, since Intent.filterEquals compares actions.
        PendingIntent intent = PendingIntent.getBroadcast(this, 0, new Intent(this, receiver).setAction(action),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(icon, title, intent).build();
    }
}
