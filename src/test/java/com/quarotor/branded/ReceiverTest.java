/*
 * Robolectric tests of the two notification receivers and of
 * BrandedApplication.getSelectedPodcast. Each test sends an explicit broadcast and runs the main
 * looper. It then reads back the started service through TestSupport.assertStarted and the logged
 * analytics through TestSupport.events. setUp leaves the Realm holding one podcast, p1, so
 * selection by its URL can find it.
 */
package com.quarotor.branded;

import static com.quarotor.branded.TestSupport.assertStarted;
import static com.quarotor.branded.TestSupport.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    /**
     * The application Robolectric built for the test, used both to broadcast and to read or set
     * the shared player state.
     */
    private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clearing the store first keeps the tests independent, since a podcast left by another
        // test could change what a URL selects.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.deleteAll();
            realm.copyToRealm(new Podcast("p1", "http://localhost:8000/p1.mp3", "Episode 1", "l1"));
        });
    }

    private void broadcast(Class<?> receiver, String action) {
        // Tests pass the action without the com.quarotor.b93. prefix that the receivers and
        // services use.
        app.sendBroadcast(new Intent(app, receiver).setAction("com.quarotor.b93." + action));
        // Broadcasts are delivered on the main looper; idling it runs the receiver before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamReceiverStartsStreamServiceAndLogsTheTap() {
        broadcast(NotificationPlayerBroadcastReceiver.class, "BROADCAST_PLAYER_PLAY");
        assertStarted(StreamService.class, "PLAY");
        broadcast(NotificationPlayerBroadcastReceiver.class, "BROADCAST_PLAYER_STOP");
        assertStarted(StreamService.class, "STOP");
        broadcast(NotificationPlayerBroadcastReceiver.class, "OTHER");
        // An unknown action starts nothing and logs nothing, so the event list holds only the play
        // and pause taps.
        assertStarted(null, null);
        assertEquals("streaming_player Bundle[{action=play, source=lock screen}]\n"
                + "streaming_player Bundle[{action=pause, source=lock screen}]", events());
    }

    @Test
    public void podcastReceiverActsOnlyOnASelectedPodcast() {
        broadcast(NotificationPodcastPlayerBroadcastReceiver.class, "BROADCAST_PLAYER_PLAY");
        // With no podcast selected, a play tap starts no service and logs no event.
        assertStarted(null, null);
        assertEquals("", events());

        app.setSelectedPodcastURL("http://localhost:8000/p1.mp3");
        broadcast(NotificationPodcastPlayerBroadcastReceiver.class, "BROADCAST_PLAYER_PLAY");
        assertStarted(PodcastService.class, "PLAY");
        broadcast(NotificationPodcastPlayerBroadcastReceiver.class, "BROADCAST_PLAYER_STOP");
        assertStarted(PodcastService.class, "STOP");
        // Each tap logs two events: a podcast action, then a player event with source lock screen,
        // both carrying p1's id and title.
        assertEquals("podcast Bundle[{action=play, podcast_title=Episode 1, podcast_id=p1}]\n"
                + "audio_playback Bundle[{podcast_title=Episode 1, source=lock screen, podcast_id=p1}]\n"
                + "podcast Bundle[{action=pause, podcast_title=Episode 1, podcast_id=p1}]\n"
                + "audio_pause Bundle[{podcast_title=Episode 1, source=lock screen, podcast_id=p1}]", events());
    }

    @Test
    public void selectedPodcastIsTheStoredOneWithItsUrl() {
        app.setSelectedPodcastURL("http://localhost:8000/p1.mp3");
        assertEquals("p1", app.getSelectedPodcast().getPodcastId());
        app.setSelectedPodcastURL("http://localhost:8000/unknown.mp3");
        // A URL that matches no stored podcast gives null rather than throwing.
        assertNull(app.getSelectedPodcast());
    }
}
