/*
 * Robolectric tests of AndroidAutoService as the car sees it. A MediaBrowserCompat connected to it
 * browses the tree, and commands reach the session's callback stub by reflection. The branded
 * build shows Listen Live and the stored playlists. Setting the radiopup meta-data switches to the
 * directory build, which shows markets, genres and favourites. Each test checks which service
 * starts with which action, the shared player state in BrandedApplication and the analytics events
 * logged.
 */
package com.quarotor.branded.service;

import static com.quarotor.branded.TestSupport.assertStarted;
import static com.quarotor.branded.TestSupport.events;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.BrandedApplication.PlayerType;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.model.Station;

import io.realm.Realm;
import io.realm.RealmObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {
    private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();
    /**
     * Connected in setUp; every children call subscribes through it.
     */
    private MediaBrowserCompat browser;

    @Before
    public void setUp() {
        // Starts each test with an empty store, so the root shows only Listen Live until playlists
        // are stored.
        Realm.getDefaultInstance().deleteAll();
        // Built by Robolectric so that onCreate runs; the test binds the returned binder itself
        // instead of starting the service.
        AndroidAutoService service = Robolectric.buildService(AndroidAutoService.class).create().get();
        ComponentName component = new ComponentName(app, AndroidAutoService.class);
        // Robolectric hands this binder to any bind for the component, which is how the browser
        // below reaches the service.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // The connection completes on the main looper.
        idle();
        // Clears whatever was recorded while connecting, so assertStarted reads only the services
        // the test's own commands start.
        shadowOf(app).clearStartedServices();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void store(RealmObject... objects) {
        // All the objects are copied into the default Realm in one transaction.
        Realm.getDefaultInstance().executeTransaction(realm -> Arrays.stream(objects).forEach(realm::copyToRealm));
    }

    /**
     * The children of parentId (the root when null), each as "mediaId title", with "/" after a
     * browsable one.
     */
    private List<String> children(String parentId) {
        List<String> children = new ArrayList<>();
        // A null parent subscribes to the root id the service returned on connect.
        browser.subscribe(parentId == null ? browser.getRoot() : parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaItem> items) {
                for (MediaItem item : items) {
                    children.add(item.getMediaId() + " " + item.getDescription().getTitle() + (item.isBrowsable() ? "/" : ""));
                }
            }
        });
        // Children arrive on the main looper, so the list fills only after idle; with nothing
        // stored, the root gives [listenLiveMediaId Listen Live].
        idle();
        return children;
    }

    /**
     * Calls what the system calls on the session when Android Auto sends a command.
     */
    private void command(String name, Object... args) throws Exception {
        // mCbStub is the framework session's internal callback stub, read by reflection because it
        // is not public.
        Object stub = ReflectionHelpers.getField(app.getmSession().getMediaSession(), "mCbStub");
        // The stub's methods take a caller package name and two ints ahead of the command's own
        // arguments, given here as that package and two zeros.
        Object[] all = Stream.concat(Stream.of("com.google.android.projection.gearhead", 0, 0), Arrays.stream(args)).toArray();
        for (Method method : stub.getClass().getMethods()) {
            // Matching on count picks among overloads: onPlayFromMediaId with its two arguments
            // needs a five-parameter method; every match is invoked.
            if (method.getName().equals(name) && method.getParameterCount() == all.length) {
                method.invoke(stub, all);
            }
        }
        // The session handles the command on the main looper; idle runs it before the asserts.
        idle();
    }

    private void mediaButton(int action, int keyCode) throws Exception {
        // onMediaButton takes the button intent, then an int and a null; the tests vary only the
        // key event's action and code.
        command("onMediaButton", new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)), 0, null);
    }

    private void storePlaylists() {
        // l2 is stored before l1, yet the browse assert expects l1 first; p3 belongs to l2, so l1
        // lists only p1 and p2.
        store(new PodcastPlaylist("l2", "Sports"), new PodcastPlaylist("l1", "Morning Show"),
                new Podcast("p1", "u1", "Episode 1", "l1"), new Podcast("p2", "u2", "Episode 2", "l1"),
                new Podcast("p3", "u3", "Match", "l2"));
    }

    @Test
    public void brandedBrowseTreeShowsLiveAndStoredPlaylists() {
        // The Podcasts node appears only once a playlist is stored.
        assertEquals(List.of("listenLiveMediaId Listen Live"), children(null));
        storePlaylists();
        assertEquals(List.of("listenLiveMediaId Listen Live", "podcastsMediaId Podcasts/"), children(null));
        assertEquals(List.of("l1 Morning Show/", "l2 Sports/"), children("podcastsMediaId"));
        assertEquals(List.of("p1 Episode 1", "p2 Episode 2"), children("l1"));
    }

    @Test
    public void brandedPlayFromMediaIdStartsLiveOrTheStoredPodcast() throws Exception {
        storePlaylists();
        // Listen Live starts StreamService with PLAY; a podcast id selects that podcast and starts
        // PodcastService with PLAY_REMOTE; an unknown id starts nothing.
        command("onPlayFromMediaId", "listenLiveMediaId", null);
        assertStarted(StreamService.class, "PLAY");
        command("onPlayFromMediaId", "p2", null);
        assertStarted(PodcastService.class, "PLAY_REMOTE");
        assertEquals("p2", app.getSelectedPodcast().getPodcastId());
        command("onPlayFromMediaId", "unknown", null);
        assertStarted(null, null);
    }

    @Test
    public void playAndStopFollowTheCurrentPlayerAndLogInTheCar() throws Exception {
        // The current player is still the default LISTENLIVE, so play goes to StreamService.
        command("onPlay");
        assertStarted(StreamService.class, "PLAY");
        // Stop with nothing playing starts nothing; once the stream plays, pause sends STOP to
        // StreamService.
        command("onStop");
        assertStarted(null, null);
        app.setPlaying(true);
        command("onPause");
        assertStarted(StreamService.class, "STOP");
        // Outside car mode these commands log nothing.
        assertEquals("", events());

        // From here in car mode, each command logs a streaming_player event with source android
        // auto, even when it targets PodcastService or starts nothing: play, then pause twice.
        app.setCurrentPlayer(PlayerType.PODCASTS);
        ((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
        command("onPlay");
        assertStarted(PodcastService.class, "PLAY");
        command("onPause");
        assertStarted(null, null);
        app.setPodcastPlaying(true);
        command("onStop");
        assertStarted(PodcastService.class, "STOP");
        assertEquals("streaming_player Bundle[{action=play, source=android auto}]\n"
                + "streaming_player Bundle[{action=pause, source=android auto}]\n"
                + "streaming_player Bundle[{action=pause, source=android auto}]", events());
    }

    @Test
    public void customJumpActionsMovePodcastService() throws Exception {
        // The jump actions go to PodcastService even though the current player is still
        // LISTENLIVE.
        command("onCustomAction", "jumpForward30", null);
        assertStarted(PodcastService.class, "FORWARD");
        command("onCustomAction", "jumpBack30", null);
        assertStarted(PodcastService.class, "BACKWARD");
    }

    @Test
    public void mediaButtonsActOnKeyDownAndTheToggleLogs() throws Exception {
        // Play/pause toggles on the shared playing flag: off sends PLAY, on sends STOP, each
        // logged with source lock screen.
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertStarted(StreamService.class, "PLAY");
        app.setPlaying(true);
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertStarted(StreamService.class, "STOP");
        assertEquals("streaming_player Bundle[{action=play, source=lock screen}]\n"
                + "streaming_player Bundle[{action=pause, source=lock screen}]", events());
        // The stop key sends STOP; below, a key-up and the next-track key start nothing.
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
        assertStarted(StreamService.class, "STOP");
        mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertStarted(null, null);
        // With the podcast playing and current, the same toggle stops PodcastService instead.
        app.setPlaying(false);
        app.setPodcastPlaying(true);
        app.setCurrentPlayer(PlayerType.PODCASTS);
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertStarted(PodcastService.class, "STOP");
    }

    private void directoryBuild() throws PackageManager.NameNotFoundException {
        // Sets the radiopup flag that Utility.isRadiopup reads, then stores three stations: two in
        // Boston, two Rock, one favourite.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("radiopup", true);
        store(new Station("s1", "Hits 101", "Boston", "Pop", "u1", true),
                new Station("s2", "Rock 92", "Austin", "Rock", "u2", false),
                new Station("s3", "Mix 104", "Boston", "Rock", "u3", false));
    }

    @Test
    public void directoryBrowseTreeShowsMarketsGenresAndFavorites() throws Exception {
        directoryBuild();
        // The directory root has three browsable nodes and no Listen Live item.
        assertEquals(List.of("marketsMediaId Browse A-Z/", "genresMediaId Genres/", "favoritesMediaId Favorites/"),
                children(null));
        // Groups list A to Z with ids of market: or genre: plus the name; Austin comes before
        // Boston.
        assertEquals(List.of("market:Austin Austin/", "market:Boston Boston/"), children("marketsMediaId"));
        assertEquals(List.of("genre:Pop Pop/", "genre:Rock Rock/"), children("genresMediaId"));
        // Stations list by name, so Hits 101 comes before Mix 104, and in Rock, Mix 104 comes
        // before Rock 92.
        assertEquals(List.of("s1 Hits 101", "s3 Mix 104"), children("market:Boston"));
        assertEquals(List.of("s3 Mix 104", "s2 Rock 92"), children("genre:Rock"));
        assertEquals(List.of("s1 Hits 101"), children("favoritesMediaId"));
    }

    @Test
    public void directoryPlaySavesTheStationsStream() throws Exception {
        directoryBuild();
        // Playing s2 saves its stream URL u2 and starts StreamService; an unknown id leaves u2
        // saved.
        command("onPlayFromMediaId", "s2", null);
        assertStarted(StreamService.class, "PLAY");
        assertEquals("u2", StationManager.getStreamUrl(app));
        command("onPlayFromMediaId", "unknown", null);
        assertEquals("u2", StationManager.getStreamUrl(app));
    }
}
