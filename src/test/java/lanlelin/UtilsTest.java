/*
 * Checks three Utils helpers: turning durations from text into seconds and back, cutting text
 * between two markers, and blanking characters that file names may not hold.
 */
package lanlelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The text rules that settings, file names and the crawlers rest on.
 */
public class UtilsTest {

    @Test
    public void readTimeBothWays() {
        assertEquals(30, Utils.readTime("30 seconds"));
        assertEquals(60, Utils.readTime("1 minute"));
        assertEquals(7200, Utils.readTime("2 hours"));
        // Seconds to text: 59 stays in seconds, 180 becomes 3 minutes, and 3600 gives "1 hours",
        // with the plural unit even for one.
        assertEquals("59 seconds", Utils.readTime(59));
        assertEquals("3 minutes", Utils.readTime(180));
        assertEquals("1 hours", Utils.readTime(3600));
        // days is not a known unit, and a count that is not a number throws too.
        assertThrows(NumberFormatException.class, () -> Utils.readTime("3 days"));
        assertThrows(NumberFormatException.class, () -> Utils.readTime("soon minutes"));
    }

    @Test
    public void extractCutsBetweenMarkers() {
        String page = "<title>Night Sky by Ann | Site</title>";
        assertEquals("Night Sky", Utils.extract(page, "<title>", " by "));
        // An empty end marker takes the rest of the text, and an empty start marker cuts from the
        // start.
        assertEquals("Ann | Site</title>", Utils.extract(page, " by ", ""));
        assertEquals("<title>Night Sky", Utils.extract(page, "", " by "));
        // A missing end or start marker gives the empty text instead of an exception.
        assertEquals("", Utils.extract(page, "<title>", "<missing>"));
        assertEquals("", Utils.extract(page, "<missing>", "</title>"));
    }

    @Test
    public void filenameEscapeBlanksReservedCharacters() {
        // Each of the eleven reserved characters, / \ : * ? < > | " CR and LF, becomes one space
        // between the twelve letters.
        assertEquals("a b c d e f g h i j k l", Utils.filenameEscape("a/b\\c:d*e?f<g>h|i\"j\rk\nl"));
    }
}
