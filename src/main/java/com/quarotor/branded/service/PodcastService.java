package com.quarotor.branded.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import androidx.media.MediaBrowserServiceCompat.Result;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.BrandedApplication.PlayerType;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/**
 * Plays the selected podcast in the foreground: ACTION_PLAYER_PLAY_REMOTE from its start,
 * ACTION_PLAYER_PLAY resumes it, ACTION_PLAYER_STOP pauses it, and ACTION_PLAYER_FORWARD and
 * _BACKWARD move it 30 seconds. The notification's buttons go to
 * NotificationPodcastPlayerBroadcastReceiver. It also serves the podcasts' part of the Android Auto
 * browse tree.
 */
public class PodcastService extends StreamService {
    private static final int JUMP_MILLISECONDS = 30000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        startForeground(2, buildNotification(podcast != null ? podcast.getTitle() : getString(R.string.app_name),
                NotificationPodcastPlayerBroadcastReceiver.class));
        String action = intent.getAction();
        if ("com.quarotor.b93.ACTION_PLAYER_PLAY_REMOTE".equals(action) || ACTION_PLAY.equals(action) && mediaPlayer == null) {
            if (podcast != null) {
                play(podcast.getPodcastURL());
            }
        }
        else if (mediaPlayer != null) {
            if (ACTION_PLAY.equals(action)) {
                mediaPlayer.start();
                setPlaying(true);
            }
            else if (ACTION_STOP.equals(action)) {
                mediaPlayer.pause();
                setPlaying(false);
            }
            else if ("com.quarotor.b93.ACTION_PLAYER_FORWARD".equals(action)) {
                jump(JUMP_MILLISECONDS);
            }
            else if ("com.quarotor.b93.ACTION_PLAYER_BACKWARD".equals(action)) {
                jump(-JUMP_MILLISECONDS);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Moves the podcast by milliseconds, within its start and end.
     */
    private void jump(int milliseconds) {
        int position = mediaPlayer.getCurrentPosition() + milliseconds;
        mediaPlayer.seekTo(Math.max(0, Math.min(position, mediaPlayer.getDuration())));
    }

    @Override
    protected void setPlaying(boolean playing) {
        BrandedApplication.getContext().setPodcastPlaying(playing);
        if (playing) {
            BrandedApplication.getContext().setCurrentPlayer(PlayerType.PODCASTS);
        }
    }

    /**
     * The Podcasts node: one browsable item a playlist, whose media id is the playlist's id.
     */
    public static void generateAndroidAutoPlaylistItems(Result<List<MediaItem>> result, Realm realm,
                                                        RealmResults<PodcastPlaylist> playlists,
                                                        List<MediaItem> mediaItems, Context context) {
        for (PodcastPlaylist playlist : playlists) {
            mediaItems.add(Utility.mediaItem(playlist.getId(), playlist.getTitle(), MediaItem.FLAG_BROWSABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    /**
     * A playlist's node: its podcasts as playable items, whose media id is the podcast's id.
     */
    public static void generateAndroidAutoPodcastItems(Result<List<MediaItem>> result, Realm realm, String parentId,
                                                       List<MediaItem> mediaItems, Context context) {
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentId).findAll()) {
            mediaItems.add(Utility.mediaItem(podcast.getPodcastId(), podcast.getTitle(), MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }
}
