/*
 * Tests MLWCSettings: reading a key = value file, writing back the keys that were read, keeping
 * Swing components in step with the stored values, and the typed getters' fallbacks. Each test
 * makes its own MLWCSettings over settings-test.txt. Only the first test writes that file; the
 * other two work on values held in memory.
 */
package lanlelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The settings file and the components that mirror it.
 */
public class MLWCSettingsTest {

    @Test
    public void loadSkipsCommentsAndSaveWritesEveryAskedSetting() throws Exception {
        File file = new File("settings-test.txt");
        // The first three lines start with -, / and ; and must be skipped. "Directory=C:/a=b"
        // shows that only the first = splits key from value and that spaces around it are
        // optional. "no separator" has no = at all.
        Files.write(file.toPath(), List.of("- Tags = skipped", "/ also = skipped", "; and = skipped",
                "Tags = sky, night ", "Directory=C:/a=b", "no separator"));
        MLWCSettings settings = new MLWCSettings(file.getPath());
        settings.load();
        // The trailing space of "sky, night " is trimmed away.
        assertEquals("sky, night", settings.get("Tags", "none"));
        assertEquals("C:/a=b", settings.get("Directory", "."));
        // "also" appears only on a skipped line, so the default is returned; the saved file shows
        // that get keeps that default.
        assertEquals("def", settings.get("also", "def"));
        assertEquals(5, settings.getInt("Quality", 5));
        // Expected: one "key = value" line for each key read through a getter (Tags, Directory,
        // also, Quality), so four lines in any order. The line without = is not among them.
        settings.save();

        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(4, lines.size());
        assertTrue(lines.containsAll(List.of("Tags = sky, night", "Directory = C:/a=b", "also = def", "Quality = 5")));
    }

    @Test
    public void componentsMirrorValues() {
        MLWCSettings settings = new MLWCSettings("settings-test.txt");
        // get stores the default "sky", so setComponent can show it in the text field.
        settings.get("Tags", "sky");
        JTextField tags = new JTextField();
        settings.setComponent("Tags", tags);
        assertEquals("sky", tags.getText());
        JCheckBox save = new JCheckBox();
        save.setSelected(true);
        // No value is stored for SaveToDisc, and the selected box still makes is return true
        // against the default false.
        settings.setComponent("SaveToDisc", save);
        assertTrue(settings.is("SaveToDisc", false));

        // fromComponents reports false while the components match the stored values. Once the text
        // becomes "night" it reports true and copies the text into the settings.
        assertFalse(settings.fromComponents());
        tags.setText("night");
        assertTrue(settings.fromComponents());
        assertEquals("night", settings.get("Tags", ""));
    }

    @Test
    public void typedGettersFallBackToTheirDefaults() {
        MLWCSettings settings = new MLWCSettings("settings-test.txt");
        settings.setProperty("Quality", "high");
        settings.setProperty("Resolution", "1920x1080");
        settings.setProperty("Popular", "yes");
        settings.setProperty("ChangeSpeed", "2 days");
        // "high" is not an integer, so getInt falls back to 100. "1920x1080" is split at the x
        // into a width of 1920 and a height of 1080.
        assertEquals(100, settings.getInt("Quality", 100));
        assertEquals(new Dimension(1920, 1080), settings.getDimension("Resolution", new Dimension(1, 1)));
        // A missing key gives the default Dimension. A present but unparsable value such as "big"
        // throws NumberFormatException instead of falling back.
        assertEquals(new Dimension(800, 600), settings.getDimension("Size", new Dimension(800, 600)));
        settings.setProperty("Size", "big");
        assertThrows(NumberFormatException.class, () -> settings.getDimension("Size", new Dimension(1, 1)));
        // "yes" is not read as true, and the default is not used for a key that is present.
        assertFalse(settings.is("Popular", true));
        assertTrue(settings.is("CountVotes", true));
        // "2 days" has no unit that readTime knows, so getTime falls back to 180. For the missing
        // key Other, the default 300 is stored as its text form, "5 minutes".
        assertEquals(180, settings.getTime("ChangeSpeed", 180));
        assertEquals(300, settings.getTime("Other", 300));
        assertEquals("5 minutes", settings.get("Other", ""));
    }
}
