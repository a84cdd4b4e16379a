/*
 * Runs a foreground service that plays the station stream held in Radio through a StreamPlayer and
 * keeps a custom notification in step with it. onStartCommand maps package-prefixed actions to
 * toggle, play, stop and connection-lost. A play request goes through startPlayback, then
 * loadStream, which reads the link on a background executor and returns to the main executor, then
 * startStream, which builds the player and prepares it. The listener callbacks then advance the
 * int state, set the volume from the audio-focus level and rebuild the notification. The state,
 * loading flag, focus level and player are shared by all these paths. Every outward event is one
 * broadcast whose KEY_ACTION extra names it.
 */
package br.com.dalrinex.kradio.stream.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import br.com.dalrinex.kradio.MainActivity;
import br.com.dalrinex.kradio.model.Radio;
import br.com.dalrinex.kradio.model.RadioModel;
import br.com.jireh.radioapp002.R;

import unnamed.AudioFocusHelper;
import unnamed.AudioFocusListener;
import unnamed.DeviceSupport;
import unnamed.NetworkUtils;
import unnamed.PlayerController;
import unnamed.ServiceMarker;
import unnamed.StreamPlayer;
import unnamed.ThreadPools;

public class StreamService extends Service implements ServiceMarker, AudioFocusListener {

    /**
     * Set while a stream load is in flight, so startPlayback ignores repeat requests; it is
     * cleared on the main thread after startStream, and by finishPlayback and resetPlayer.
     */
    private boolean loading;
    /**
     * Starts as DISCONNECTED, which togglePlayback treats like PAUSED, so the first toggle starts
     * the stream.
     */
    private int state = StateFlags.DISCONNECTED;
    private NotificationManager notificationManager;
    private AudioFocusHelper focusHelper;
    /**
     * Nothing in this class posts to it; stopService only clears its queue.
     */
    private Handler handler = new Handler();
    private StreamPlayer player;
    /**
     * Set when a toggle arrives while PREPARED, meaning the user paused; onAudioFocusGained then
     * leaves playback paused. restartPlayback and finishPlayback clear it.
     */
    private boolean resumeAfterFocus;
    /**
     * Starts unfocused, so the first updateAudioFocus requests focus.
     */
    private AudioFocus audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
    private RadioModel radioModel;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        //Init audio focus helper.
        focusHelper = new AudioFocusHelper(getApplicationContext(), this);
        // Built once from the Radio singleton and shared with PlayerController, so the UI and the
        // service update the same model object.
        radioModel = new RadioModel(Radio.getInstance().getId(), Radio.getInstance().getName(), Radio.getInstance().getImage());
        PlayerController.getInstance().setCurrentRadio(radioModel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopService releases the player first, so onAudioFocusLost only abandons focus and finds
        // no player to pause.
        stopService();
        onAudioFocusLost();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                final String packageName = getPackageName();
                //Play or Pause playback
                if (action.equalsIgnoreCase(packageName + ".action.ACTION_TOGGLE_PLAYBACK")) {
                    // Both states leave the player released, so a toggle must load a fresh stream
                    // instead of resuming.
                    if (state == StateFlags.COMPLETED || state == StateFlags.CONNECTION_LOST)
                        restartPlayback();
                    else {
                        // For example, a toggle in PREPARED sets this flag to true, and
                        // togglePlayback then pauses.
                        resumeAfterFocus = state == StateFlags.PREPARED;
                        togglePlayback();
                    }
                } else if (action.equalsIgnoreCase(packageName + ".action.ACTION_PLAY")) {
                    // The notification is posted before any loading, so startForeground follows a
                    // startForegroundService call at once.
                    updateNotification();
                    restartPlayback();
                    //Stop Playback
                } else if (action.equalsIgnoreCase(packageName + ".action.ACTION_STOP")) {
                    updateNotification();
                    finishPlayback();
                    //Return action, if connection was lost.
                } else if (action.equals(packageName + ".action.ACTION_CONNECTION_LOST")) {
                    // The state is set before resetPlayer, whose releasePlayer(false) keeps it, so
                    // the next toggle takes the restart branch.
                    state = StateFlags.CONNECTION_LOST;
                    resetPlayer();
                    broadcastAction(".action.ACTION_CONNECTION_LOST");
                }
            }
        }
        // The service is not recreated by the system after being killed.
        return START_NOT_STICKY;
    }

    private void restartPlayback() {
        resumeAfterFocus = false;
        // Passing true makes playRequest reload the stream whatever the current state is.
        playRequest(true);
    }

    private void finishPlayback() {
        loading = false;
        resumeAfterFocus = false;
        // Read before stopService, because releasePlayer(true) resets the state to DISCONNECTED.
        boolean hasError = state == StateFlags.ERROR;
        try {
            stopService();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (hasError) {
            // Listeners get ACTION_ERROR after a failure and ACTION_STOP after a normal stop.
            broadcastAction(".action.ACTION_ERROR");
        } else {
            broadcastAction(".action.ACTION_STOP");
        }
    }

    /**
     * Method to toggle playback mode.
     */
    private void togglePlayback() {
        try {
            // Any other state, such as PREPARED, CONNECTING or ERROR, goes to pausePlayback, which
            // acts only in PREPARED.
            if (state == StateFlags.PAUSED || state == StateFlags.DISCONNECTED) {
                playRequest(false);
            } else {
                pausePlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to pause playback mode
     */
    private void pausePlayback() {
        if (radioModel == null || player == null) {
            state = StateFlags.ERROR;
            finishPlayback();
            return;
        }
        try {
            if (state == StateFlags.PREPARED) {
                // A pause sets DISCONNECTED, so the next toggle goes through startPlayback and
                // reloads the live stream instead of resuming the paused player.
                state = StateFlags.DISCONNECTED;
                if (player != null) {
                    player.pause();
                }
                updateNotification();
                broadcastAction(".action.ACTION_STOP");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to stop service.
     */
    private void stopService() {
        // The order is: drop queued callbacks, release the player and reset the state, then leave
        // the foreground, stop the service and end the controller session.
        handler.removeCallbacksAndMessages(null);
        releasePlayer(true);
        try {
            stopForeground(true);
            stopSelf();
            PlayerController.getInstance().endSession();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to update notification state.
     */
    private void updateNotification() {
        try {
            final String packageName = getPackageName();
            Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 1099 with FLAG_CANCEL_CURRENT replaces the previous content intent on
            // every rebuild.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    1099,
                    resultIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            String channelId = getPackageName() + ".N2";
            String channelName = getPackageName() + "RadioAppChannel";
            // The channel is created on every update; creating a channel whose id already exists
            // does not reset the settings the user has changed.
            if (DeviceSupport.isOreo()) {
                try {
                    NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                    channel.enableLights(true);
                    channel.setLightColor(Color.RED);
                    channel.setShowBadge(true);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationManager.createNotificationChannel(channel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, channelId);
            notification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notification.setSmallIcon(R.drawable.ic_notification_24dp);
            notification.setColor(getResources().getColor(R.color.color_noti_background));
            notification.setShowWhen(false);

            //PendingIntent to Stop playing radio
            Intent stopService = new Intent(this, IntentReceiver.class);
            stopService.setAction(packageName + ".action.ACTION_STOP");
            // Both button intents target IntentReceiver, which forwards them back here as start
            // commands; their different actions keep the two PendingIntents distinct.
            PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 100, stopService, 0);

            //PendingIntent to Play/Pause radio
            Intent playPause = new Intent(this, IntentReceiver.class);
            playPause.setAction(packageName + ".action.ACTION_TOGGLE_PLAYBACK");
            PendingIntent pendingPlayPause = PendingIntent.getBroadcast(this, 100, playPause, 0);

            RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notify_radio);
            remoteView.setOnClickPendingIntent(R.id.btn_stop, stopPendingIntent);
            remoteView.setOnClickPendingIntent(R.id.btn_play, pendingPlayPause);
            remoteView.setTextViewText(R.id.tv_radio_name, radioModel != null ? radioModel.getName() : getString(com.wang.avi.R.string.app_name));

            // The info line falls back in order: a non-empty song gives the model's metadata,
            // otherwise the radio location is used, and without a model or with empty text it
            // shows title_unknown.
            String songInfo = radioModel != null ? Radio.getInstance().getRadioLocation() : getString(R.string.title_unknown);
            if (radioModel != null && !TextUtils.isEmpty(radioModel.getSong())) {
                songInfo = radioModel.getMetaData();
            }
            remoteView.setTextViewText(R.id.tv_info, TextUtils.isEmpty(songInfo) ? getString(R.string.title_unknown) : songInfo);
            // The button icon follows PlayerController.isPlaying at the moment of the rebuild, so
            // it changes only when the notification is rebuilt.
            if (PlayerController.getInstance().isPlaying()) {
                remoteView.setImageViewResource(R.id.btn_play, R.drawable.ic_pause_white_36dp);
            } else {
                remoteView.setImageViewResource(R.id.btn_play, R.drawable.ic_play_arrow_white_36dp);
            }

            notification.setCustomContentView(remoteView);
            notification.setPriority(NotificationCompat.PRIORITY_DEFAULT);

            Notification noti = notification.build();
            noti.contentIntent = pendingIntent;
            // FLAG_NO_CLEAR stops clear-all from removing it; startForeground with id 1099 posts
            // it or replaces the last one.
            noti.flags |= Notification.FLAG_NO_CLEAR;
            startForeground(1099, noti);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private synchronized void startPlayback() {
        // Focus is requested before the loading check, so even a request that is ignored as a
        // duplicate refreshes focus.
        updateAudioFocus();
        if (!loading) {
            state = StateFlags.DISCONNECTED;
            loading = true;
            if (radioModel == null) {
                state = StateFlags.ERROR;
                finishPlayback();
                return;
            }
            if (player != null) {
                releasePlayer(true);
            }
            loadStream();
        }
    }

    private synchronized void loadStream() {
        if (radioModel != null) {
            releasePlayer(true);
            broadcastAction(".action.ACTION_LOADING");
            updateNotification();
            // The controller's loading flag stays true until onPrepared or onError clears it.
            PlayerController.getInstance().setLoading(true);
            // The link is read off the main thread, and startStream runs back on the main
            // executor; loading is cleared only after that, so requests in between are ignored.
            ThreadPools.getInstance().backgroundExecutor().execute(() -> {
                String streamUrl = Radio.getInstance().getLinkRadio();
                ThreadPools.getInstance().mainExecutor().execute(() -> {
                    startStream(streamUrl);
                    loading = false;
                });
            });
        }
    }

    /**
     * Method to update audio focus state.
     */
    private void updateAudioFocus() {
        try {
            // A request is made only when not already FOCUSED; if requestFocus returns false, the
            // focus level stays as it was.
            if (audioFocus != null && audioFocus != AudioFocus.FOCUSED && focusHelper != null && focusHelper.requestFocus()) {
                audioFocus = AudioFocus.FOCUSED;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to play/resume playback mode.
     */
    private void playRequest(boolean play) {
        if (radioModel == null) {
            state = StateFlags.ERROR;
            finishPlayback();
            return;
        }
        // With play true, PREPARED or DISCONNECTED the stream is reloaded; with PAUSED the
        // existing player is resumed through applyVolume without a reload.
        if (state == StateFlags.PREPARED || state == StateFlags.DISCONNECTED || play) {
            startPlayback();
        } else if (state == StateFlags.PAUSED) {
            state = StateFlags.PREPARED;
            updateAudioFocus();
            applyVolume();
            updateNotification();
        }
    }

    private void applyVolume() {
        try {
            // It acts only with a player in PREPARED or PAUSED. No focus pauses playback and
            // returns, a duckable loss gives volume 0.1, and full focus gives 1.0.
            if (player != null && (state == StateFlags.PREPARED || state == StateFlags.PAUSED)) {
                if (audioFocus == AudioFocus.NO_FOCUS_NO_DUCK) {
                    if (player.isPlaying()) {
                        togglePlayback();
                    }
                    return;
                } else if (audioFocus == AudioFocus.NO_FOCUS_CAN_DUCK) {
                    player.setVolume(0.1F);
                } else {
                    player.setVolume(1.0F);
                }
                if (!player.isPlaying()) {
                    player.start();
                }
                // ACTION_PLAY is broadcast even when the player was already playing, such as after
                // a volume change at the end of a duck.
                broadcastAction(".action.ACTION_PLAY");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the stream player and registers its listener.
     */
    private void createPlayer() {
        try {
            // A new player is built for every load, and its listener below drives the state
            // changes.
            player = new StreamPlayer(this);
            player.setListener(new StreamPlayer.Listener() {
                @Override
                public void onError() {
                    try {
                        // Marking ERROR makes finishPlayback broadcast ACTION_ERROR and stop the
                        // service.
                        PlayerController.getInstance().setLoading(false);
                        broadcastAction(".action.ACTION_DIMINISH_LOADING");
                        state = StateFlags.ERROR;
                        finishPlayback();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPrepared() {
                    broadcastAction(".action.ACTION_DIMINISH_LOADING");
                    // PREPARED is set before applyVolume, because applyVolume does nothing outside
                    // PREPARED and PAUSED.
                    state = StateFlags.PREPARED;
                    PlayerController.getInstance().setLoading(false);
                    applyVolume();
                    updateNotification();
                    // The first track info is read off the main thread and fed through the same
                    // onMetadata path as later updates.
                    ThreadPools.getInstance().backgroundExecutor().execute(() -> {
                        try {
                            if (player != null) {
                                StreamPlayer.TrackInfo trackInfo = player.getTrackInfo();
                                if (trackInfo != null) {
                                    onMetadata(trackInfo);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }

                @Override
                public void onComplete() {
                    // The state stays COMPLETED, because resetPlayer releases the player without
                    // resetting it, so a toggle restarts the stream.
                    state = StateFlags.COMPLETED;
                    resetPlayer();
                    broadcastAction(".action.ACTION_COMPLETE");
                }

                @Override
                public void onMetadata(StreamPlayer.TrackInfo trackInfo) {
                    // The controller gets the info even when it is null. With info, the song and
                    // artist go to both the model and the Radio singleton; null clears only the
                    // model and broadcasts ACTION_RESET_INFO.
                    PlayerController.getInstance().setTrackInfo(trackInfo);
                    if (trackInfo != null) {
                        String song = trackInfo.song;
                        String artist = trackInfo.artist;
                        if (radioModel != null) {
                            radioModel.setSong(song);
                            radioModel.setArtist(artist);
                            Radio.getInstance().setSong(song);
                            Radio.getInstance().setArtist(artist);
                        }
                        broadcastAction(".action.ACTION_UPDATE_INFO");
                        updateNotification();
                        logCoverChange(song, artist, trackInfo);
                    } else {
                        if (radioModel != null) {
                            radioModel.setSong(null);
                            radioModel.setArtist(null);
                        }
                        updateNotification();
                        broadcastAction(".action.ACTION_RESET_INFO");
                    }
                }
            });
            PlayerController.getInstance().setCurrentPlayer(player);
        } catch (Exception e) {
            e.printStackTrace();
            // If the player cannot be built, ERROR leads to an ACTION_ERROR broadcast and the
            // service stops.
            state = StateFlags.ERROR;
            finishPlayback();
        }
    }

    private void resetPlayer() {
        // The player is released but the state is kept and the service stays in the foreground
        // with a rebuilt notification.
        loading = false;
        try {
            if (player != null) {
                releasePlayer(false);
            }
            updateNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startStream(String streamUrl) {
        createPlayer();
        try {
            if (player != null) {
                // CONNECTING holds until onPrepared or onError moves the state on; if createPlayer
                // failed, the player is null and playback has already been finished.
                state = StateFlags.CONNECTING;
                player.prepare(streamUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
            finishPlayback();
        }
    }

    @Override
    public void onAudioFocusLost() {
        try {
            if (focusHelper != null) {
                focusHelper.abandonFocus();
            }
            // After focus is abandoned the level is set to no-duck, and a playing stream is paused
            // by the toggle, which acts only in PREPARED.
            audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
            if (player != null && player.isPlaying()) {
                togglePlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releasePlayer(boolean removeSession) {
        try {
            if (player != null) {
                // The player is set to null after release, so every later null check skips it, and
                // the controller's session is cleared with it.
                player.release();
                PlayerController.getInstance().clearSession();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Passing false keeps COMPLETED or CONNECTION_LOST, so the restart branch of a toggle
        // still applies.
        if (removeSession) {
            state = StateFlags.DISCONNECTED;
        }
    }

    @Override
    public void onAudioFocusGained() {
        try {
            updateAudioFocus();
            // A focus-loss pause leaves state DISCONNECTED, so the stream loads again; after a
            // duck it still plays, and applyVolume gives it back the full volume.
            if ((state == StateFlags.PAUSED || state == StateFlags.DISCONNECTED) && !resumeAfterFocus) {
                playRequest(false);
            } else {
                // After a user pause, resumeAfterFocus is true and the state is DISCONNECTED, so
                // applyVolume does nothing and playback stays paused.
                applyVolume();
            }
            updateNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAudioFocusDuck(boolean duck) {
        try {
            // True keeps playback at volume 0.1; false counts as a full loss, which applyVolume
            // turns into a pause; either applies only while playing.
            audioFocus = duck ? AudioFocus.NO_FOCUS_CAN_DUCK : AudioFocus.NO_FOCUS_NO_DUCK;
            if (player != null && player.isPlaying()) {
                applyVolume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcast action
     */
    private void broadcastAction(String action) {
        // -1 means no value, so broadcastWithValue adds no "value" extra.
        broadcastWithValue(action, -1L);
    }

    /**
     * Broadcast an action to send player action, errors and complete state.
     */
    private void broadcastWithValue(String action, long value) {
        try {
            // All events share one action, and the KEY_ACTION extra holds only the suffix, such as
            // ".action.ACTION_LOADING", without the package prefix.
            Intent broadcastIntent = new Intent(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
            broadcastIntent.putExtra("KEY_ACTION", action);
            if (value != -1L) {
                broadcastIntent.putExtra("value", value);
            }
            sendBroadcast(broadcastIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs a cover change for the current track.
     */
    private void logCoverChange(String song, String artist, StreamPlayer.TrackInfo infoTrack) {
        // Logs only when connected, with track info and at least one of song or artist non-empty.
        if (NetworkUtils.isConnected(this) && infoTrack != null
                && (!TextUtils.isEmpty(song) || !TextUtils.isEmpty(artist))) {
            Log.e("DCM", "Nova capa para: " + artist);
        }
    }

    /**
     * Player state values.
     */
    private static final class StateFlags {
        /**
         * Plain int codes compared with ==; only their distinctness matters.
         */
        static final int CONNECTING = 1;
        static final int PREPARED = 2;
        static final int PAUSED = 3;
        static final int DISCONNECTED = 4;
        static final int ERROR = 5;
        static final int COMPLETED = 6;
        static final int CONNECTION_LOST = 7;
    }

    /**
     * Audio focus states.
     */
    private enum AudioFocus {
        /**
         * Compared only by identity, so the order of the constants does not matter.
         */
        NO_FOCUS_NO_DUCK,
        NO_FOCUS_CAN_DUCK,
        FOCUSED
    }
}
