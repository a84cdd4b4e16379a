package br.com.dalrinex.kradio.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.server.StandInServer;

/**
 * The host's part under Robolectric, for the start and the tests: the stand-in server with the
 * settings pointed at it, the streams known to the media player, the manifest's providers, the
 * main looper and the services the app starts, as the system does them on a device.
 */
public final class Host {
    private static final File SCREENS = new File("target/screens");
    public final StandInServer server;
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    private Host(StandInServer server) {
        this.server = server;
    }

    /** Serves dataDir, points the settings at it, registers its streams and creates the providers. */
    public static Host start(Path dataDir) throws Exception {
        Host host = new Host(StandInServer.start(dataDir));
        host.server.pointSettings();
        for (String url : host.server.streamUrls()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                    new ShadowMediaPlayer.MediaInfo(24 * 60 * 60 * 1000, 500));
        }
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        return host;
    }

    /**
     * Runs the main looper in 100 ms steps, with short real pauses for the IO threads, and hands
     * each started service its command, until done holds or ms of real time passed.
     */
    public boolean run(long ms, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            deliverServiceCommands();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The activity that from started last, built and shown as the system would, or null. */
    public <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * What the system does for startService: creates the service once, calls onStartCommand, and
     * destroys a service that stopped itself.
     */
    @SuppressWarnings("unchecked")
    public void deliverServiceCommands() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
            if (shadowOf(service).isStoppedBySelf()) {
                services.remove(name).onDestroy();
            }
        }
    }

    public void stop() {
        server.stop();
    }

    public static void screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(SCREENS, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + new File(SCREENS, name));
    }
}
