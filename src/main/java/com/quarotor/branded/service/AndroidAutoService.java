/*
 * Serves a media browse tree to car clients and turns media session commands into start intents
 * for StreamService (live audio) or PodcastService. onCreate installs a MediaSession that is
 * shared through BrandedApplication, publishes its token, and attaches a callback. That callback
 * handles play, pause, stop, play-by-id, custom jump actions and hardware media keys.
 * Utility.isRadiopup() chooses between two tree layouts: station folders (A-Z, Genres, Favorites)
 * or Listen Live plus podcast playlists. The application's current player type and playing flags
 * decide which service receives resume and stop commands.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.BrandedApplication.PlayerType;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {
    /**
     * onGetRoot returns this id, and onLoadChildren matches it to build the top level of the tree.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    /**
     * This is a playable item. When a client selects it, the id comes back through
     * onPlayFromMediaId and starts the live stream.
     */
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    private static final String MARKETS_MEDIA_ID = "marketsMediaId";
    private static final String GENRES_MEDIA_ID = "genresMediaId";
    public static final String FAVORITES_MEDIA_ID = "favoritesMediaId";
    /**
     * These action names are compared against the action string in onCustomAction.
     */
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";

    protected MediaControllerCompat mController;
    /**
     * This is the same object stored in BrandedApplication, so every instance of this service
     * adopts one existing session instead of creating another.
     */
    protected MediaSessionCompat mSession;
    private MediaSessionCompat.Token mSessionToken;

    /**
     * The session and its token are set up here, before any client can connect and call onGetRoot.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        setupMediaSession();
    }

    private void setupMediaSession() {

        // Build the media button receiver component and pending intent (not used further).
        ComponentName mediaButtonReceiverComponent = new ComponentName(getPackageName(),
                MediaButtonIntentReceiver.class.getName());
        // The PendingIntent uses FLAG_IMMUTABLE because recent Android versions require mutability
        // flags to be stated explicitly.
        Intent mediaButtonBroadcastIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        PendingIntent mbrIntent = PendingIntent.getBroadcast(
                this, 0, mediaButtonBroadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Reuse the application-wide MediaSession, creating it if needed.
        if (BrandedApplication.getContext().getmSession() == null) {
            // The new session is stored on the application so later service instances find it
            // through getmSession().
            mSession = new MediaSessionCompat(this, "tsm media session");
            BrandedApplication.getContext().setmSession(mSession);
        }
        else {
            mSession = BrandedApplication.getContext().getmSession();
        }

        // Instantiate the MediaController for the session.
        mController = new MediaControllerCompat(this, mSession.getSessionToken());

        // Set the FLAGS that dictate MediaController behavior.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Set MediaSession active.
        mSession.setActive(true);

        // Get the SessionToken, used to initialize Client MediaController objects elsewhere.
        mSessionToken = mSession.getSessionToken();
        // MediaBrowserServiceCompat accepts a session token only once per service instance; a
        // second call throws IllegalStateException.
        setSessionToken(mSessionToken);

        // Assign a Callback to the MediaSession.
        mSession.setCallback(mMediaSessionCallback);
    }

    /**
     * Field initializers run when the service is constructed, before onCreate, so this callback
     * already exists when setupMediaSession attaches it.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this))
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
        }

        @Override
        public void onPause() {
            // stopAndroidAuto sends a command only if the current player is actually playing, so a
            // pause while idle does nothing.
            super.onPause();
            System.out.println("PAUSE");
            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this))
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
        }

        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");
            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this))
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);
            playAndroidAuto(mediaId);
            if (Utility.isCarUiMode(AndroidAutoService.this))
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");
            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this))
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);
            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                intent.setAction("com.quarotor.b93.ACTION_PLAYER_BACKWARD");
                try {
                    // An exception thrown by the start call is caught and printed, so it never
                    // reaches the session callback.
                    ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                intent.setAction("com.quarotor.b93.ACTION_PLAYER_FORWARD");
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Intercept the MEDIA_BUTTON Intent, check the KeyEvent,
        // and perform any app-specific actions.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            // Returning false without calling super leaves intents that are not media buttons
            // unhandled here.
            if (mSession == null || !Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonIntent.getAction())) {
                return false;
            }
            // Obtain the KeyEvent.
            KeyEvent keyEvent =
                    mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only ACTION_DOWN is acted on, so one press-and-release runs one command rather than
            // two.
            if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                // Use the ACTION_DOWN rather than ACTION_UP.
                switch (keyEvent.getKeyCode()) {

                    // Define actions for the playback keys.
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        resumeAndroidAuto();
                        return true;

                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        stopAndroidAuto();
                        return true;

                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // The toggle decides from the current player's state. It is the only key
                        // here that logs analytics, and it tags them as "lock screen".
                        if (BrandedApplication.getContext().getCurrentPlayer() == PlayerType.PODCASTS ?
                                BrandedApplication.getContext().isPodcastPlaying() : BrandedApplication.getContext().isPlaying()) {
                            stopAndroidAuto();
                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                        }
                        else {
                            resumeAndroidAuto();
                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                        }
                        return true;

                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        stopAndroidAuto();
                        return true;
                }
            }
            // ACTION_UP events, and keys other than the four listed, are reported as unhandled.
            return false;
        }

    };

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every caller gets the same root, whatever its package or uid, and no root extras are
        // sent.
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaItem>> result) {
        // Branches that finish here close the Realm before sending the result. The favorites,
        // station and podcast helpers are passed the open instance, and this method does not close
        // it for them.
        List<MediaItem> mediaItems = new ArrayList<MediaItem>();
        Realm realm = Realm.getDefaultInstance();
        if (Utility.isRadiopup()) {
            // The root holds three browsable folders. Selecting one makes the client call back
            // here with that folder's id as parentId.
            if (parentId.equals(ROOT_MEDIA_ID)) {
                MediaDescriptionCompat.Builder marketBuilder = new MediaDescriptionCompat.Builder();
                marketBuilder.setMediaId(MARKETS_MEDIA_ID);
                marketBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                marketBuilder.setTitle("Browse A-Z");
                mediaItems.add(new MediaItem(marketBuilder.build(), MediaItem.FLAG_BROWSABLE));
                MediaDescriptionCompat.Builder genreBuilder = new MediaDescriptionCompat.Builder();
                genreBuilder.setMediaId(GENRES_MEDIA_ID);
                genreBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                genreBuilder.setTitle("Genres");
                mediaItems.add(new MediaItem(genreBuilder.build(), MediaItem.FLAG_BROWSABLE));
                MediaDescriptionCompat.Builder favoriteBuilder = new MediaDescriptionCompat.Builder();
                favoriteBuilder.setMediaId(FAVORITES_MEDIA_ID);
                favoriteBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                favoriteBuilder.setTitle("Favorites");
                mediaItems.add(new MediaItem(favoriteBuilder.build(), MediaItem.FLAG_BROWSABLE));
                realm.close();
                result.sendResult(mediaItems);
            }
            else if (parentId.equals(MARKETS_MEDIA_ID)) {
                // The market and genre helpers take no Realm, so the instance is closed before
                // they are called.
                realm.close();
                StationManager.generateAndroidAutoMarketItems(result, mediaItems);
            }
            else if (parentId.equals(GENRES_MEDIA_ID)) {
                realm.close();
                StationManager.generateAndroidAutoGenreItems(result, mediaItems);
            }
            else if (parentId.equals(FAVORITES_MEDIA_ID)) {
                // Favorites and every unrecognised parent id go to the same station helper, which
                // receives the id itself.
                StationManager.generateAndroidAutoStationItems(result, realm, parentId, mediaItems, this);
            }
            else {
                StationManager.generateAndroidAutoStationItems(result, realm, parentId, mediaItems, this);
            }
        }
        else {
            // The playlists are queried on every call in this branch, sorted by title. The result
            // decides whether the root shows a Podcasts folder and is passed to the playlist
            // helper.
            RealmResults<PodcastPlaylist> playlists = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);
            if (parentId.equals(ROOT_MEDIA_ID)) {
                MediaDescriptionCompat.Builder liveBuilder = new MediaDescriptionCompat.Builder();
                liveBuilder.setMediaId(LISTEN_LIVE_MEDIA_ID);
                liveBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                liveBuilder.setTitle("Listen Live");
                // Listen Live is marked playable rather than browsable, so selecting it goes
                // straight to onPlayFromMediaId.
                mediaItems.add(new MediaItem(liveBuilder.build(), MediaItem.FLAG_PLAYABLE));
                // The Podcasts folder appears only when at least one playlist is stored. With zero
                // playlists the root contains only Listen Live.
                if (playlists.size() > 0) {
                    MediaDescriptionCompat.Builder podcastBuilder = new MediaDescriptionCompat.Builder();
                    podcastBuilder.setMediaId(PODCASTS_MEDIA_ID);
                    podcastBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                    podcastBuilder.setTitle("Podcasts");
                    mediaItems.add(new MediaItem(podcastBuilder.build(), MediaItem.FLAG_BROWSABLE));
                }
                realm.close();
                result.sendResult(mediaItems);
            }
            else if (parentId.equals(PODCASTS_MEDIA_ID)) {
                PodcastService.generateAndroidAutoPlaylistItems(result, realm, playlists, mediaItems, this);
            }
            else {
                // Any other parent id is treated as a playlist and passed on to list its podcasts.
                PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItems, this);
            }
        }
    }

    /**
     * The parameter holds the selected media id. In station mode every id is taken as a station:
     * its stream URL is saved, then StreamService is told to play.
     */
    private void playAndroidAuto(String parentId) {
        if (Utility.isRadiopup()) {
            StationManager.saveStreamUrl(parentId);
            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.quarotor.b93.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, intent);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // In podcast mode the Listen Live id starts the stream. Any other id is looked up as a
            // podcastId.
            if (parentId.equals(LISTEN_LIVE_MEDIA_ID)) {
                System.out.println("SHOULD PLAY LISTEN LIVE");
                Intent intent = new Intent(this, StreamService.class);
                intent.setAction("com.quarotor.b93.ACTION_PLAYER_PLAY");
                try {
                    ContextCompat.startForegroundService(this, intent);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                Realm realm = Realm.getDefaultInstance();
                // If no podcast matches the id, nothing is started, and the Realm is still closed
                // below.
                Podcast playlistPodcast = realm.where(Podcast.class).equalTo("podcastId", parentId).findFirst();
                if (playlistPodcast != null) {
                    // The podcast's URL is set as the selection, and playback starts only if the
                    // application then reports a selected podcast.
                    BrandedApplication.getContext().setSelectedPodcastURL(playlistPodcast.getPodcastURL());
                    if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                        System.out.println("SHOULD PLAY PODCAST");
                        Intent intent = new Intent(this, PodcastService.class);
                        // This path uses the PLAY_REMOTE action rather than the plain play action
                        // used by the notification and resume paths.
                        intent.setAction("com.quarotor.b93.ACTION_PLAYER_PLAY_REMOTE");
                        try {
                            ContextCompat.startForegroundService(this, intent);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The URL was read before this close because managed Realm objects cannot be read
                // once their Realm is closed.
                realm.close();
            }
        }
    }

    /**
     * A PODCASTS player gets a podcast play command. Every other player type, including none, is
     * sent to StreamService.
     */
    private void resumeAndroidAuto() {
        if (BrandedApplication.getContext().getCurrentPlayer() == PlayerType.PODCASTS) {
            Intent intent = new Intent(this, PodcastService.class);
            intent.setAction("com.quarotor.b93.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, intent);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.quarotor.b93.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, intent);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A stop is sent only to a player that is both current and playing. For example, a current
     * PODCASTS player that is paused matches neither branch, so nothing is sent.
     */
    private void stopAndroidAuto() {
        if (BrandedApplication.getContext().getCurrentPlayer() == PlayerType.PODCASTS &&
                BrandedApplication.getContext().isPodcastPlaying()) {
            Intent intent = new Intent(this, PodcastService.class);
            intent.setAction("com.quarotor.b93.ACTION_PLAYER_STOP");
            try {
                ContextCompat.startForegroundService(this, intent);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (BrandedApplication.getContext().getCurrentPlayer() == PlayerType.LISTENLIVE &&
                BrandedApplication.getContext().isPlaying()) {
            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.quarotor.b93.ACTION_PLAYER_STOP");
            try {
                ContextCompat.startForegroundService(this, intent);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * true publishes STATE_PLAYING with only pause offered; false publishes STATE_STOPPED with
     * only play offered. Both use position 0 and speed 1.
     */
    protected void toggleMediaPlaybackState(boolean state) {
        PlaybackStateCompat playbackStateCompat;

        if (state) {
            // Play the item
            playbackStateCompat = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PAUSE)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1)
                    .build();
        } else {
            // Stopped
            playbackStateCompat = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1)
                    .build();
        }

        // This needs mSession, which is set only after onCreate has run.
        mSession.setPlaybackState(playbackStateCompat);
    }

    /**
     * Broadcast Receiver that handles the MEDIA_BUTTON intent and aborts the broadcast.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {
        /**
         * The receiver keeps only the most recent key event and replaces it on each media-button
         * broadcast.
         */
        private KeyEvent event;

        public MediaButtonIntentReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with another action are ignored, and so are media-button intents without
            // a KeyEvent extra.
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                return;
            }
            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }
            try {
                // This prints the key event's action code, such as down or up.
                System.out.println(event.getAction());
            }
            catch (Exception e) {
            }
            // For an ordered broadcast this stops delivery to lower-priority receivers.
            abortBroadcast();
        }
    }

}
