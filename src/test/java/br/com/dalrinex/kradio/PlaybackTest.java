/*
 * Robolectric tests that drive MainActivity, the PlayerController singleton and the broadcast
 * receivers against a local Host. The Host serves a copy of the stubs data whose streams.tsv is
 * rewritten to two streams: "a", which carries two ICY titles, and "n", which carries none. Each
 * test first makes a Station current through AppSettings.accessor, then builds the activity, then
 * polls with host.run until the asynchronous playback state settles. PlayerController is
 * process-wide, so setUp and tearDown stop it; otherwise a session from one test would leak into
 * the next.
 */
package br.com.dalrinex.kradio;

import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import br.com.dalrinex.kradio.model.Station;
import br.com.dalrinex.kradio.start.Host;
import br.com.dalrinex.kradio.stream.service.IntentReceiver;
import br.com.jireh.radioapp002.R;
import com.google.gson.Gson;
import java.nio.file.*;
import java.util.Arrays;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import unnamed.PlayerController;
import unnamed.StreamPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Fresh directory per test; setUp copies the data served by the Host into it, so edits never
     * touch stubs/data.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One shared instance for the whole JVM, which is why setUp and tearDown both call stop on it.
     */
    final PlayerController pc = PlayerController.getInstance();
    final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    Host host;
    ActivityController<MainActivity> ctl;
    MainActivity main;
    /**
     * Set by the create listener in setUp, so it holds the shadow of the most recently created
     * MediaPlayer; the focus test reads volumes from it.
     */
    ShadowMediaPlayer mp;

    @Before
    public void setUp() throws Exception {
        // The rewritten streams.tsv gives stream "a" the titles "Ana - Sol" and "Bia - Mar",
        // separated by " | ", and gives stream "n" an empty title field.
        host = Host.start(StartTest.data(tmp.getRoot().toPath(), "streams.tsv", s -> "a\t1\tAna - Sol | Bia - Mar\nn\t0\t\n"));
        pc.stop();
        // Registered before any activity is built, so the player created when playback starts is
        // captured.
        ShadowMediaPlayer.setCreateListener((p, sh) -> mp = sh);
    }

    @After
    public void tearDown() {
        pc.stop();
        host.stop();
    }

    private Station station(String meta) {
        // Gson's default parsing is lenient, which is why unquoted names and single quotes work
        // here; metadados picks what the screen shows ("1" song and artist, "0" estacao and
        // slogan), and streaming points at stream "a" on this test's Host.
        return new Gson().fromJson("{estacao:'Radio T',slogan:'Vale',metadados:'" + meta + "',streaming:'"
                + host.server.baseUrl() + "/stream/a'}", Station.class);
    }

    private void open() {
        // Must come before buildActivity so the activity finds a station when it is created and
        // starts playback.
        AppSettings.accessor.setCurrentStation(station("1"));
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        main = ctl.get();
    }

    private void playing() throws Exception {
        open();
        // host.run(ms, condition) is used throughout as a wait that returns whether the condition
        // held before the time ran out.
        assertTrue(host.run(5000, pc::isPlaying));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int icon() {
        // Compares the resource id the drawable was inflated from, so callers can check for
        // ic_play or ic_pause without comparing bitmaps.
        return shadowOf(((ImageView) main.findViewById(R.id.btPlayRadio)).getDrawable()).getCreatedFromResId();
    }

    private String note(int id) {
        // Inflates the RemoteViews of the posted notification with id 1099 into a real view, so
        // its TextViews can be read like any layout.
        View v = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1099).contentView.apply(app, null);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void send(Intent i) {
        app.sendBroadcast(i);
        // Receivers run on the main looper, so idling it makes their work finish before the
        // assertions that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The play button pauses the launch's stream (play icon) and plays it again (loading mark, pause icon). */
    @Test
    public void playButtonPausesAndPlays() throws Exception {
        playing();
        View button = main.findViewById(R.id.btPlayRadio), mark = main.findViewById(R.id.play_progressBar1);
        // Right after launch the button shows the pause icon, because the stream is playing.
        assertTrue(host.run(2000, () -> icon() == R.drawable.ic_pause));
        button.performClick();
        assertTrue(host.run(2000, () -> icon() == R.drawable.ic_play));
        assertFalse(pc.isPlaying());
        // The second click starts loading again; while it loads, the progress mark replaces the
        // button.
        button.performClick();
        assertTrue(host.run(2000, () -> mark.getVisibility() == View.VISIBLE && button.getVisibility() != View.VISIBLE));
        assertTrue(host.run(5000, () -> pc.isPlaying() && icon() == R.drawable.ic_pause && button.isShown()));
        // Once playback resumes, the loading mark must be hidden again.
        assertNotEquals(View.VISIBLE, mark.getVisibility());
    }

    /** Offline, launch and the play button only ask for a connection; no stream starts. */
    @Test
    public void offlinePlayAsksForConnection() throws Exception {
        // A null active network is how the app is made to see no connection; it is set before open
        // so launch also sees it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open();
        // Clears any toast shown at launch, so the assertion checks only the toast from the click.
        ShadowToast.reset();
        main.findViewById(R.id.btPlayRadio).performClick();
        assertEquals(app.getString(R.string.info_connect_to_play), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The foreground notification shows the station's name and then the stream's song. */
    @Test
    public void notificationShowsStationAndTitle() throws Exception {
        playing();
        // The info line shows the stream title reversed, song first, for whichever of the two
        // titles is current.
        assertTrue(host.run(3000, () -> note(R.id.tv_info).matches("(Sol - Ana|Mar - Bia)")));
        assertEquals("Radio T", note(R.id.tv_radio_name));
    }

    /** IntentReceiver: toggle only with a radio and no load running, noisy only while playing, stop ends the session. */
    @Test
    public void receiverActionsReachService() throws Exception {
        String pkg = app.getPackageName();
        Intent toggle = new Intent(app, IntentReceiver.class).setAction(pkg + ".action.ACTION_TOGGLE_PLAYBACK");
        Intent noisy = new Intent(ACTION_AUDIO_BECOMING_NOISY);
        // No station has played yet, so neither toggle nor noisy may start the service.
        send(toggle);
        send(noisy);
        assertNull(shadowOf(app).getNextStartedService());
        playing();
        // Noisy while playing pauses; a second noisy while paused is ignored.
        send(noisy);
        assertTrue(host.run(2000, () -> !pc.isPlaying()));
        send(noisy);
        assertNull(shadowOf(app).getNextStartedService());
        // Toggle resumes, and canToggle stays false while the stream loads, so the toggle sent
        // next is dropped.
        send(toggle);
        assertTrue(host.run(2000, () -> !pc.canToggle()));
        send(toggle);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(host.run(5000, pc::isPlaying));
        // Stop ends the session: nothing plays, toggle is disabled, and the now-playing text falls
        // back to the station name.
        send(new Intent(app, IntentReceiver.class).setAction(pkg + ".action.ACTION_STOP"));
        assertTrue(host.run(2000, () -> !pc.isPlaying() && !pc.canToggle() && text(R.id.tv_drag_song).equals("Radio T")));
        // Lets a second pass, so a late title update would show up in the next assertion.
        host.run(1000, () -> false);
        assertEquals("Radio T", text(R.id.tv_drag_song));
    }

    /** Ducking plays on at a tenth of the volume and gain restores it; a transient loss pauses and gain resumes; a loss pauses. */
    @Test
    public void audioFocusDuckLossAndGain() throws Exception {
        playing();
        // The listener passed with the latest focus request, which playback made when it started.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        // A duckable loss keeps playing at volume 0.1; the next gain restores 1.
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, mp.getLeftVolume(), 1e-6);
        assertTrue(pc.isPlaying());
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertEquals(1f, mp.getLeftVolume(), 1e-6);
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(pc.isPlaying());
        // Resuming after a transient loss is asynchronous, hence the wait; the permanent loss that
        // follows pauses at once.
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertTrue(host.run(5000, pc::isPlaying));
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS);
        assertFalse(pc.isPlaying());
    }

    /** getTrackInfo splits the ICY title "Artist - Song"; a stream that names no title gives null. */
    @Test
    public void icyTitleSplitOrNone() throws Exception {
        StreamPlayer p = new StreamPlayer(app);
        // getTrackInfo is read right after prepare returns, so prepare already has the ICY title
        // when it returns.
        p.prepare(host.server.baseUrl() + "/stream/a");
        StreamPlayer.TrackInfo t = p.getTrackInfo();
        // Either split is accepted, because stream "a" may be on either of its two titles.
        assertTrue(Arrays.asList("Ana|Sol", "Bia|Mar").contains(t.artist + "|" + t.song));
        p.release();
        p = new StreamPlayer(app);
        p.prepare(host.server.baseUrl() + "/stream/n");
        // Stream "n" sends no title, so there is no TrackInfo.
        assertNull(p.getTrackInfo());
        p.release();
    }

    /** With metadados "1" the texts show the song and artist and follow a title change; with "0" estacao and slogan. */
    @Test
    public void titleChangeReachesNowPlaying() throws Exception {
        playing();
        // Waits for the first title, then records the song and artist together, so a later change
        // can be detected.
        assertTrue(host.run(3000, () -> text(R.id.tv_drag_song).equals("Sol") || text(R.id.tv_drag_song).equals("Mar")));
        String first = text(R.id.tv_drag_song) + text(R.id.tv_drag_singer);
        assertTrue(first.equals("SolAna") || first.equals("MarBia"));
        assertTrue(host.run(3000, () -> !first.equals(text(R.id.tv_drag_song) + text(R.id.tv_drag_singer))));
        // After the change the screen must show the other title, not a repeat of the first.
        assertEquals(first.equals("SolAna") ? "MarBia" : "SolAna", text(R.id.tv_drag_song) + text(R.id.tv_drag_singer));
        // Switching the current station to metadados "0" during playback swaps the texts to
        // estacao and slogan without stopping the stream.
        AppSettings.accessor.setCurrentStation(station("0"));
        assertTrue(host.run(3000, () -> text(R.id.tv_drag_song).equals("Radio T")));
        assertEquals("Vale", text(R.id.tv_drag_singer));
        assertTrue(pc.isPlaying());
    }

    /** Volume keys step the music volume within 0 and the maximum, the slider follows it and sets it. */
    @Test
    public void volumeKeysClampAndSlider() throws Exception {
        int max = am.getStreamMaxVolume(STREAM_MUSIC);
        // Starts one step below the maximum, so the two presses that follow show the clamp.
        am.setStreamVolume(STREAM_MUSIC, max - 1, 0);
        open();
        SeekBar bar = main.findViewById(R.id.seekBar1);
        assertEquals(max, bar.getMax());
        assertEquals(max - 1, bar.getProgress());
        // Two up presses from max-1 reach max and stop there.
        for (int i = 0; i < 2; i++) main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(0, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(max, am.getStreamVolume(STREAM_MUSIC));
        assertEquals(max, bar.getProgress());
        am.setStreamVolume(STREAM_MUSIC, 1, 0);
        // Pause and resume make the slider read the volume again, after it was changed outside the
        // activity.
        ctl.pause().resume();
        assertEquals(1, bar.getProgress());
        // Two down presses from 1 stop at 0.
        for (int i = 0; i < 2; i++) main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(0, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, am.getStreamVolume(STREAM_MUSIC));
        assertEquals(0, bar.getProgress());
        // A right key on the slider moves its progress by one step, and that step is written back
        // as the stream volume.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(0, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(1, am.getStreamVolume(STREAM_MUSIC));
    }

    /** Play resumes only a paused stream, Pause pauses only a playing one, play/pause toggles; offline none is consumed. */
    @Test
    public void mediaKeyTogglesOnlyOnlineWithRadio() throws Exception {
        playing();
        // PLAY while already playing is not consumed.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(0, KeyEvent.KEYCODE_MEDIA_PLAY)));
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(0, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        assertTrue(host.run(2000, pc::isPaused));
        // PAUSE while paused is not consumed; PLAY then resumes.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(0, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(0, KeyEvent.KEYCODE_MEDIA_PLAY)));
        assertTrue(host.run(2000, pc::isPlaying));
        KeyEvent key = new KeyEvent(0, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, key));
        assertTrue(host.run(2000, () -> !pc.isPlaying()));
        // With the network removed, the toggle key is neither consumed nor starts the service.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, key));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
