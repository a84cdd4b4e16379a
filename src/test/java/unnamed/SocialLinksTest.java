/*
 * Tests SocialLinks.INSTANCE.openLink for each schema, reading the intent it starts on a plain
 * Activity. First no target apps are installed; then the apps are installed through the shadow
 * package manager, and the app-specific links appear. uri() turns each started intent into a short
 * string: the action without its prefix, the data, and the package if set. Each lookup pops the
 * intent it reads, so every call sees only the intent of its own openLink. A blank id, or a phone
 * id without digits, starts nothing.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import br.com.dalrinex.kradio.AppSettings;
import br.com.dalrinex.kradio.model.Station;
import com.google.gson.Gson;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SocialLinksTest {
    /**
     * A bare Activity is enough as the context that openLink starts intents from.
     */
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();

    Intent open(String schema, String id) {
        SocialLinks.INSTANCE.openLink(schema, a, id, "");
        // Pops the started intent, and returns null when openLink started none.
        return shadowOf(a).getNextStartedActivity();
    }

    String uri(String schema, String id) {
        Intent i = open(schema, id);
        return i == null ? null : i.getAction().replace("android.intent.action.", "") + " " + i.getDataString() + (i.getPackage() == null ? "" : " " + i.getPackage());
    }

    /** Every schema starts its intent, with and without the apps installed; a blank id does nothing. */
    @Test
    public void openLinkBranches() {
        // The current station's name goes into the share text.
        AppSettings.accessor.setCurrentStation(new Gson().fromJson("{\"estacao\":\"Aurora\"}", Station.class));
        assertEquals("SENDTO mailto:a@b.example", uri("E-mail", "a@b.example"));
        // The dial number keeps only the digits of the id.
        assertEquals("DIAL tel:1932345678", uri("call", "(19) 3234-5678"));
        assertEquals("VIEW https://r.example", uri("Site", "https://r.example"));
        // Without the app, WhatsApp starts no intent and shows an install toast.
        assertNull(uri("WhatsApp", "55 (19) 98765"));
        assertEquals("Instale o WhatsApp para usar essa função", ShadowToast.getTextOfLatestToast());
        assertEquals("VIEW https://instagram.com/radio", uri("Instagram", "@radio"));
        assertEquals("VIEW https://twitter.com/radio", uri("Twitter", "@radio"));
        // Without the app, both Facebook schemas start nothing.
        assertNull(uri("Facebook", "https://facebook.com/radio"));
        assertNull(uri("facebook_id", "123"));
        // With checking on, an activity starts only if some app resolves the intent, so the
        // YouTube web link is registered first.
        shadowOf(a.getApplication()).checkActivities(true);
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/UC1")), new ResolveInfo());
        assertEquals("VIEW https://www.youtube.com/channel/UC1", uri("YouTube", "UC1"));
        shadowOf(a.getApplication()).checkActivities(false);
        for (String p : new String[] {"com.whatsapp", "com.instagram.android", "com.twitter.android", "com.facebook.katana"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = p;
            shadowOf(a.getPackageManager()).installPackage(info);
        }
        // With the app installed, the digits of the id, prefixed with +, go into both the phone
        // and abid parameters.
        assertEquals("VIEW whatsapp://send?phone=+551998765&abid=\"+551998765\"", uri("WhatsApp", "55 (19) 98765"));
        assertEquals("VIEW https://instagram.com/_u/radio com.instagram.android", uri("Instagram", "@radio"));
        assertEquals("VIEW twitter://user?screen_name=radio", uri("Twitter", "@radio"));
        // With the YouTube app installed, the data is the bare id and the intent is sent to its
        // package.
        assertEquals("VIEW UC1 com.google.android.youtube", uri("YouTube", "UC1"));
        assertEquals("VIEW https://facebook.com/radio", uri("Facebook", "https://facebook.com/radio"));
        assertEquals("VIEW fb://page/123", uri("facebook_id", "123"));
        // Sharing wraps a text intent in a chooser.
        Intent share = open("Compartilhar", "via");
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("Estou ouvindo: Aurora "));
        for (String s : new String[] {"Compartilhar", "Site", "WhatsApp", "E-mail", "call"}) {
            // A blank id starts nothing for any of these schemas.
            assertNull(open(s, " "));
        }
        // An id with no digits starts no dial.
        assertNull(open("call", "()-"));
    }
}
