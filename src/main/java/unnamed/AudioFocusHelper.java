/*
 * Wraps AudioManager focus for the music stream: requestFocus asks for full gain and registers
 * this object as the change listener, abandonFocus gives focus up, and each later focus change
 * from the system is mapped onto one of AudioFocusListener's three callbacks.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests music focus from AudioManager and passes its changes on to the listener.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioFocusListener listener;

    public AudioFocusHelper(Context context, AudioFocusListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * True when the music stream was granted focus.
     */
    public boolean requestFocus() {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonFocus() {
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A transient loss reports duck false and a duckable loss reports duck true; any other
        // code, such as a transient gain, matches no case and reaches no callback.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onAudioFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                listener.onAudioFocusLost();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                listener.onAudioFocusDuck(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onAudioFocusDuck(true);
                break;
        }
    }
}
