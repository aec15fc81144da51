/*
 * Wraps one FirebaseAnalytics in a lazily built singleton and turns player actions into logged
 * events. Live stream actions go under streaming_player, podcast actions under podcast, and
 * podcast player events under their enum name in lower case. The two podcast kinds share
 * podcastParams, so both carry the episode's id and title. The Context arguments of the tracking
 * methods are not read.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

import java.util.Locale;

/**
 * Sends the app's player events to Firebase Analytics, each with what it was given as parameters.
 */
public class Analytics {
    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static Analytics instance;

    private final FirebaseAnalytics firebaseAnalytics;

    private Analytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Synchronized so that two first callers build only one instance; it is built from the
     * application context, not from the caller's activity or service.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A live stream action ("play", "pause") and where it came from ("lock screen", "android auto").
     */
    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        firebaseAnalytics.logEvent("streaming_player", params);
    }

    /**
     * A podcast action; label is logged when set.
     */
    public void trackFirebasePodcastEvent(String action, Podcast podcast, String label, Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("action", action);
        // A null label is left out of the bundle rather than stored as a null value.
        if (label != null) {
            params.putString("label", label);
        }
        firebaseAnalytics.logEvent("podcast", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("source", source);
        // AUDIO_PLAYBACK is logged as audio_playback and AUDIO_PAUSE as audio_pause; Locale.ROOT
        // keeps the lowering the same whatever the device language.
        firebaseAnalytics.logEvent(event.name().toLowerCase(Locale.ROOT), params);
    }

    /**
     * A null podcast throws NullPointerException here, so callers must pass a podcast that was
     * found.
     */
    private static Bundle podcastParams(Podcast podcast) {
        Bundle params = new Bundle();
        params.putString("podcast_id", podcast.getPodcastId());
        params.putString("podcast_title", podcast.getTitle());
        return params;
    }
}
