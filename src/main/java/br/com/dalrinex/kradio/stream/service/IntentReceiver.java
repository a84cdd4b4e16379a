/*
 * Turns incoming broadcasts into start commands for StreamService. The sources are the system's
 * audio-becoming-noisy event and the app's own toggle and stop actions, which are fired by the
 * notification buttons. The action is rebuilt with the package-name prefix that
 * StreamService.onStartCommand compares against.
 */
package br.com.dalrinex.kradio.stream.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.TextUtils;

import unnamed.DeviceSupport;
import unnamed.PlayerController;
import unnamed.ServiceMarker;

public class IntentReceiver extends BroadcastReceiver implements ServiceMarker {

    /**
     * Starts the stream service with the given action suffix.
     */
    private void startServiceAction(Context context, String action) {
        try {
            Intent intent = new Intent(context, StreamService.class);
            // For example, the suffix ".action.ACTION_STOP" becomes the package name followed by
            // ".action.ACTION_STOP", which is the exact string the service matches.
            intent.setAction(context.getPackageName() + action);
            // From Oreo on, a background start must go through startForegroundService, and the
            // service must then call startForeground promptly.
            if (DeviceSupport.isOreo()) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            // A null intent or an empty action is ignored.
            if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
                final String intentAction = intent.getAction();
                final String packageName = context.getPackageName();
                if (intentAction.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    // Audio becoming noisy, such as headphones being unplugged, is turned into a
                    // toggle only while playing, so it pauses and can never start playback.
                    if (PlayerController.getInstance().isPlaying())
                        startServiceAction(context, ".action.ACTION_TOGGLE_PLAYBACK");
                } else if (intentAction.equals(packageName + ".action.ACTION_TOGGLE_PLAYBACK")) {
                    if (PlayerController.getInstance().canToggle())
                        startServiceAction(context, ".action.ACTION_TOGGLE_PLAYBACK");
                } else if (intentAction.equals(packageName + ".action.ACTION_STOP")) {
                    startServiceAction(context, ".action.ACTION_STOP");
                }
            }
        } catch (Exception e) {
            // Failures are printed and swallowed, so a bad broadcast never crashes the receiver.
            e.printStackTrace();
        }
    }
}
