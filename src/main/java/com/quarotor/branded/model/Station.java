/*
 * Realm model of a directory station, set through the constructor and read through getters.
 * StationManager groups stations by market and genre, lists the favourites and saves the stream
 * URL of the one played.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A stored station of the directory build.
 */
public class Station extends RealmObject {
    private String id;
    private String name;
    private String market;
    private String genre;
    private String streamURL;
    /**
     * Has no getter; StationManager matches it by the field name favorite.
     */
    private boolean favorite;

    public Station(String id, String name, String market, String genre, String streamURL, boolean favorite) {
        this.id = id;
        this.name = name;
        this.market = market;
        this.genre = genre;
        this.streamURL = streamURL;
        this.favorite = favorite;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMarket() {
        return market;
    }

    public String getGenre() {
        return genre;
    }

    public String getStreamURL() {
        return streamURL;
    }
}
