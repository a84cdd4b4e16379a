package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plays a radio stream with MediaPlayer and reads the stream's ICY title (artist and song).
 */
public class StreamPlayer {

    public interface Listener {
        void onError();

        void onPrepared();

        void onComplete();

        /**
         * A new title while playing; null when the stream stopped naming one.
         */
        void onMetadata(TrackInfo trackInfo);
    }

    public static class TrackInfo {
        public String song;
        public String artist;
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler mainHandler;
    private Listener listener;
    private String url;
    private volatile boolean released;
    private volatile String lastTitle;
    private volatile HttpURLConnection watchConnection;
    private volatile HttpURLConnection infoConnection;

    public StreamPlayer(Context context) {
        mainHandler = new Handler(context.getMainLooper());
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        mediaPlayer.setOnPreparedListener(mp -> {
            if (listener != null) {
                listener.onPrepared();
            }
            if (!released) {
                watchTitles();
            }
        });
        // Handled here, so MediaPlayer does not follow an error with onCompletion.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            if (listener != null) {
                listener.onError();
            }
            return true;
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            if (listener != null) {
                listener.onComplete();
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts loading the stream; the listener hears onPrepared or onError.
     */
    public void prepare(String url) throws IOException {
        this.url = url;
        mediaPlayer.setDataSource(url);
        mediaPlayer.prepareAsync();
    }

    public void start() {
        mediaPlayer.start();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public boolean isPlaying() {
        return !released && mediaPlayer.isPlaying();
    }

    public void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    /**
     * Releases the player and stops watching and reading the stream's title.
     */
    public void release() {
        released = true;
        for (HttpURLConnection connection : new HttpURLConnection[]{watchConnection, infoConnection}) {
            if (connection != null) {
                connection.disconnect();
            }
        }
        mediaPlayer.release();
    }

    /**
     * Reads the stream's current title over a connection of its own; blocks, so call it off the
     * main thread. Null when the stream names no title or the player is released.
     */
    public TrackInfo getTrackInfo() throws IOException {
        HttpURLConnection connection = open(url);
        infoConnection = connection;
        try {
            if (released) {
                return null;
            }
            IcyReader reader = new IcyReader(connection);
            if (!reader.hasTitles()) {
                return null;
            }
            String title = reader.nextTitle();
            if (title == null || released) {
                return null;
            }
            lastTitle = title;
            return toTrackInfo(title);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Keeps one connection to the stream open on a background thread and hands each new title
     * to the listener on the main thread, until release.
     */
    private void watchTitles() {
        ThreadPools.getInstance().backgroundExecutor().execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = open(url);
                watchConnection = connection;
                if (released) {
                    return;
                }
                IcyReader reader = new IcyReader(connection);
                while (!released && reader.hasTitles()) {
                    String title = reader.nextTitle();
                    if (title != null && !title.equals(lastTitle)) {
                        // The first title is getTrackInfo's to report; the watcher reports changes.
                        boolean first = lastTitle == null;
                        lastTitle = title;
                        if (first) {
                            continue;
                        }
                        TrackInfo info = toTrackInfo(title);
                        mainHandler.post(() -> {
                            if (!released && listener != null) {
                                listener.onMetadata(info);
                            }
                        });
                    }
                }
            } catch (IOException e) {
                // The stream ended or release closed the connection.
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Icy-MetaData", "1");
        return connection;
    }

    /**
     * "Artist - Song" split on the first " - "; without one the whole title is the song.
     */
    private static TrackInfo toTrackInfo(String title) {
        if (title.isEmpty()) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        int separator = title.indexOf(" - ");
        info.artist = separator < 0 ? "" : title.substring(0, separator).trim();
        info.song = separator < 0 ? title : title.substring(separator + 3).trim();
        return info;
    }

    /**
     * Reads an ICY stream: icy-metaint audio bytes, then a length byte (times 16) and that much
     * metadata, over and over.
     */
    private static final class IcyReader {
        private final int metaInt;
        private final DataInputStream in;
        private final byte[] audio;

        IcyReader(HttpURLConnection connection) throws IOException {
            metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            in = new DataInputStream(connection.getInputStream());
            audio = new byte[Math.max(metaInt, 0)];
        }

        boolean hasTitles() {
            return metaInt > 0;
        }

        /**
         * Skips the audio up to the next metadata block and returns its StreamTitle; null when the
         * block is empty (no change) or names no title.
         */
        String nextTitle() throws IOException {
            in.readFully(audio);
            byte[] block = new byte[in.readUnsignedByte() * 16];
            in.readFully(block);
            String meta = new String(block, StandardCharsets.UTF_8);
            int start = meta.indexOf("StreamTitle='");
            if (start < 0) {
                return null;
            }
            start += "StreamTitle='".length();
            int end = meta.indexOf("';", start);
            // trim() also drops the NUL padding of the block.
            return meta.substring(start, end < 0 ? meta.length() : end).trim();
        }
    }
}
