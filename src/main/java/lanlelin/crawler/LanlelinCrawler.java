/*
 * Crawler for lanlelin.com pages. It takes the title and author from the page's title tag, and the
 * image path from the first img src, with &amp; unescaped and the site host prefixed. Other URLs
 * return null.
 */
package lanlelin.crawler;

import java.io.IOException;
import java.net.URL;

import lanlelin.Utils;

public class LanlelinCrawler extends WallpaperPackCrawler {

    @Override
    public Pack getWallpaperPack(String url) throws IOException {
        if (!url.contains("lanlelin.com")) {
            return null;
        }
        String webpage = Utils.downloadWebpage(new URL(url));
        String title = Utils.extract(webpage, "<title>", " by ");
        String author = Utils.extract(webpage, " by ", " | My Little Wallpaper</title>");
        String imgUrl = "http://www.lanlelin.com" + Utils.extract(webpage, "<img src=\"", "\"").replace("&amp;", "&");
        System.out.println(imgUrl);
        return new Pack(title, author, new URL(imgUrl).openConnection());
    }

    @Override
    public String getName() {
        return "My Little Wallpaper";
    }
}
