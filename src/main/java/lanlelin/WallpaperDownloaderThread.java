/*
 * Background thread that asks the lanlelin.com list API for up to 100 desktop wallpapers matching
 * the configured tags and downloads each one into a user directory or the cache folder. Entries
 * whose files already exist are added to downloaded before the loop starts, so WallpaperChanger
 * can use them before any new download finishes. The loop publishes progress, the count and the
 * current title for the getters and updateInfo, and checks the volatile stop flag between entries.
 * Images under 1000 pixels in either dimension are rejected, and isWithin keeps file names inside
 * their target folder.
 */
package lanlelin;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import lanlelin.crawler.DerpibooruCrawler;
import lanlelin.crawler.DeviantArtCrawler;
import lanlelin.crawler.LanlelinCrawler;
import lanlelin.crawler.Pack;
import lanlelin.crawler.WallpaperPackCrawler;
import lanlelin.lanlelin.MLWEntry;

public class WallpaperDownloaderThread extends Thread {

    public static WallpaperPackCrawler[] crawlers = new WallpaperPackCrawler[]{
        new DerpibooruCrawler(),
        new DeviantArtCrawler(),
        new LanlelinCrawler()
    };
    /**
     * Volatile so that abort, called from another thread, is seen by the loop; the entry in
     * progress still finishes.
     */
    private volatile boolean stop = false;
    MLWCSettings settings;
    private List<MLWEntry> entries;
    /**
     * Synchronized because WallpaperChanger reads it while this thread appends to it.
     */
    public List<MLWEntry> downloaded;
    private float progress;
    private int count;
    private String currentlyDownloading;
    private Runnable updateInfo;

    public int getCount() {
        return count;
    }

    public float getProgress() {
        return progress;
    }

    public String getCurrentlyDownloading() {
        return currentlyDownloading;
    }

    @Override
    public void run() {
        try {
            // Minus one marks the list request as pending; after the response, it holds the API's
            // searchTotal.
            count = -1;
            updateInfo.run();
            // The tags are URL-encoded and appended after the platform:desktop term, so spaces and
            // commas stay inside the search parameter.
            String request = "http://www.lanlelin.com/api/v2/list.json?limit=100&search=platform:desktop," + URLEncoder.encode(settings.get("Tags", ""), "utf-8");
            if (settings.is("Popular", true)) {
                request += "&sort=popularity";
            }
            URL requestURL = new URL(request);
            System.out.println(requestURL);
            String result = Utils.downloadWebpage(requestURL);
            System.out.println(result);
            JSONObject jsonObject = new JSONObject(result);
            count = jsonObject.getInt("searchTotal");
            updateInfo.run();
            JSONArray jsonArray = jsonObject.getJSONArray("result");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject entry = jsonArray.getJSONObject(i);
                JSONArray authorArray = entry.getJSONArray("authors");
                String[] authors = new String[authorArray.length()];
                for (int j = 0; j < authorArray.length(); j++) {
                    authors[j] = authorArray.getString(j);
                }
                entries.add(new MLWEntry(
                        entry.getString("title"),
                        authors,
                        null,
                        entry.getString("fullImageURL"),
                        entry.getString("downloadURL"),
                        entry.getString("imageId")
                                 ));
            }
        } catch (Exception e) {
            // Any fetch or parse failure is logged, and entries keeps whatever results were added
            // before it, possibly none.
            System.err.println("couldn't fetch list from MLW!");
            Logger.getLogger(WallpaperDownloaderThread.class.getName()).log(Level.SEVERE, null, e);
        }
        // Files from earlier runs count as downloaded at once, ahead of the slower loop below.
        for (MLWEntry entry : entries) {
            if (entry.getFile(settings).exists()) {
                downloaded.add(entry);
            }
        }
        for (int index = 0; !stop && index < entries.size(); index++) {
            MLWEntry entry = entries.get(index);
            System.out.println("loading " + entry);

            // Fraction of entries processed so far: at index 25 of 100 it is 0.25. It is set to 1
            // when the loop ends, including after abort.
            progress = (float) index / entries.size();
            currentlyDownloading = entry.title;
            File file;
            if (settings.is("SaveToDisc", false)) {
                File directory = new File(settings.get("Directory", ".") + File.separator);
                file = new File(settings.get("Directory", ".") + File.separator + entry.getFileName() + "." + settings.get("Format", "JPG"));
                File legacyFile = new File(settings.get("Directory", ".") + File.separator + entry.getLegacyFileName() + "." + settings.get("Format", "JPG"));
                // Canonical checks skip any entry whose name, for example one containing .., would
                // resolve outside the directory.
                if (!isWithin(directory, file) || !isWithin(directory, legacyFile)) {
                    System.err.println("invalid file name for " + entry);
                    continue;
                }
                // Migrates files from the older naming scheme: if both names exist the legacy copy
                // is deleted, and a lone legacy file is renamed to the current name.
                if (!legacyFile.equals(file)) {
                    if (file.exists() && legacyFile.exists()) {
                        System.out.println("found dublicate, deleting " + entry);
                        if (!legacyFile.delete()) {
                            System.err.println("couldn't delete file " + legacyFile.getAbsolutePath());
                        }
                    }
                    if (legacyFile.exists()) {
                        System.out.println("found old file name, renaming " + entry);
                        if (!legacyFile.renameTo(file)) {
                            System.err.println("couldn't rename file " + legacyFile.getAbsolutePath());
                        }
                    }
                }
            } else {
                // Cache files are named by entry id, with no extension.
                file = new File("cache" + File.separator + entry.id);
                if (!isWithin(new File("cache" + File.separator), file)) {
                    System.err.println("invalid file name for " + entry);
                    continue;
                }
            }
            if (!settings.is("SaveToDisc", false)) {
                // Cache copies are removed when the JVM exits; files saved to disc are kept.
                file.deleteOnExit();
            }

            if (file.exists()) {
                try {
                    BufferedImage image = ImageIO.read(file);
                    // A file that cannot be decoded or is under 1000 px in either dimension is
                    // deleted, so the block below downloads it again.
                    if (image == null || image.getWidth() < 1000 || image.getHeight() < 1000) {
                        System.out.println("found broken image, redownloading " + entry);
                        file.delete();
                    }
                } catch (IOException ex) {
                    Logger.getLogger(WallpaperDownloaderThread.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (!file.exists()) {
                Pack pack = null;
                try {
                    pack = new Pack(entry.title, Utils.stringArrayToString(entry.authors), new URL(entry.url).openConnection());
                    if (pack == null) {
                        System.out.println("failed at downloading " + entry);
                    } else {
                        BufferedImage image;
                        try (InputStream in = pack.getURLConnection().getInputStream()) {
                            image = ImageIO.read(in);
                        }
                        // Throwing sends small images to the catch below, so they are logged and
                        // never added to downloaded.
                        if (image.getWidth() < 1000 || image.getHeight() < 1000) {
                            throw new Exception("Image is too small!");
                        }
                        if (settings.is("SaveToDisc", false)) {
                            // Disc mode uses the Resolution, Resize, Quality and Format settings;
                            // Quality is a percentage, so 80 becomes 0.8.
                            Dimension dim = settings.getDimension("Resolution", Toolkit.getDefaultToolkit().getScreenSize());
                            Utils.saveImage(file, image, settings.is("Resize", false), dim.width, dim.height, settings.getInt("Quality", 100) / 100f, settings.get("Format", "JPG"));
                        } else {
                            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
                            // Cache mode always scales to the screen size and writes JPG at
                            // quality 1.
                            Utils.saveImage(file, image, true, dim.width, dim.height, 1, "JPG");
                        }
                        if (image == null) {
                            throw new Exception("Couldn't download image!");
                        }
                        downloaded.add(entry);
                        System.out.println("downloaded " + entry);
                        image.flush();
                        image = null;
                    }
                } catch (Exception e) {
                    System.out.println("couldn't download " + entry);
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    System.out.println("ran out of memory while downloading " + entry);
                }
            }
        }
        progress = 1;
    }

    public void abort() {
        stop = true;
    }

    /**
     * True only when file resolves strictly inside base after canonicalisation, which removes ..
     * segments and follows symbolic links. base itself, a path outside it, or a path that cannot
     * be resolved gives false. With base /w, /w/a.jpg passes, but /w/../a.jpg becomes /a.jpg and
     * fails.
     */
    private static boolean isWithin(File base, File file) {
        try {
            java.nio.file.Path basePath = base.getCanonicalFile().toPath();
            java.nio.file.Path filePath = file.getCanonicalFile().toPath();
            return filePath.startsWith(basePath) && !filePath.equals(basePath);
        } catch (IOException ex) {
            return false;
        }
    }

    public WallpaperDownloaderThread(MLWCSettings settings, Runnable updateInfo) {
        this.settings = settings;
        this.updateInfo = updateInfo;
        entries = new ArrayList<>();
        downloaded = Collections.synchronizedList(new ArrayList<MLWEntry>());
        // The result of mkdir is ignored, so a cache folder that already exists is fine.
        new File("./cache").mkdir();
    }
}
