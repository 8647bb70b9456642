/*
 * Rotates the desktop wallpaper through images fetched by a background WallpaperDownloaderThread,
 * and keeps a history list so the user can step back and forward. A daemon Timer runs the changer
 * task once per ChangeSpeed interval, and update, prev and next run it at once and restart that
 * interval. getNextWallpaper replays history while index is inside it; past the end, it appends a
 * random entry from the downloader's finished list. start must run before setSettings or
 * restartDownloader, since both use the downloader it creates.
 */
package lanlelin;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.json.JSONException;

import lanlelin.lanlelin.MLWEntry;

public final class WallpaperChanger {

    static final String VERSION = "3_4_2";
    
    MLWCSettings settings;
    private MLWEntry currentWallpaper;
    private Runnable titleUpdater;
    private Runnable downloadUpdater;
    public List<MLWEntry> lastWallpapers;
    /**
     * index is one past the history position of the wallpaper now shown, so after entries 0, 1 and
     * 2 have been shown it is 3.
     */
    public int index = 0;
    /**
     * History position where the current downloader's session began; the reuse branch in
     * getNextWallpaper only picks entries from here on.
     */
    public int currentStartIndex = 0;
    public WallpaperDownloaderThread downloader;
    private Random random;
    public File currentWallpaperFile;
    public boolean aborted = false;
    private Timer timer = new Timer(true);
    private TimerTask timerTask;
    /**
     * Shared by timed and manual changes, and does nothing when getNextWallpaper returns null.
     */
    private Runnable changer = new Runnable() {

        @Override
        public void run() {
            MLWEntry entry = getNextWallpaper();
            if (entry != null) {
                File file = entry.getFile(settings);
                currentWallpaperFile = file;
                // A saved file may have another resolution, so it is re-encoded at screen size
                // into cache/cache and that copy is applied; on IOException the original file is
                // used.
                if (settings.is("SaveToDisc", false)) {
                    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
                    try {
                        File cache = new File("cache/cache");
                        Utils.saveImage(cache, ImageIO.read(file), true, dim.width, dim.height, 1, "JPG");
                        file = cache;
                    } catch (IOException ex) {
                        Logger.getLogger(WallpaperChanger.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                WindowsWallpaper.setWallpaper(file.getAbsolutePath());
                currentWallpaper = entry;
                titleUpdater.run();
                System.out.println("set Wallpaper " + file.getAbsolutePath());
            }
        }
    };

    public void update() {
        // Rescheduling a running timer restarts the full interval from this manual change, while a
        // paused timer stays paused.
        if (pause()) {
            play();
        }
        changer.run();
    }

    public synchronized void restartDownloader() {
        // Truncating to index drops the entries after the one shown, such as those stepped back
        // over with prev, so the new session appends after the current wallpaper.
        currentStartIndex = index;
        downloader.abort();
        lastWallpapers = lastWallpapers.subList(0, index);
        downloader = new WallpaperDownloaderThread(settings, downloadUpdater);
        downloader.start();
        update();
    }

    public boolean pause() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
            return true;
        }
        return false;
    }

    public void play() {
        if (timerTask == null) {
            timerTask = new TimerTask() {

                             @Override
                             public void run() {
                                 changer.run();
                             }
                         };
            // The value times 1000 is used in milliseconds for both the first delay and the
            // period, so the default 180 gives 180000 ms.
            timer.schedule(timerTask, settings.getTime("ChangeSpeed", 180) * 1000, settings.getTime("ChangeSpeed", 180) * 1000);
        }
    }

    public synchronized MLWEntry getNextWallpaper() {
        MLWEntry entry;
        System.out.println("getting " + index);
        if (index < lastWallpapers.size()) {
            entry = lastWallpapers.get(index);
        } else {
            // With nothing downloaded yet, this tick leaves the wallpaper unchanged.
            if (downloader.downloaded.isEmpty()) {
                return null;
            }
            List<MLWEntry> notDisplayed = new ArrayList<>(downloader.downloaded);
            notDisplayed.removeAll(lastWallpapers);
            if (!notDisplayed.isEmpty()) {
                int i = random.nextInt(notDisplayed.size());
                entry = notDisplayed.get(i);
            } else {
                // Every downloaded entry has already been shown, so one of the first third,
                // counted from currentStartIndex, is moved to the end of history; with 9
                // downloaded, i is 0 to 2. index-- offsets the increment below because the history
                // length is unchanged.
                int i = random.nextInt(Math.max(downloader.downloaded.size() / 3, 1));
                entry = lastWallpapers.get(currentStartIndex + i);
                lastWallpapers.remove(entry);
                index--;
            }
            lastWallpapers.add(entry);
            // A repeat of the current image returns null without advancing index, so the appended
            // entry is read from history on the next call.
            if (currentWallpaper != null && currentWallpaper.id.equals(entry.id)) {
                return null;
            }
        }
        index++;
        return entry;
    }

    public synchronized void prev() {
        // index sits one past the current entry, so subtracting 2 reaches the previous one: from 3
        // it becomes 1, and entry 1 is shown, leaving index at 2.
        index -= 2;
        if (index < 0) {
            index = 0;
        }
        update();
    }

    public synchronized void next() {
        // Clamping to the history length makes update draw a new entry instead of reading past the
        // list.
        if (index >= lastWallpapers.size()) {
            index = lastWallpapers.size();
        }
        update();
    }

    public void abort() {
        pause();
        downloader.abort();
    }

    public void start() {
        downloader = new WallpaperDownloaderThread(settings, downloadUpdater);
        downloader.start();
        play();
    }

    public void setSettings(MLWCSettings settings) throws IOException, JSONException {
        this.settings = settings;
        restartDownloader();
    }

    public void setUpdateInfo(Runnable updateInfo) {
        titleUpdater = updateInfo;
    }

    public MLWEntry getCurrentWallpaper() {
        return currentWallpaper;
    }

    public WallpaperChanger(Runnable titleUpdater, Runnable downloadUpdater) {
        this.titleUpdater = titleUpdater;
        this.downloadUpdater = downloadUpdater;
        lastWallpapers = new ArrayList<>();
        random = new Random();
        // A missing or unreadable settings.txt is only printed, and construction still completes.
        settings = new MLWCSettings("settings.txt");
        try {
            settings.load();
        } catch (FileNotFoundException ex) {
            System.out.println("Couldn't find settings");
        } catch (IOException ex) {
            System.out.println("Couldn't load settings");
        }

    }
}
