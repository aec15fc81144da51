package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * The application. It holds what the players, the receivers and Android Auto share: the one
 * MediaSession, the selected podcast, which player is current and whether each one plays.
 */
public class BrandedApplication extends Application {
    public enum PlayerType { LISTENLIVE, PODCASTS }

    private static BrandedApplication instance;

    private MediaSessionCompat mSession;
    private String selectedPodcastURL;
    private boolean playing;
    private boolean podcastPlaying;
    private PlayerType currentPlayer = PlayerType.LISTENLIVE;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static BrandedApplication getContext() {
        return instance;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    /**
     * The stored podcast whose URL is the selected one, or null.
     */
    public Podcast getSelectedPodcast() {
        return Realm.getDefaultInstance().where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
    }

    /**
     * Whether the live stream plays.
     */
    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    /**
     * The player that played last: the one that play resumes.
     */
    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }
}
