/*
 * Drives a full launch under Robolectric: a Host serves the data directory, the launcher intent
 * builds SplashActivity, Host.next picks up the MainActivity that the splash starts, and the test
 * then waits for the station name to show and for PlayerController to report playback. Each stage
 * is awaited with Host.run, which advances the main looper and delivers service commands, and each
 * ends in a screenshot. The finally block stops the server whether or not an assertion fails.
 */
package br.com.dalrinex.kradio.start;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import br.com.dalrinex.kradio.AppSettings;
import br.com.dalrinex.kradio.MainActivity;
import br.com.dalrinex.kradio.SplashActivity;
import br.com.jireh.radioapp002.R;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import unnamed.PlayerController;

/**
 * Starts the app as a user does, against the stand-in server: splash, then the main screen with
 * its station, then the station playing with its stream title. Writes target/screens/*.png.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dkradio.data=DIR]
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Without the kradio.data system property the relative stubs/data directory is served, so
        // the working directory must contain it.
        Host host = Host.start(Paths.get(System.getProperty("kradio.data", "stubs/data")));
        try {
            System.out.println("Stand-in server at " + host.server.baseUrl());
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(app, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
            // A supplier that always returns false turns run into a plain wait, here 500 ms of
            // looper steps and IO pauses before the splash is drawn.
            host.run(500, () -> false);
            Host.screenshot(splash, "splash.png");

            MainActivity[] main = new MainActivity[1];
            // The one-element array lets the lambda keep the activity it built; next returns null
            // until the splash has started one.
            host.run(30_000, () -> (main[0] = host.next(splash, MainActivity.class)) != null);
            assertNotNull("SplashActivity did not open MainActivity", main[0]);
            String station = AppSettings.accessor.getCurrentStation().getEstacao();
            TextView song = main[0].findViewById(R.id.tv_drag_song);
            assertTrue("MainActivity did not show the station " + station,
                    host.run(10_000, () -> station.equals(song.getText().toString())));
            host.run(1_000, () -> false);
            Host.screenshot(main[0], "main.png");

            // Playback depends on the service that Host.run creates and hands commands to, so this
            // wait also drives that service.
            assertTrue("The station did not start playing",
                    host.run(30_000, () -> PlayerController.getInstance().isPlaying()));
            // A stream title shows only with metadados "1", and only when the stream names one.
            host.run(10_000, () -> !station.equals(song.getText().toString()));
            host.run(3_000, () -> false);
            Host.screenshot(main[0], "main-playing.png");
            System.out.println("Playing: " + song.getText() + " / "
                    + ((TextView) main[0].findViewById(R.id.tv_drag_singer)).getText());
        } finally {
            host.stop();
        }
    }
}
