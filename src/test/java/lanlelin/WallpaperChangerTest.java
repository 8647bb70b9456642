/*
 * Starts a WallpaperChanger with a 1-second interval against the local web server and waits until
 * the timer has set a first wallpaper. It then pauses the timer and calls next under nativeOutput
 * to check the new entry, its cache file, the native wallpaper call and the change callback.
 */
package lanlelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import lanlelin.lanlelin.MLWEntry;

/**
 * The changer's timer and next set a downloaded wallpaper through WindowsWallpaper and the
 * user32 stand-in.
 */
public class WallpaperChangerTest {

    @Test
    public void timerAndNextSetDownloadedWallpapers() throws Exception {
        StandIns.startWebSites();
        Files.write(new File("settings.txt").toPath(), List.of("ChangeSpeed = 1 seconds", "Tags = landscape"));
        WallpaperChanger[] holder = new WallpaperChanger[1];
        String[] shown = new String[1];
        // The first callback keeps the title of the current wallpaper. The holder array lets the
        // lambda reach the changer it is handed to.
        holder[0] = new WallpaperChanger(() -> shown[0] = holder[0].getCurrentWallpaper().title, () -> { });
        WallpaperChanger changer = holder[0];
        changer.start();
        changer.downloader.join();

        long end = System.currentTimeMillis() + 5000;
        while (changer.getCurrentWallpaper() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotNull(changer.getCurrentWallpaper(), "the timer changed no wallpaper");
        // Pausing stops the timer, so only next picks the following wallpaper.
        changer.pause();

        MLWEntry before = changer.getCurrentWallpaper();
        String out = StandIns.nativeOutput(changer::next);
        MLWEntry entry = changer.getCurrentWallpaper();
        // next must switch to another entry taken from the downloader's downloaded list.
        assertTrue(entry != before && changer.downloader.downloaded.contains(entry));
        // The current file is the entry's id inside the cache folder.
        assertEquals(new File("cache", entry.id).getAbsoluteFile(), changer.currentWallpaperFile.getAbsoluteFile());
        assertEquals("desktop wallpaper: " + changer.currentWallpaperFile.getAbsolutePath() + "\n", out);
        assertEquals(entry.title, shown[0]);
        changer.abort();
    }
}
