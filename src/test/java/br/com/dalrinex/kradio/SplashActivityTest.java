/*
 * One Robolectric test that builds SplashActivity with no active network, then checks its version
 * label and the no-connection AlertDialog, including the "Repetir" positive button and its
 * message.
 */
package br.com.dalrinex.kradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import br.com.jireh.radioapp002.R;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** The splash shows its version and, offline, the no-data dialog. */
    @Test
    public void offlineShowsVersionAndNoDataDialog() {
        Context context = RuntimeEnvironment.getApplication();
        // Setting a null network before setup makes the splash see no connection during onCreate.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals("Versão: 2.1", ((TextView) splash.findViewById(R.id.sw_version)).getText().toString());
        // The latest dialog shown by the splash is an appcompat AlertDialog, so its buttons can be
        // looked up.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Repetir", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // innerText gathers the text of the whole dialog window, so the message is found without
        // knowing its view id.
        assertTrue(shadowOf(dialog.getWindow().getDecorView()).innerText().contains("Sem conexão"));
    }
}
