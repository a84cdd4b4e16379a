/*
 * Robolectric tests of the splash flow, its retries after failed loads, the cover-art lookup and
 * the version check. Each runs against Host servers started from stubs/data, or from a temporary
 * copy that data() edits. The kradio.painel.url, kradio.itunes.url and kradio.store.url system
 * properties send requests to other addresses; stop clears all three. Before each test the
 * PlayerController singleton and the current Station are reset. host.run serves two purposes: as a
 * timed wait for a condition, and, with a condition that is always false, as a way to let a fixed
 * time pass.
 */
package br.com.dalrinex.kradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import br.com.dalrinex.kradio.model.Station;
import br.com.dalrinex.kradio.start.Host;
import br.com.jireh.radioapp002.R;
import com.google.gson.Gson;
import java.net.ServerSocket;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import unnamed.PlayerController;
import unnamed.StreamPlayer;

/** The splash and its retries, cover art, version check, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host, host2;
    private MainActivity main;

    @Before public void reset() {
        PlayerController.getInstance().stop();
        // An empty Station replaces whatever current station an earlier test left behind.
        AppSettings.accessor.setCurrentStation(new Station());
    }

    @After public void stop() {
        // Either host may be null when a test starts only one of them.
        for (Host h : new Host[] {host, host2}) if (h != null) h.stop();
        // Clearing these properties restores the default addresses for later tests.
        for (String k : new String[] {"painel", "itunes", "store"}) System.clearProperty("kradio." + k + ".url");
        PlayerController.getInstance().stop();
    }

    /** A copy of stubs/data in dst with file f's text replaced by text(old). */
    static Path data(Path dst, String f, java.util.function.UnaryOperator<String> text) throws Exception {
        // A relative path, resolved against the working directory of the test run.
        Path src = Paths.get("stubs/data");
        try (var files = Files.walk(src)) {
            // Files.walk yields each directory before its contents, so copying a directory first
            // creates it as an empty directory for its files; src itself is skipped because dst
            // already exists.
            for (Path p : (Iterable<Path>) files::iterator) if (!p.equals(src)) Files.copy(p, dst.resolve(src.relativize(p).toString()));
        }
        // Only the copy of f is rewritten; the rest is copied unchanged.
        Files.writeString(dst.resolve(f), text.apply(Files.readString(dst.resolve(f))));
        return dst;
    }

    /** Runs until a new dialog shows that says text. */
    private AlertDialog dialog(Dialog old, String text) throws Exception {
        // A new dialog means one that is not the same object as old, so a caller can wait for the
        // dialog that follows a Repetir click; text also serves as the failure message.
        assertTrue(text, host.run(10_000, () -> { Dialog d = ShadowDialog.getLatestDialog();
            return d != old && d != null && d.isShowing() && shadowOf(d.getWindow().getDecorView()).innerText().contains(text); }));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private MainActivity main() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the services the launch started.
        shadowOf(app).clearStartedServices();
        return m;
    }

    /** A splash left (Back) while it waits opens nothing; one kept keeps the active stations, makes the first current, then opens MainActivity and finishes. */
    @Test public void splashOpensMainWithFirstActiveStation() throws Exception {
        host = Host.start(Paths.get("stubs/data"));
        // This splash runs through to destroy before its load can finish, and the next assertion
        // shows that the late result is dropped.
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        // For three seconds, neither an activity start nor any dialog may appear.
        assertFalse(host.run(3_000, () -> shadowOf(app).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(host.run(10_000, () -> shadowOf(splash).peekNextStartedActivity() != null));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The first active station becomes current, and both active stations are kept.
        assertEquals("Aurora FM 98.7", AppSettings.accessor.getCurrentStation().getEstacao());
        assertEquals(2, splash.getStations().size());
        assertEquals("Rádio Serra Verde", splash.getStations().get(1).getEstacao());
    }

    /** No active station, an error code and an exception each give the no-station dialog; Repetir loads again. */
    @Test public void noStationDialogRetries() throws Exception {
        // Every "ativo": "1" in the panel JSON becomes "0", so the panel lists no active station.
        host = Host.start(data(tmp.getRoot().toPath(), "panel/br.com.jireh.radioapp002.json", s -> s.replace("\"ativo\": \"1\"", "\"ativo\": \"0\"")));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String msg = "Nenhuma estação ativa";
        AlertDialog d = dialog(null, msg);
        // Retry against a path the host does not serve, which is the error-code case.
        System.setProperty("kradio.painel.url", host.server.baseUrl() + "/missing/");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        d = dialog(d, msg);
        int closed;
        // The socket is closed when the try block ends, so its port refuses the connection; this
        // is the exception case.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        System.setProperty("kradio.painel.url", "http://127.0.0.1:" + closed + "/");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d = dialog(d, msg);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // A second Host on the unedited data is started before the last Repetir, after which the
        // splash opens MainActivity.
        host2 = Host.start(Paths.get("stubs/data"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.run(10_000, () -> shadowOf(splash).peekNextStartedActivity() != null));
        assertEquals("Aurora FM 98.7", AppSettings.accessor.getCurrentStation().getEstacao());
    }

    /** Plays artist - song as the service reports it, runs wait ms, then img_play_song must show png. */
    private void cover(String artist, String song, long wait, String png) throws Exception {
        // Builds the TrackInfo the player would report, then sends the update broadcast the
        // activity listens for.
        StreamPlayer.TrackInfo info = new StreamPlayer.TrackInfo();
        info.artist = artist;
        info.song = song;
        PlayerController.getInstance().setTrackInfo(info);
        app.sendBroadcast(new Intent(app.getPackageName() + ".action.ACTION_BROADCAST_PLAYER").putExtra("KEY_ACTION", ".action.ACTION_UPDATE_INFO"));
        // Lets wait ms pass first, so a cover still on its way cannot be mistaken for the expected
        // one.
        host.run(wait, () -> false);
        byte[] b = Files.readAllBytes(Paths.get("stubs/data/images", png));
        Bitmap want = BitmapFactory.decodeByteArray(b, 0, b.length);
        // sameAs compares pixels, which needs the native graphics mode set on the class.
        assertTrue(artist + " - " + song, host.run(10_000, () -> main.<ImageView>findViewById(R.id.img_play_song).getDrawable()
                instanceof BitmapDrawable d && d.getBitmap().sameAs(want)));
    }

    /** arte "1": song result 800x800, artist-only retry, logo when none, placeholder time skipped; an unreachable search host does not crash. */
    @Test public void coverArtFromItunes() throws Exception {
        // Adds a search result for the placeholder-time title; the test still expects the logo,
        // which shows that such titles are not searched.
        host = Host.start(data(tmp.getRoot().toPath(), "itunes.tsv", s -> s + "song\tUnknown\tHora\t{{base}}/images/art/estrada-velha/100x100bb.png\n"));
        // arte "1" turns cover lookup on, and logomarca is the logo shown when no cover is found.
        AppSettings.accessor.setCurrentStation(new Gson().fromJson("{\"estacao\":\"A\",\"arte\":\"1\",\"metadados\":\"1\",\"logomarca\":\""
                + host.server.baseUrl() + "/images/logo-aurora.png\"}", Station.class));
        main = main();
        // The search data lists a 100x100 image, yet the 800x800 file is expected on screen.
        cover("Banda Aurora", "Noite Clara", 0, "art/noite-clara/800x800bb.png");
        // For this title with a "(2)" marker, the expected image is the result for the artist
        // alone.
        cover("Lia Serrano", "Mar de Dentro (2)", 0, "art/casa-de-praia/800x800bb.png");
        cover("Coral Mirim", "Cantiga de Roda", 2_000, "logo-aurora.png");
        cover("Unknown", "Hora", 2_000, "logo-aurora.png");
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from any thread, so a crash from the unreachable search would
        // surface in the final assertion.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("kradio.itunes.url", "http://127.0.0.1:" + s.getLocalPort() + "/");
            // Closed at once, so the port refuses the connection.
            s.close();
            cover("Banda Aurora", "Noite Clara", 2_000, "logo-aurora.png");
        } finally {
            // Restores the previous handler even if the cover check fails.
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
        assertEquals(List.of(), crashes);
    }

    /** Store 2.1 stores nothing; 2.2: the first launch stores Expire, a later one shows the update dialog, unless closed first; its buttons. */
    @Test public void versionCheckStoresThenShowsUpdateDialog() throws Exception {
        // The store data reports 2.1 instead of 2.2, and the first launch stores no ExpireSTR.
        host2 = Host.start(data(tmp.getRoot().toPath(), "store.tsv", s -> s.replace("2.2", "2.1")));
        SharedPreferences prefs = app.getSharedPreferences("PREFERENCES", 0);
        main();
        host2.run(2_000, () -> false);
        assertFalse(prefs.contains("ExpireSTR"));
        // A host on the unedited data, whose store reports 2.2.
        host = Host.start(Paths.get("stubs/data"));
        main();
        assertTrue(host.run(10_000, () -> prefs.contains("ExpireSTR")));
        host.run(500, () -> false);
        // The stored value starts with today's date at hour 00.
        assertTrue(prefs.getString("ExpireSTR", "").startsWith(new SimpleDateFormat("yyyy-MM-dd 00:").format(new Date())));
        // A first launch only stores the value and shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // Moves ExpireSTR back by a day to midnight, so the next launch treats it as passed.
        prefs.edit().putString("ExpireSTR", new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(new Date(System.currentTimeMillis() - 86_400_000L))).commit();
        // An activity destroyed right after create shows no update dialog.
        Robolectric.buildActivity(MainActivity.class).create().destroy();
        assertFalse(host.run(3_000, () -> ShadowDialog.getLatestDialog() != null));
        String msg = "Uma nova versão";
        MainActivity m = main();
        AlertDialog d = dialog(null, msg);
        // The positive button closes the dialog and opens the store's details page.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        Intent store = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details?id="));
        main();
        d = dialog(d, msg);
        // The neutral button only closes the dialog.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertFalse(d.isShowing());
    }
}
