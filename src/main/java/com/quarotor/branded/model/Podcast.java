/*
 * Realm model of a stored podcast episode: its id, audio URL, title and the id of its playlist,
 * set only through the constructor.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A stored podcast episode, found in the PodcastPlaylist whose id is its playlistId.
 */
public class Podcast extends RealmObject {
    private String podcastId;
    private String podcastURL;
    private String title;
    /**
     * Has no getter; queries match it by the field name playlistId.
     */
    private String playlistId;

    public Podcast(String podcastId, String podcastURL, String title, String playlistId) {
        this.podcastId = podcastId;
        this.podcastURL = podcastURL;
        this.title = title;
        this.playlistId = playlistId;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    public String getTitle() {
        return title;
    }
}
