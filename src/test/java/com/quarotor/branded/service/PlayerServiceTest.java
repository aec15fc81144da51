/*
 * Runs the live-stream and podcast player services under Robolectric, driving each through start
 * commands whose intent action names the player action. After each command the tests check the
 * media player's shadow state and position, the application's playing flags and current player
 * type, and the buttons on the service's notification. setUp registers fake media lengths with
 * ShadowMediaPlayer and resets the shared Realm store to one podcast before each test. Every
 * command goes through start, which idles the main looper before returning the service, and
 * buttons flattens the last foreground notification's actions into one string for a single
 * equality check.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.BrandedApplication.PlayerType;
import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * The services update this application object's playing flags and current player type, and the
     * tests read them back from it.
     */
    private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // MediaInfo takes a duration and a preparation delay in milliseconds, so the live URL gets
        // one hour and u1 fifty seconds, both prepared without delay, which gives the seek checks
        // below known bounds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/live"), new MediaInfo(3600000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("u1"), new MediaInfo(50000, 0));
        // The Realm store is static and shared by every instance, so clearing it first keeps rows
        // from an earlier test out.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.deleteAll();
            realm.copyToRealm(new Podcast("p1", "u1", "Episode 1", "l1"));
        });
    }

    private static <T extends StreamService> T start(ServiceController<T> controller, String action) {
        // Every command passes flags 0 and start id 1; only the action suffix differs between
        // commands.
        controller.withIntent(new Intent("com.quarotor.b93.ACTION_PLAYER_" + action)).startCommand(0, 1);
        // Idling the main looper runs whatever the command posted there before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Each notification button's broadcast, as "receiver action;".
     */
    private static String buttons(StreamService service) {
        StringBuilder buttons = new StringBuilder();
        for (Notification.Action button : shadowOf(service).getLastForegroundNotification().actions) {
            Intent intent = shadowOf(button.actionIntent).getSavedIntent();
            // getShortClassName is relative to the package, which is why the expected strings
            // start with a dot.
            buttons.append(intent.getComponent().getShortClassName()).append(' ').append(intent.getAction()).append(';');
        }
        // Dropping the prefix turns com.quarotor.b93.BROADCAST_PLAYER_PLAY into PLAY.
        return buttons.toString().replace("com.quarotor.b93.BROADCAST_PLAYER_", "");
    }

    @Test
    public void streamServicePlaysAndStopsTheLiveStream() {
        ServiceController<StreamService> controller = Robolectric.buildService(StreamService.class).create();
        StreamService service = start(controller, "PLAY");
        assertEquals(State.STARTED, shadowOf(service.mediaPlayer).getState());
        assertEquals(DataSource.toDataSource("http://localhost:8000/live"), shadowOf(service.mediaPlayer).getDataSource());
        assertTrue(app.isPlaying());
        assertEquals(PlayerType.LISTENLIVE, app.getCurrentPlayer());
        assertEquals(".receiver.NotificationPlayerBroadcastReceiver PLAY;.receiver.NotificationPlayerBroadcastReceiver STOP;",
                buttons(service));

        start(controller, "STOP");
        // Stopping the live stream releases the player and leaves the field null.
        assertNull(service.mediaPlayer);
        assertFalse(app.isPlaying());
    }

    @Test
    public void podcastServicePlaysPausesAndJumpsWithinThePodcast() {
        app.setSelectedPodcastURL("u1");
        ServiceController<PodcastService> controller = Robolectric.buildService(PodcastService.class).create();
        PodcastService service = start(controller, "PLAY_REMOTE");
        ShadowMediaPlayer player = shadowOf(service.mediaPlayer);
        assertEquals(State.STARTED, player.getState());
        assertTrue(app.isPodcastPlaying());
        assertEquals(PlayerType.PODCASTS, app.getCurrentPlayer());
        assertEquals(".receiver.NotificationPodcastPlayerBroadcastReceiver PLAY;.receiver.NotificationPodcastPlayerBroadcastReceiver STOP;",
                buttons(service));

        // From position 0, FORWARD moves to 30000 and BACKWARD goes back to 0.
        start(controller, "FORWARD");
        assertEquals(30000, service.mediaPlayer.getCurrentPosition());
        start(controller, "BACKWARD");
        assertEquals(0, service.mediaPlayer.getCurrentPosition());

        // Stopping a podcast only pauses it, so the same shadow player resumes on PLAY.
        start(controller, "STOP");
        assertEquals(State.PAUSED, player.getState());
        assertFalse(app.isPodcastPlaying());
        start(controller, "PLAY");
        assertEquals(State.STARTED, player.getState());
        assertTrue(app.isPodcastPlaying());

        // Two jumps from 0 would reach 60000, but the position is expected to stay at the 50000
        // length set in setUp, and the podcast is no longer marked as playing.
        start(controller, "FORWARD");
        start(controller, "FORWARD");
        assertEquals(50000, service.mediaPlayer.getCurrentPosition());
        assertFalse(app.isPodcastPlaying());
    }
}
