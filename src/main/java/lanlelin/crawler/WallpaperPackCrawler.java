package lanlelin.crawler;

import java.io.IOException;

/**
 * Each crawler handles only URLs from its own site and returns null for any other URL.
 */
public abstract class WallpaperPackCrawler {
    public abstract String getName();
    /**
     *
     * @param url
     * @return wallpaper pack, or null if the url is not handled by this crawler
     * @throws IOException
     */
    public abstract Pack getWallpaperPack(String url) throws IOException;

    @Override
    public String toString(){
        return getName();
    }
}
