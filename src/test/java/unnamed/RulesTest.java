/*
 * Robolectric unit tests of the colour, text and date helpers the screens use: colour parsing with
 * a fallback, darkening, removal of number markers, detection of placeholder times, removal of
 * accents, and date formatting, parsing and hour arithmetic.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The text, colour and date rules that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void parseColorOrDefaultFallsBackOnShortOrBadColours() {
        // "#1" is too short, so the default is returned.
        assertEquals("#000", ColorUtils.parseColorOrDefault("#1", "#000"));
        // A colour without "#" gets it added.
        assertEquals("#ff0000", ColorUtils.parseColorOrDefault("ff0000", "#000"));
        assertEquals("#00ff00", ColorUtils.parseColorOrDefault("#00ff00", "#000"));
        // A colour of the right length with non-hex digits falls back to the default.
        assertEquals("#000", ColorUtils.parseColorOrDefault("#zzzzzz", "#000"));
    }

    @Test
    public void darkenColorLowersBrightnessByAFifth() {
        // Red 0xff times 0.8 is 204, which is 0xcc; alpha stays 0xff.
        assertEquals(0xffcc0000, ColorUtils.darkenColor(0xffff0000));
    }

    @Test
    public void textRules() {
        // The expected value keeps the space before the first marker and drops everything after
        // it.
        assertEquals("Song ", TextUtils2.stripNumberMarkers("Song (2) x (1)"));
        assertEquals("Song", TextUtils2.stripNumberMarkers("Song"));
        assertTrue(TextUtils2.isPlaceholderTime("Unknown - Hora"));
        assertTrue(TextUtils2.isPlaceholderTime("Unknown - Minuto"));
        // The match is case-sensitive, so the lower-case text is not a placeholder.
        assertFalse(TextUtils2.isPlaceholderTime("unknown - hora"));
        assertEquals("Promocoes Aniversario", TextUtils2.normalize("Promoções Aniversário"));
    }

    @Test
    public void dateRulesOfTheVersionCheck() {
        // This deprecated constructor takes the year minus 1900 and a month counted from 0, in the
        // local time zone.
        Date date = new Date(2024 - 1900, Calendar.MARCH, 5, 10, 30, 15);
        assertEquals("2024-03-05 10:30:15", DateUtilsKt.formatDate(date));
        assertEquals(date, DateUtilsKt.parseDate("2024-03-05 10:30:15"));
        assertTrue(DateUtilsKt.isValidDate("2024-03-05 10:30:15"));
        assertFalse(DateUtilsKt.isValidDate(""));
        assertEquals("2024-03-05 00:30:15", DateUtilsKt.formatDate(DateUtilsKt.setHour(date, 0)));
        assertEquals("2024-03-05 01:30:15", DateUtilsKt.formatDate(DateUtilsKt.addHours(date, 1)));
        // Adding 23 hours to 10:30:15 crosses midnight, to 00:30:15 of the next day.
        assertEquals("2024-03-06 00:30:15", DateUtilsKt.formatDate(DateUtilsKt.addHours(date, 23)));
    }
}
