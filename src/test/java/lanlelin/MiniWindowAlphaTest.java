package lanlelin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

/**
 * The alpha window reads its images from mainTheme/ in its working folder, and a click on
 * its close button disposes it.
 */
public class MiniWindowAlphaTest {

    @Test
    public void closeButtonDisposesTheWindow() throws Exception {
        // basedir is the project folder. The images are copied into the working folder, where the
        // window looks for them.
        File theme = new File(System.getProperty("basedir"), "mainTheme");
        new File("mainTheme").mkdir();
        for (File f : theme.listFiles()) {
            Files.copy(f.toPath(), new File("mainTheme", f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        MiniWindow_alpha[] window = new MiniWindow_alpha[1];
        // Swing components are built and shown on the event thread.
        EventQueue.invokeAndWait(() -> {
            window[0] = new MiniWindow_alpha();
            window[0].setVisible(true);
        });
        assertTrue(window[0].isDisplayable());
        // The close button is centred 20 pixels from the right edge, at a sixth of the height.
        EventQueue.invokeAndWait(() -> window[0].dispatchEvent(new MouseEvent(window[0], MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 380, 8, 1, false, MouseEvent.BUTTON1)));
        // The click is handled inside invokeAndWait, so the window is already disposed when it
        // returns.
        assertFalse(window[0].isDisplayable());
    }
}
