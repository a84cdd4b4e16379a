/*
 * Exercises MainActivity against a Host serving stubs/data. Each test sets the current station
 * through AppSettings, builds the activity and checks the theme, ads, drawer, bottom sheet or
 * studio video round trip. Host.run advances the main looper and feeds started service commands,
 * so playback through PlayerController really happens. tearDown stops the player and the server so
 * neither outlives a test. The static helpers find views by their text and tap them, and
 * AboutActivityTest reuses click.
 */
package br.com.dalrinex.kradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.view.*;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import br.com.dalrinex.kradio.model.*;
import br.com.dalrinex.kradio.start.Host;
import br.com.jireh.radioapp002.R;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import java.nio.file.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import unnamed.PlayerController;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MainScreenTest {
    Host host;
    Station aurora;

    @Before
    public void setUp() throws Exception {
        host = Host.start(Paths.get("stubs/data"));
        // The panel JSON carries a {{base}} placeholder, which is replaced with this run's server
        // URL before parsing so that the station's links and streams reach the local server.
        String json = new String(Files.readAllBytes(Paths.get("stubs/data/panel/br.com.jireh.radioapp002.json")), "UTF-8");
        aurora = new Gson().fromJson(json.replace("{{base}}", host.server.baseUrl()), ListStations.class).getStation().get(0);
    }

    @After
    public void tearDown() {
        // Stopping the shared PlayerController singleton releases the player and clears the radio,
        // so the next test does not start with a station already playing.
        PlayerController.getInstance().stop();
        host.stop();
    }

    MainActivity open(Station s) {
        AppSettings.accessor.setCurrentStation(s);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Station bare() {
        // Only the name is set, with volume_bar and admob both "0", so every other field of the
        // station is absent.
        return new Gson().fromJson("{\"estacao\":\"Nua\",\"volume_bar\":\"0\",\"admob\":\"0\"}", Station.class);
    }

    static int vis(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** The station's colours and fields theme the screen; a bare station hides volume and bottom items. */
    @Test
    public void themeFollowsStation() {
        MainActivity m = open(aurora);
        int bg = Color.parseColor("#1B1F3B");
        assertEquals(bg, ((ColorDrawable) m.findViewById(R.id.layout_app).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) m.findViewById(R.id.tv_drag_song)).getCurrentTextColor());
        float[] hsv = new float[3];
        Color.colorToHSV(bg, hsv);
        // The expected status bar colour is the background with its HSV value scaled by 0.8; for
        // #1B1F3B the value 59/255 ≈ 0.231 becomes about 0.185.
        hsv[2] *= 0.8f;
        assertEquals(Color.HSVToColor(hsv), m.getWindow().getStatusBarColor());
        for (int id : new int[] {R.id.seekBar1, R.id.navItem_1, R.id.navItem_2, R.id.navItem_3, R.id.navItem_5}) {
            assertEquals(View.VISIBLE, vis(m, id));
        }
        m = open(bare());
        for (int id : new int[] {R.id.seekBar1, R.id.img_volume_max, R.id.navItem_1, R.id.navItem_2, R.id.navItem_3, R.id.navItem_5}) {
            assertEquals(View.GONE, vis(m, id));
        }
    }

    /** admob other than "0" shows the ad block with a loaded banner; "0" hides it. */
    @Test
    public void adsFollowAdmob() {
        MainActivity m = open(aurora);
        assertEquals(View.VISIBLE, vis(m, R.id.bloco_ad));
        View ad = m.findViewById(R.id.adView);
        // The width is fixed at 400 px and the height left unspecified, so a positive measured
        // height shows that the banner has content.
        ad.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertTrue(ad.getMeasuredHeight() > 0);
        assertEquals(View.GONE, vis(open(bare()), R.id.bloco_ad));
    }

    /** Drawer items open their link, the About pages and Close; Back closes the drawer, then moves the task back. */
    @Test
    public void drawerItems() throws Exception {
        MainActivity m = open(aurora);
        NavigationView nav = m.findViewById(R.id.nav_view);
        m.findViewById(R.id.bt_menu).performClick();
        assertTrue(drawn(m, true));
        // The first Back only closes the open drawer; the second, with the drawer closed, moves
        // the task back instead of finishing.
        m.onBackPressed();
        assertTrue(drawn(m, false));
        assertFalse(shadowOf(m).isTaskMovedToBack());
        m.onBackPressed();
        assertTrue(shadowOf(m).isTaskMovedToBack());
        tap(nav, "Site");
        assertEquals("https://aurorafm.example", next(m).getDataString());
        for (String item : new String[] {"Sobre a Rádio", "Desenvolvedor"}) {
            tap(nav, item);
            // The About page does not start at once, so it is awaited for up to 5 s of real time.
            assertNull(next(m));
            assertTrue(host.run(5000, () -> shadowOf(m).peekNextStartedActivity() != null));
            Intent about = next(m);
            assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
            // The default of 9 makes a missing Data extra fail the check; Desenvolvedor expects 1
            // and Sobre a Rádio expects -1.
            assertEquals(item.equals("Desenvolvedor") ? 1 : -1, about.getIntExtra("Data", 9));
        }
        // Earlier starts are dropped, so the next started service is the one that Fechar App
        // sends.
        shadowOf(m.getApplication()).clearStartedServices();
        tap(nav, "Fechar App");
        assertTrue(m.isFinishing());
        assertTrue(shadowOf(m.getApplication()).getNextStartedService().getAction().endsWith(".action.ACTION_STOP"));
    }

    /** Draws frames, as the screen would, until the drawer is open or closed. */
    boolean drawn(MainActivity m, boolean open) throws Exception {
        DrawerLayout d = m.findViewById(R.id.drawer_layout);
        // One bitmap is reused for every frame; the supplier draws before it checks, so each 100
        // ms step renders once.
        Canvas c = new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888));
        return host.run(2000, () -> {
            m.getWindow().getDecorView().draw(c);
            return d.isDrawerOpen(GravityCompat.START) == open;
        });
    }

    static void tap(NavigationView nav, String title) {
        Menu menu = nav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Every item whose title matches is triggered, not only the first; when nothing
            // matches, nothing happens.
            if (title.equals(menu.getItem(i).getTitle().toString())) menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        }
    }

    /** Interagir shows the set fields in a sheet and a tapped option opens its link. */
    @Test
    public void bottomSheetChoiceOpensLink() throws Exception {
        MainActivity m = open(aurora);
        m.findViewById(R.id.navItem_1).performClick();
        host.run(300, () -> false);
        DialogFragment sheet = (DialogFragment) m.getSupportFragmentManager().findFragmentByTag("Interagir");
        View root = sheet.getDialog().getWindow().getDecorView();
        assertNotNull(find(root, "Promocoes"));
        click(root, "Site");
        assertEquals("https://aurorafm.example", next(m).getDataString());
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Taps the row that shows text, as a finger would. */
    static void click(View root, String text) {
        // find returns null when no TextView shows the text, so callers must pass text that is
        // actually on screen.
        View v = find(root, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /** Studio stops the radio and opens the video; its Back returns "video" and the radio plays again. */
    @Test
    public void studioVideoRoundTripResumesRadio() throws Exception {
        MainActivity m = open(aurora);
        PlayerController pc = PlayerController.getInstance();
        // Allows up to 15 s of real time for the station to start playing through the service that
        // Host runs.
        assertTrue(host.run(15000, pc::isPlaying));
        m.findViewById(R.id.navItem_5).performClick();
        IntentForResult started = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(VideoActivity.class.getName(), started.intent.getComponent().getClassName());
        // The Studio tap stops the radio, but the change shows only after more looper steps.
        assertTrue(host.run(3000, () -> !pc.isPlaying()));
        VideoActivity v = Robolectric.buildActivity(VideoActivity.class, started.intent).setup().get();
        v.onBackPressed();
        assertTrue(v.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
        assertTrue(shadowOf(v).getResultIntent().getBooleanExtra("video", false));
        // The result from VideoActivity is fed back to MainActivity as the system would do on
        // return, and its video extra makes playback resume.
        shadowOf(m).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(v).getResultIntent());
        assertTrue(host.run(15000, pc::isPlaying));
    }
}
