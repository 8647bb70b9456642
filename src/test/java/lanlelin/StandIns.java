package lanlelin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Test helper: starts the web stand-in of stubs/ once for the test JVM as its HTTP proxy, keeps the
 * requests it logs, and reads what the user32 stand-in prints on the native stdout, and what the
 * program prints on System.out.
 */
public final class StandIns {

    /**
     * The reader thread adds lines while tests count them. Streaming is not covered by the
     * wrapper's lock, so count locks the list itself.
     */
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static Process server;
    private static String serverPort;

    public interface Action {
        void run() throws Exception;
    }

    /**
     * These C calls redirect descriptor 1, which native code writes to and System.out does not
     * cover.
     */
    interface LibC extends Library {
        LibC INSTANCE = Native.load("c", LibC.class);

        int dup(int fd);

        int dup2(int fd, int fd2);

        int creat(String path, int mode);

        int close(int fd);

        int fflush(Pointer stream);
    }

    /** Starts the stand-in offering the program's own version once, and makes it the proxy again. */
    public static synchronized void startWebSites() throws IOException {
        // There is one server per JVM. Later calls only restore its port, since launch of another
        // server overwrites it.
        if (server == null) {
            server = launch("3_4_2", requests);
            serverPort = System.getProperty("http.proxyPort");
        }
        System.setProperty("http.proxyPort", serverPort);
    }

    /** Starts a web stand-in that offers the given version, logs its requests, and is the proxy. */
    public static Process launch(String version, List<String> log) throws IOException {
        String base = System.getProperty("basedir");
        // The port argument is 0, and the port actually used comes back on the first output line.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", base + "/stubs/WebStandIn.java",
                "0", version, base + "/stubs/wallpapers.txt").redirectErrorStream(true).start();
        // Nothing else stops the process, so it is killed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String first = out.readLine();
        // A null first line means the process ended before it was listening.
        if (first == null || !first.startsWith("listening on ")) {
            throw new IOException("web stand-in did not start: " + first);
        }
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", first.substring("listening on ".length()));
        Thread reader = new Thread(() -> {
            try {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    log.add(line);
                }
            } catch (IOException ex) {
                // the stand-in ended
            }
        });
        // As a daemon, the reader never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        return process;
    }

    /** How many logged requests contain the text, once at least the given number do or 10 s passed. */
    public static int requests(String part, int atLeast) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        int n;
        // The count reached is returned even when it stays below atLeast after 10 s.
        while ((n = count(part)) < atLeast && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return n;
    }

    private static int count(String part) {
        synchronized (requests) {
            return (int) requests.stream().filter(r -> r.contains(part)).count();
        }
    }

    /** Runs the action with file descriptor 1 sent to a file, and returns what native code wrote there. */
    public static synchronized String nativeOutput(Action action) throws Exception {
        // The method is synchronized because descriptor 1 belongs to the whole process.
        File file = new File("native-stdout.txt");
        LibC c = LibC.INSTANCE;
        // fflush(NULL) flushes every C stream, so earlier buffered output stays out of the file.
        c.fflush(null);
        int saved = c.dup(1);
        // Mode 0644 gives owner read-write and others read. creat truncates an earlier file.
        int fd = c.creat(file.getAbsolutePath(), 0644);
        c.dup2(fd, 1);
        // Descriptor 1 now refers to the file, so the extra descriptor is closed.
        c.close(fd);
        try {
            action.run();
        } finally {
            // Output still buffered is flushed into the file before the real stdout comes back.
            c.fflush(null);
            c.dup2(saved, 1);
            c.close(saved);
        }
        return Files.readString(file.toPath());
    }

    /** Runs the action and returns what it printed on System.out. */
    public static String systemOut(Action action) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    public static void deleteTree(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private StandIns() {
    }
}
