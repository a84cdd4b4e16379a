package br.com.dalrinex.kradio.model;

import android.text.TextUtils;

/**
 * The station as the playback session sees it: its fixed details and the track now playing.
 */
public class RadioModel {
    private final long id;
    private final String name;
    private final String image;
    private String song, artist;

    public RadioModel(long id, String name, String image) {
        this.id = id;
        this.name = name;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getSong() {
        return song;
    }

    public void setSong(String song) {
        this.song = song;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * The notification's line: song and artist joined by " - ", or the song alone without an artist.
     */
    public String getMetaData() {
        return TextUtils.isEmpty(artist) ? song : song + " - " + artist;
    }

    /**
     * The image the model was made with, whatever the key.
     */
    public String getArtWork(String key) {
        return image;
    }
}
