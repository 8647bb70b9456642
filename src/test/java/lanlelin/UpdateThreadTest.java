/*
 * Runs UpdateThread.run against local web servers. With the server that offers the program's own
 * version (3_4_2), no update is found. With a second server that offers 3_5_0, the update is
 * refused for its signature and leaves no files behind. answer presses the dialog buttons from the
 * test thread while the check runs on a thread of its own.
 */
package lanlelin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * The update check against the update server's newest version.
 */
public class UpdateThreadTest {

    @Test
    public void sameVersionFindsNoUpdate() throws Exception {
        StandIns.startWebSites();
        // Runs on the test thread and captures what it prints on System.out.
        String out = StandIns.systemOut(new UpdateThread()::run);
        assertTrue(out.contains("no updates found"), out);
        // At least one request for the newest version must be logged with status 200.
        assertTrue(StandIns.requests("http://updates.example/MLW/newestVersion 200", 1) >= 1);
    }

    /**
     * Waits for a dialog showing the message, and presses its button once the asking thread waits in
     * the dialog's modal loop: a press before that is undone when the dialog is shown.
     */
    static void answer(Thread asker, String message, String button) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                JOptionPane pane = window.isShowing() ? (JOptionPane) MiniWindowTest.find(window, c -> c instanceof JOptionPane) : null;
                // The asker is taken to be inside the modal loop when its state is WAITING and
                // java.awt.WaitDispatchSupport is on its stack.
                if (pane != null && pane.getMessage().toString().contains(message) && asker.getState() == Thread.State.WAITING
                        && Arrays.stream(asker.getStackTrace()).anyMatch(f -> f.getClassName().equals("java.awt.WaitDispatchSupport"))) {
                    MiniWindowTest.click(pane, c -> c instanceof AbstractButton && button.equals(((AbstractButton) c).getText()));
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog: " + message + ", asker " + asker.getState() + " at " + Arrays.toString(asker.getStackTrace()));
    }

    @Test
    public void updateWithAForeignSignatureIsRefused() throws Exception {
        // launch makes this server the proxy. The finally block stops it and points the proxy back
        // at the shared server.
        Process server = StandIns.launch("3_5_0", Collections.synchronizedList(new ArrayList<>()));
        try {
            String[] out = new String[1];
            // The check runs on a thread of its own because each dialog blocks the thread that
            // shows it. An exception is kept as text in out[0].
            Thread check = new Thread(() -> {
                try {
                    out[0] = StandIns.systemOut(new UpdateThread()::run);
                } catch (Exception ex) {
                    out[0] = ex.toString();
                }
            });
            check.start();
            // Yes accepts the update to 3.5.0. The next dialog reports that nothing was installed.
            answer(check, "update to version 3.5.0?", "Yes");
            answer(check, "No update was installed.", "OK");
            check.join(10000);
            assertTrue(out[0].contains("Update with bad signature! 3_5_0"), out[0]);
            // No downloaded text or zip file of the refused version may remain.
            assertFalse(new File("MLWC_3_5_0.txt").exists());
            assertFalse(new File("MLWC_3_5_0.zip").exists());
        } finally {
            server.destroy();
            StandIns.startWebSites();
        }
    }
}
