package com.sytenia.geardev.musiccontroller;

/**
 * One track of the phone's music library. Gson sends it to the Gear as it is, so the field names
 * are the names on the wire.
 */
public class Song {
    private int id;
    private String name;
    private String artist;
    // path of the file
    private String data;
    private int duration;
    // "true" when the song is a favorite, set before the song is sent as song_position
    private String fv;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFv(String fv) {
        this.fv = fv;
    }
}
