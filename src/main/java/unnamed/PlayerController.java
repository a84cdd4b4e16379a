package unnamed;

import java.util.Collections;
import java.util.List;

import br.com.dalrinex.kradio.model.RadioModel;

/**
 * The player state shared by StreamService, which writes it, and the screen, which reads it.
 */
public class PlayerController {
    private static volatile PlayerController instance;

    public static PlayerController getInstance() {
        if (instance == null) {
            synchronized (PlayerController.class) {
                if (instance == null) {
                    instance = new PlayerController();
                }
            }
        }
        return instance;
    }

    private volatile RadioModel currentRadio;
    private volatile StreamPlayer currentPlayer;
    private volatile boolean loading;
    private volatile StreamPlayer.TrackInfo trackInfo;
    private int mode;

    private PlayerController() {
    }

    public void setCurrentRadio(RadioModel radio) {
        currentRadio = radio;
    }

    public void setCurrentPlayer(StreamPlayer player) {
        currentPlayer = player;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setTrackInfo(StreamPlayer.TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The player was released: no player and no track info remain.
     */
    public void clearSession() {
        currentPlayer = null;
        trackInfo = null;
    }

    /**
     * The service stopped: the radio goes too.
     */
    public void endSession() {
        clearSession();
        currentRadio = null;
        loading = false;
    }

    public boolean isPlaying() {
        StreamPlayer player = currentPlayer;
        return player != null && player.isPlaying();
    }

    /**
     * A player exists but neither plays nor loads.
     */
    public boolean isPaused() {
        StreamPlayer player = currentPlayer;
        return player != null && !loading && !player.isPlaying();
    }

    /**
     * A toggle may go to the service: a radio is set and nothing is loading.
     */
    public boolean canToggle() {
        return currentRadio != null && !loading;
    }

    /**
     * The current radio, or an empty list once the session ended.
     */
    public List<RadioModel> getRadioList() {
        RadioModel radio = currentRadio;
        return radio == null ? Collections.emptyList() : Collections.singletonList(radio);
    }

    /**
     * Releases the current player and ends the session.
     */
    public void stop() {
        StreamPlayer player = currentPlayer;
        if (player != null) {
            player.release();
        }
        endSession();
    }

    public StreamPlayer.TrackInfo getMetadata() {
        return trackInfo;
    }

    public RadioModel getCurrentModel() {
        return currentRadio;
    }
}
