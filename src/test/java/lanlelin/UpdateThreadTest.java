package lanlelin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * Job 3: the update server offers the program's own version, so nothing is updated.
 */
public class UpdateThreadTest {

    @Test
    public void sameVersionFindsNoUpdate() throws Exception {
        StandIns.startWebSites();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            new UpdateThread().run();
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString().contains("no updates found"), out.toString());
        assertTrue(StandIns.requests("http://updates.example/MLW/newestVersion 200", 1) >= 1);
    }
}
