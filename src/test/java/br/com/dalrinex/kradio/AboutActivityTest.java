/*
 * Checks AboutActivity by matching the concatenated texts of its view tree. page builds the
 * activity with an int Data extra: -1 for the radio page, 0 and 1 for the partner pages. texts
 * flattens the TextViews with '|' after each, and tap clicks a row by its text, then drains the
 * main looper. Two tests drive tap sequences on the version rows and read Secret1BOOL from the
 * PREFERENCES file.
 */
package br.com.dalrinex.kradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;
import br.com.dalrinex.kradio.model.Station;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AboutActivityTest {
    /**
     * This is the file in which the tests expect the activity to store Secret1BOOL.
     */
    SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // Each test starts from an empty Station, so no station left by an earlier test changes
        // the pages.
        AppSettings.accessor.setCurrentStation(new Station());
    }

    static AboutActivity page(int data) {
        return Robolectric.buildActivity(AboutActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class).putExtra("Data", data)).setup().get();
    }

    static String texts(View v) {
        StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        // Children are visited depth first in index order, so the expected strings list the texts
        // in layout order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static void tap(AboutActivity a, String text, int times) {
        // MainScreenTest.click climbs from the matching TextView to its first clickable ancestor,
        // so the whole row is tapped.
        for (int i = 0; i < times; i++) MainScreenTest.click(a.getWindow().getDecorView(), text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The radio page and partner pages 0 and 1 show their items; Up closes the page. */
    @Test
    public void pagesShowTheirItemsAndUpCloses() {
        AboutActivity a = page(-1);
        assertTrue(texts(a.getWindow().getDecorView()).contains("Diretor: José da Silva|A Rádio|Avalie o aplicativo|Compartilhe o aplicativo|Informações legais|© Rádio App. Todos os direitos reservados.|"));
        assertEquals("Sobre a Rádio", a.getTitle());
        String[][] want = {{"Sobre o desenvolvedor", "Desenvolvimento de aplicativos para rádios.|Fale com o desenvolvedor|"},
                {"Sobre o Distribuidor", "Distribuição de aplicativos para rádios.|Fale com o distribuidor|"}};
        for (int p = 0; p < 2; p++) {
            a = page(p);
            assertEquals(want[p][0], a.getTitle());
            assertTrue(texts(a.getWindow().getDecorView()).contains(want[p][1] + "WhatsApp|E-mail|Visite o nosso site|Dados do aplicativo|Versão  2.1|Publicação  2|Nome da versão 2.1 1.6|"));
        }
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
        assertTrue(a.isFinishing());
    }

    /** 3 × version, 1 × publish, 2 × name version stores Secret1 (before the 5 s restart, not run here). */
    @Test
    public void tapSequenceStoresSecret1() {
        AboutActivity a = page(1);
        tap(a, "Versão  2.1", 3);
        tap(a, "Publicação  2", 1);
        tap(a, "Nome da versão 2.1 1.6", 1);
        // After a single name-version tap the sequence is still one tap short, so nothing may be
        // stored yet.
        assertFalse(prefs.contains("Secret1BOOL"));
        tap(a, "Nome da versão 2.1 1.6", 1);
        assertTrue(prefs.getBoolean("Secret1BOOL", false));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Modo secreto (1) liberado"));
    }

    /** Out-of-order taps store nothing; a tap on the rights line clears Secret1. */
    @Test
    public void wrongSequenceStoresNothingAndRightsTapClears() {
        AboutActivity a = page(0);
        // Four version taps instead of three break the sequence, so the taps that follow must not
        // store the flag either.
        tap(a, "Versão  2.1", 4);
        tap(a, "Publicação  2", 1);
        tap(a, "Nome da versão 2.1 1.6", 2);
        assertFalse(prefs.contains("Secret1BOOL"));
        // The flag is set directly, so the rights-line tap on a fresh radio page is tested for
        // clearing on its own.
        prefs.edit().putBoolean("Secret1BOOL", true).commit();
        tap(page(-1), "© Rádio App. Todos os direitos reservados.", 1);
        assertFalse(prefs.getBoolean("Secret1BOOL", true));
    }
}
