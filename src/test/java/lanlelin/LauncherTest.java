package lanlelin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The Launcher stores the heap size and hands its line to cmd (the stand-in in stubs/, on
 * PATH in the tests), whose redirections create debug.log and error.log.
 */
public class LauncherTest {

    @Test
    public void writesMemoryAndRunsTheWindowLineThroughCmd() throws Exception {
        File settings = new File("settings.txt");
        File debug = new File("debug.log");
        File error = new File("error.log");
        // These files are deleted so that finding them afterwards proves this run created them.
        settings.delete();
        debug.delete();
        error.delete();

        Launcher.main(new String[0]);

        // With no settings file, the launcher stores 128 as the heap size.
        assertTrue(Files.readString(settings.toPath()).contains("memory = 128"));
        // cmd runs apart from this JVM, so error.log is polled for up to 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (!(error.exists() && Files.readString(error.toPath()).contains("lanlelin.MiniWindow")) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(debug.exists());
        // No LanleLin.jar lies in the test folder, so the started JVM names the class it missed.
        assertTrue(Files.readString(error.toPath()).contains("lanlelin.MiniWindow"));
    }
}
