/*
 * Holds the single process-wide description of the radio station: its id, name, image, stream
 * link, display name and location, each with a built-in default, plus now-playing song, artist and
 * song image. Each field has a plain getter and setter. The song and artist fields start null and
 * are filled in from stream metadata by the playback service.
 */
package br.com.dalrinex.kradio.model;

public class Radio {
    // region Singleton
    private static volatile Radio instance;

    /**
     * The field is volatile and checked again inside the lock, so two threads racing here cannot
     * each create an instance, and a thread that skips the lock still sees a fully built one.
     */
    public static Radio getInstance() {
        if (instance == null) {
            synchronized (Radio.class) {
                if (instance == null) {
                    instance = new Radio();
                }
            }
        }
        return instance;
    }
    // endregion

    private long id = 9;
    private String name = "M M", image = "https://lastfm-img2.akamaized.net/i/u/300x300/4128a6eb29f94943c9d206c08e625904", linkRadio = "Outro";
    private String radioName = "Rádio 1";
    private String radioLocation = "Algumm Lugar";

    private Radio() {
    }

    /**
     * Marked transient, so Java serialization skips them; they hold runtime track data only, not
     * station settings.
     */
    private transient String song, songImg, artist;

    /**
     * Returns the same image field as getImage, so setImage changes both.
     */
    public String getArtWork() {
        return image;
    }

    public String getArtist() {
        return artist;
    }

    public long getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getLinkRadio() {
        return linkRadio;
    }

    public String getName() {
        return name;
    }

    public String getRadioLocation() {
        return radioLocation;
    }

    public String getRadioName() {
        return radioName;
    }

    public String getSong() {
        return song;
    }

    public String getSongImg() {
        return songImg;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLinkRadio(String linkRadio) {
        this.linkRadio = linkRadio;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRadioLocation(String radioLocation) {
        this.radioLocation = radioLocation;
    }

    public void setSong(String song) {
        this.song = song;
    }

    public void setSongImg(String songImg) {
        this.songImg = songImg;
    }
}
