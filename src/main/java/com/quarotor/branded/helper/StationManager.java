package com.quarotor.branded.helper;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import androidx.media.MediaBrowserServiceCompat.Result;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.Sort;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * The station directory's side of Android Auto: its browse tree (markets, genres, favourites and
 * their stations) and the station that a play picks.
 */
public class StationManager {
    private static final String MARKET_PREFIX = "market:";
    private static final String GENRE_PREFIX = "genre:";
    private static final String PREFERENCES = "stations";
    private static final String STREAM_URL = "streamUrl";

    public static void generateAndroidAutoMarketItems(Result<List<MediaItem>> result, List<MediaItem> mediaItems) {
        generateGroupItems(MARKET_PREFIX, Station::getMarket, result, mediaItems);
    }

    public static void generateAndroidAutoGenreItems(Result<List<MediaItem>> result, List<MediaItem> mediaItems) {
        generateGroupItems(GENRE_PREFIX, Station::getGenre, result, mediaItems);
    }

    /**
     * One browsable item for each group of the stored stations, A to Z; its media id is the
     * prefix and the group's name.
     */
    private static void generateGroupItems(String prefix, Function<Station, String> group,
                                           Result<List<MediaItem>> result, List<MediaItem> mediaItems) {
        Realm realm = Realm.getDefaultInstance();
        Set<String> names = new TreeSet<>();
        for (Station station : realm.where(Station.class).findAll()) {
            names.add(group.apply(station));
        }
        realm.close();
        for (String name : names) {
            mediaItems.add(Utility.mediaItem(prefix + name, name, MediaItem.FLAG_BROWSABLE));
        }
        result.sendResult(mediaItems);
    }

    /**
     * The favourite stations, or those of the market or genre that parentId names, by name, as
     * playable items whose media id is the station's id.
     */
    public static void generateAndroidAutoStationItems(Result<List<MediaItem>> result, Realm realm, String parentId,
                                                       List<MediaItem> mediaItems, Context context) {
        RealmQuery<Station> stations = realm.where(Station.class);
        String name = parentId.substring(parentId.indexOf(':') + 1);
        if (parentId.equals(AndroidAutoService.FAVORITES_MEDIA_ID)) {
            stations = stations.equalTo("favorite", true);
        }
        else if (parentId.startsWith(MARKET_PREFIX)) {
            stations = stations.equalTo("market", name);
        }
        else {
            stations = stations.equalTo("genre", name);
        }
        for (Station station : stations.findAll().sort("name", Sort.ASCENDING)) {
            mediaItems.add(Utility.mediaItem(station.getId(), station.getName(), MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    /**
     * Saves the stream URL of the station stationId for StreamService's next play. An unknown id
     * saves nothing.
     */
    public static void saveStreamUrl(String stationId) {
        Realm realm = Realm.getDefaultInstance();
        Station station = realm.where(Station.class).equalTo("id", stationId).findFirst();
        if (station != null) {
            BrandedApplication.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString(STREAM_URL, station.getStreamURL()).apply();
        }
        realm.close();
    }

    /**
     * The stream that StreamService plays: the saved station's, else the branded station's.
     */
    public static String getStreamUrl(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(STREAM_URL, context.getString(R.string.stream_url));
    }
}
