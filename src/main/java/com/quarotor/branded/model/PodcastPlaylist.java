package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A stored podcast playlist. Its podcasts are the Podcasts whose playlistId is its id.
 */
public class PodcastPlaylist extends RealmObject {
    private String id;
    private String title;

    public PodcastPlaylist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
