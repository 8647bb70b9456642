/*
 * Drives one MiniWindow, as MiniWindow.main builds it, through its named buttons. The tests share
 * that window through the per-class lifecycle and run in @Order, so each test starts from what the
 * last one left: the current wallpaper, the settings window, ChangeSpeed and the tags. Web
 * requests go through the local web server that StandIns starts as proxy. Wallpaper calls are read
 * from native stdout. The last test closes the window and opens a second one with start().
 */
package lanlelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import lanlelin.lanlelin.MLWEntry;

/**
 * The control window as MiniWindow.main builds it, with the web and user32
 * stand-ins, driven through its own buttons.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MiniWindowTest {

    /**
     * Opened once in open() and used by every test; the last test closes it.
     */
    MiniWindow window;

    @BeforeAll
    public void open() throws Exception {
        // The proxy must be set before main starts downloading. settings.txt is rewritten to place
        // the window at 30,40 with the tag landscape, and Favorites is emptied so that the
        // favourite test starts with no copies.
        StandIns.startWebSites();
        StandIns.deleteTree(new File("Favorites"));
        Files.write(new File("settings.txt").toPath(), List.of("WindowPositionX = 30", "WindowPositionY = 40", "Tags = landscape"));
        window = start();
        // Waits until the downloader thread that main started has ended before any test clicks.
        window.changer.downloader.join();
    }

    /**
     * main does not return the window, so start searches all frames for a showing MiniWindow. A
     * disposed frame is not showing, and if two are showing the last one in getFrames wins.
     */
    static MiniWindow start() throws Exception {
        MiniWindow.main(new String[0]);
        MiniWindow[] found = new MiniWindow[1];
        waitFor(() -> {
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof MiniWindow && frame.isShowing()) {
                    found[0] = (MiniWindow) frame;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Polls every 50 ms for up to 10 s. The condition is then checked once more, so a condition
     * met at the deadline still passes and a failure carries the message.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "condition not met in time");
    }

    /**
     * Waits until settings.txt holds the lines. Each save rewrites the whole file, also the one that
     * a late deactivation of the settings window makes, so a read can meet it half written.
     */
    static void waitForSaved(String... lines) throws InterruptedException {
        // A failed read counts as not yet saved and is retried by waitFor.
        waitFor(() -> {
            try {
                return Files.readAllLines(new File("settings.txt").toPath()).containsAll(List.of(lines));
            } catch (IOException ex) {
                return false;
            }
        });
    }

    /**
     * Depth-first search that tests each child before its own children and returns the first
     * match, or null.
     */
    static Component find(Container container, Predicate<Component> test) {
        for (Component child : container.getComponents()) {
            if (test.test(child)) {
                return child;
            }
            if (child instanceof Container) {
                Component found = find((Container) child, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * doClick runs on the event thread, and the test thread waits until the button's listeners
     * have returned.
     */
    static void click(Container container, Predicate<Component> test) throws Exception {
        AbstractButton button = (AbstractButton) find(container, test);
        EventQueue.invokeAndWait(button::doClick);
    }

    /**
     * The control window's buttons are told apart by component name: next, prev, play, fav,
     * settings, close.
     */
    void click(String name) throws Exception {
        click(window, c -> name.equals(c.getName()));
    }

    /**
     * Reads the MiniWindow label field of the given name, such as title or author, through
     * reflection.
     */
    String label(String field) throws Exception {
        java.lang.reflect.Field f = MiniWindow.class.getDeclaredField(field);
        f.setAccessible(true);
        return ((JLabel) f.get(window)).getText();
    }

    MLWEntry current() {
        return window.changer.getCurrentWallpaper();
    }

    @Test
    @Order(1)
    public void opensAtTheSavedPositionFadesAndMovesWhenDragged() throws Exception {
        // Placed at the WindowPositionX and WindowPositionY written in open().
        assertEquals(new Point(30, 40), window.getLocation());
        // The window fades by itself when left alone; this waits for it.
        waitFor(() -> window.getOpacity() < 0.65f);

        // Press at screen point 35,45 and drag to 135,145, with the local point fixed at 5,5. The
        // move of 100 pixels on each axis takes the window from 30,40 to 130,140.
        EventQueue.invokeAndWait(() -> {
            window.dispatchEvent(new MouseEvent(window, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 35, 45, 1, false, MouseEvent.BUTTON1));
            window.dispatchEvent(new MouseEvent(window, MouseEvent.MOUSE_DRAGGED, 0, 0, 5, 5, 135, 145, 0, false, MouseEvent.BUTTON1));
            window.dispatchEvent(new MouseEvent(window, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 135, 145, 1, false, MouseEvent.BUTTON1));
        });
        assertEquals(new Point(130, 140), window.getLocation());
    }

    @Test
    @Order(2)
    public void nextSetsAWallpaperAndPrevBringsTheFirstBack() throws Exception {
        // Runs the click under nativeOutput so that the native wallpaper call's line is captured.
        String out = StandIns.nativeOutput(() -> click("next"));
        MLWEntry first = current();
        // The wallpaper file is the entry's id inside the cache folder, given as an absolute path.
        assertEquals("desktop wallpaper: " + new File("cache", first.id).getAbsolutePath() + "\n", out);
        assertEquals(first.title, label("title"));
        assertEquals("by " + Utils.stringArrayToString(first.authors), label("author"));

        // prev must return the very same entry object that next showed before.
        click("next");
        assertNotSame(first, current());
        click("prev");
        assertSame(first, current());
        assertEquals(first.title, label("title"));
    }

    @Test
    @Order(3)
    public void playOffStopsTimedChangesAndOnRestartsThem() throws Exception {
        // Changes every second from now on. Timed changes are running since start, so this first
        // play click turns them off, and over 2 s (two intervals) the wallpaper must not change.
        window.changer.settings.setProperty("ChangeSpeed", "1 seconds");
        click("play");
        MLWEntry shown = current();
        Thread.sleep(2000);
        assertSame(shown, current());

        // The second click turns timed changes on again, and a change is expected within 10 s.
        click("play");
        waitFor(() -> current() != shown);

        // Two clicks, off and then on, leave timed changes running at 3 minutes, too slow to
        // change the wallpaper during the next tests.
        window.changer.settings.setProperty("ChangeSpeed", "3 minutes");
        click("play");
        click("play");
    }

    @Test
    @Order(4)
    public void favouriteCopiesTheFileAndUpvotesOnce() throws Exception {
        MLWEntry entry = current();
        // The favourite copy is named after the escaped file name of the entry plus .JPG.
        File copy = new File("Favorites", Utils.filenameEscape(entry.getFileName()) + ".JPG");
        // The trailing space ends the id, so that id 1 does not also match the requests for id 12.
        String link = "link.php?link=" + entry.id + " ";
        // With atLeast 0, requests returns the current count at once.
        int votes = StandIns.requests(link, 0);

        click("fav");
        assertTrue(copy.exists());
        // The first fav click sends exactly one vote and stores the id followed by ; in Upvoted.
        assertEquals(votes + 1, StandIns.requests(link, votes + 1));
        assertTrue(window.changer.settings.get("Upvoted", "").contains(entry.id + ";"));
        // The second click deletes the copy. Two more clicks copy and delete again, but after 300
        // ms the count is still votes + 1: an entry that was upvoted once is not voted again.
        click("fav");
        assertFalse(copy.exists());
        click("fav");
        click("fav");
        Thread.sleep(300);
        assertEquals(votes + 1, StandIns.requests(link, 0));

        // With CountVotes False, fav must still copy the file but send no vote. The loop moves on
        // to another entry because the first one is upvoted already and would send no vote anyway.
        window.changer.settings.setProperty("CountVotes", "False");
        while (current().id.equals(entry.id)) {
            click("next");
        }
        MLWEntry other = current();
        int otherVotes = StandIns.requests("link.php?link=" + other.id + " ", 0);
        click("fav");
        assertTrue(new File("Favorites", Utils.filenameEscape(other.getFileName()) + ".JPG").exists());
        Thread.sleep(300);
        assertEquals(otherVotes, StandIns.requests("link.php?link=" + other.id + " ", 0));
        click("fav");
        // The second click removes the copy, and CountVotes is set back for the later tests.
        window.changer.settings.setProperty("CountVotes", "True");
    }

    @Test
    @Order(5)
    public void settingsShowBelowAndAChangedTagRestartsTheDownloader() throws Exception {
        SettingsWindow settings = window.settingsWindow;
        click("settings");
        assertTrue(settings.isVisible());
        // The settings window opens right under the control window: its top left is the control
        // window's bottom left.
        assertEquals(new Point(window.getX(), window.getY() + window.getHeight()), settings.getLocation());

        // The tags field is the first JTextField that is not a combo box's editor.
        JTextField tags = (JTextField) find(settings, c -> c instanceof JTextField && !(c.getParent() instanceof JComboBox));
        EventQueue.invokeAndWait(() -> tags.setText("sea"));
        click(settings, c -> c instanceof AbstractButton && "apply".equals(((AbstractButton) c).getText()));
        assertFalse(settings.isVisible());
        // Applying a changed tag hides the settings window and starts a new search for desktop
        // wallpapers tagged sea, sorted by popularity.
        assertTrue(StandIns.requests("search=platform:desktop,sea&sort=popularity", 1) >= 1);
        waitForSaved("Tags = sea");

        // Opening and closing the settings window without a change must keep the same downloader
        // thread.
        WallpaperDownloaderThread downloader = window.changer.downloader;
        click("settings");
        click("settings");
        assertFalse(settings.isVisible());
        assertSame(downloader, window.changer.downloader);
    }

    @Test
    @Order(6)
    public void settingsEditsStayWhileAFolderIsChosen() throws Exception {
        SettingsWindow settings = window.settingsWindow;
        JTextField tags = (JTextField) find(settings, c -> c instanceof JTextField && !(c.getParent() instanceof JComboBox));
        // Opened and clicked into, as a user would, until it holds the focus: the window manager
        // may leave it unfocused, and a late deactivation from the last test can hide it again.
        Robot robot = new Robot();
        // Repeats for at most 10 s: reopens the window when it is hidden and clicks into the tags
        // field with the Robot.
        long end = System.currentTimeMillis() + 10000;
        while (!(settings.isVisible() && settings.isFocused()) && System.currentTimeMillis() < end) {
            if (!settings.isVisible()) {
                click("settings");
            }
            if (tags.isShowing()) {
                Point at = tags.getLocationOnScreen();
                robot.mouseMove(at.x + 5, at.y + 5);
                robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
                robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            }
            Thread.sleep(500);
        }
        assertTrue(settings.isFocused(), "the settings window did not take the focus");
        EventQueue.invokeAndWait(() -> tags.setText("forest"));
        AbstractButton choose = (AbstractButton) find(settings, c -> "chooseDirBtn".equals(c.getName()));
        // invokeLater, not invokeAndWait: the file chooser is modal, so doClick blocks until it
        // closes, and the test thread has to stay free to find it and cancel it.
        EventQueue.invokeLater(choose::doClick);
        Window[] dialog = new Window[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && find(w, c -> c instanceof JFileChooser) != null) {
                    dialog[0] = w;
                }
            }
            // Waits for a shown window that holds a JFileChooser, and for the settings window to
            // have lost the focus, which is the state in which the typed tag must survive.
            return dialog[0] != null && !settings.isFocused();
        });
        click(dialog[0], c -> c instanceof AbstractButton && "Cancel".equals(((AbstractButton) c).getText()));
        waitFor(() -> !dialog[0].isShowing());
        // After Cancel the typed tag is still there, and apply then saves it.
        assertEquals("forest", tags.getText());
        click(settings, c -> c instanceof AbstractButton && "apply".equals(((AbstractButton) c).getText()));
        waitForSaved("Tags = forest");
    }

    /** Ticks or unticks "start with windows" in the settings window, applies, and closes the window. */
    static void setAutostartAndClose(MiniWindow window, boolean autostart, StandIns.Action close) throws Exception {
        SettingsWindow settings = window.settingsWindow;
        click(window, c -> "settings".equals(c.getName()));
        JCheckBox check = (JCheckBox) find(settings, c -> c instanceof JCheckBox && "start with windows".equals(((JCheckBox) c).getText()));
        // The box must start in the opposite state, which the previous close left behind.
        assertEquals(!autostart, check.isSelected());
        EventQueue.invokeAndWait(() -> check.setSelected(autostart));
        click(settings, c -> c instanceof AbstractButton && "apply".equals(((AbstractButton) c).getText()));
        close.run();
        assertFalse(window.isDisplayable());
        // close() runs on the window-closed event that dispose queued.
        EventQueue.invokeAndWait(() -> { });
        // Waits at most 10 s for the downloader to end after the close.
        window.changer.downloader.join(10000);
    }

    @Test
    @Order(7)
    public void closeSavesSettingsAndKeepsTheAutostartScriptInStep() throws Exception {
        // user.home points at a home folder inside the working folder, so the autostart script is
        // written there. The finally block restores it.
        File home = new File("home").getAbsoluteFile();
        File startup = new File(home, "AppData/Roaming/Microsoft/Windows/Start Menu/Programs/Startup");
        startup.mkdirs();
        File script = new File(startup, "mlwc.bat");
        script.delete();
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        try {
            Point at = window.getLocation();
            setAutostartAndClose(window, true, () -> click(window, c -> "close".equals(c.getName())));
            waitForSaved("WindowPositionX = " + at.x, "WindowPositionY = " + at.y, "Autostart = True");
            // The script changes to the working folder and starts LanleLin.jar.
            assertEquals("cd /d " + new File("").getAbsolutePath() + "\njava -jar LanleLin.jar", Files.readString(script.toPath()));

            // The new window opens at the position that the close saved.
            MiniWindow again = start();
            assertEquals(at, again.getLocation());
            // A close request from the desktop saves as the close button does.
            setAutostartAndClose(again, false, () -> EventQueue.invokeAndWait(() -> again.dispatchEvent(new WindowEvent(again, WindowEvent.WINDOW_CLOSING))));
            // Unticking autostart and closing deletes the script.
            assertFalse(script.exists());
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
