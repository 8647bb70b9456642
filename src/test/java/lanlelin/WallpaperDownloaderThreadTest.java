package lanlelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import lanlelin.lanlelin.MLWEntry;

/**
 * The downloader lists wallpapers by Tags from the site's API v2 and downloads each big
 * enough image into cache/ or, with SaveToDisc, into Directory.
 */
public class WallpaperDownloaderThreadTest {

    MLWCSettings settings = new MLWCSettings("settings-downloader.txt");
    List<Integer> counts = new ArrayList<>();

    @BeforeEach
    public void clean() throws Exception {
        StandIns.startWebSites();
        StandIns.deleteTree(new File("cache"));
        StandIns.deleteTree(new File("saved"));
    }

    WallpaperDownloaderThread run() {
        WallpaperDownloaderThread[] downloader = new WallpaperDownloaderThread[1];
        downloader[0] = new WallpaperDownloaderThread(settings, () -> counts.add(downloader[0].getCount()));
        downloader[0].run();
        return downloader[0];
    }

    static Set<String> ids(List<MLWEntry> entries) {
        return entries.stream().map(e -> e.id).collect(Collectors.toSet());
    }

    @Test
    public void downloadsTheTaggedWallpapersIntoCache() throws Exception {
        settings.setProperty("Tags", "landscape");
        WallpaperDownloaderThread downloader = run();

        assertEquals(List.of(-1, 4), counts);
        assertTrue(StandIns.requests("list.json?limit=100&search=platform:desktop,landscape&sort=popularity", 1) >= 1);
        // 1003 is 800x600, under the 1000 pixels the downloader asks for.
        assertEquals(Set.of("1001", "1004", "1005"), ids(downloader.downloaded));
        assertFalse(new File("cache/1003").exists());
        BufferedImage image = ImageIO.read(new File("cache/1005"));
        assertTrue(image.getWidth() >= 1000 && image.getHeight() >= 1000);
    }

    @Test
    public void savesIntoDirectoryUnderTheFileNameAndRenamesLegacyNames() throws Exception {
        settings.setProperty("Tags", "featured");
        settings.setProperty("SaveToDisc", "True");
        settings.setProperty("Directory", "saved");
        settings.setProperty("Format", "png");
        new File("saved").mkdir();
        File legacy = new File("saved/Night Sky by Ann Artist.png");
        ImageIO.write(new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_RGB), "png", legacy);

        WallpaperDownloaderThread downloader = run();

        assertEquals(Set.of("1001", "1005"), ids(downloader.downloaded));
        BufferedImage image = ImageIO.read(new File("saved/Sunrise Over the Hills by Ann Artist.png"));
        assertEquals(1920, image.getWidth());
        assertNotNull(ImageIO.read(new File("saved/Forest Path by Dee Drawer.png")));
        assertFalse(legacy.exists());
        assertTrue(new File("saved/Night Sky by Ann Artist, Bo Painter.png").exists());
    }

    @Test
    public void offersFilesOnDiskFirstAndDownloadsBrokenOnesAgain() throws Exception {
        settings.setProperty("Tags", "landscape");
        new File("cache").mkdir();
        ImageIO.write(new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_RGB), "png", new File("cache/1001"));
        Files.writeString(new File("cache/1004").toPath(), "not an image");
        int before1001 = StandIns.requests("image.php?image=1001 ", 0);
        int before1004 = StandIns.requests("image.php?image=1004 ", 0);

        WallpaperDownloaderThread downloader = run();

        assertEquals(Set.of("1001", "1004"), ids(downloader.downloaded.subList(0, 2)));
        assertTrue(ids(downloader.downloaded).contains("1005"));
        assertEquals(before1001, StandIns.requests("image.php?image=1001 ", 0));
        assertEquals(before1004 + 1, StandIns.requests("image.php?image=1004 ", before1004 + 1));
        assertNotNull(ImageIO.read(new File("cache/1004")));
        // The file on disk was read and let go, so it can be deleted or replaced.
        assertFalse(isOpen(new File("cache/1001")));
    }

    /** Whether this JVM still holds the file open. */
    static boolean isOpen(File file) throws Exception {
        java.nio.file.Path path = file.toPath().toRealPath();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).equals(path)) {
                    return true;
                }
            } catch (IOException ex) {
                // closed meanwhile
            }
        }
        return false;
    }
}
