/*
 * Crawler for deviantart.com pages. It finds the preview image link in the page, then finds the
 * full-size image by sending HEAD requests to candidate URLs. It returns a Pack for the first
 * candidate that answers 200, or null if the URL is not handled or none of the 256 candidates
 * succeeds. main runs it once on a sample URL.
 */
package lanlelin.crawler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import lanlelin.Utils;

public class DeviantArtCrawler extends WallpaperPackCrawler {

    @Override
    public Pack getWallpaperPack(String url) throws IOException {
        if (!url.contains("deviantart.com")) {
            return null;
        }
        String webpage = Utils.downloadWebpage(new URL(url));
        String tempImageURL = "http://fc" + Utils.extract(webpage, "src=\"http://fc", "\"");
        // /i/ becomes /f/, and the regex /././ splits around a pair of one-character directories,
        // which the loop replaces with each hex pair.
        String[] fullUrlParts = tempImageURL.replace("/i/", "/f/").split("/././");
        String hexChars = "0123456789abcdef";
        // probe every two-level hex directory until the full-size image is found
        for(int i = 0; i < 16; i++) {
            for(int j = 0; j < 16; j++) {
                String url2 = fullUrlParts[0] + "/" + hexChars.charAt(i) + "/" + hexChars.charAt(j) + "/" + fullUrlParts[1];
                URL u = new URL(url2);
                HttpURLConnection huc = (HttpURLConnection) u.openConnection();
                huc.setRequestMethod("HEAD");
                huc.connect();
                int code = huc.getResponseCode();
                huc.disconnect();
                if (code == HttpURLConnection.HTTP_OK) {
                    // A fresh connection is opened because the probe connection has been
                    // disconnected.
                    return new Pack("test", "test", u.openConnection());
                }
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return "DeviantArt";
    }

    public static void main(String[] args) {
        DeviantArtCrawler crawler = new DeviantArtCrawler();
        try {
            System.out.print(crawler.getWallpaperPack("http://sample-artist.deviantart.com.example/art/Sample-Wallpaper-1000000000"));
        } catch (IOException ex) {
            Logger.getLogger(DeviantArtCrawler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
