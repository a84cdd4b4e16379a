package unnamed;

/**
 * Receives the audio focus changes that AudioFocusHelper sorts out.
 */
public interface AudioFocusListener {
    void onAudioFocusGained();

    void onAudioFocusLost();

    /**
     * duck is true when the loss is transient and playback may go on at a lower volume.
     */
    void onAudioFocusDuck(boolean duck);
}
