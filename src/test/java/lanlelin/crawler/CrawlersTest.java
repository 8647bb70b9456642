package lanlelin.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lanlelin.StandIns;

/**
 * Each crawler reads title, author and image of a page of its own site.
 */
public class CrawlersTest {

    static final String DERPIBOORU = "http://derpiboo.ru/1002";
    static final String DEVIANTART = "http://sample-artist.deviantart.com.example/art/Sample-Wallpaper-1000000000";
    static final String SITE = "http://www.lanlelin.com/wallpaper/1002";

    @BeforeAll
    public static void start() throws Exception {
        StandIns.startWebSites();
    }

    static BufferedImage image(Pack pack) throws Exception {
        return ImageIO.read(pack.getURLConnection().getInputStream());
    }

    @Test
    public void deviantArtMainPrintsTheProbedFullImage() throws Exception {
        String out = StandIns.systemOut(() -> DeviantArtCrawler.main(new String[0]));
        assertTrue(out.matches(
                "Pack .*http://fc09\\.deviantart\\.net/fs70/f/2013/001/[0-9a-f]/[0-9a-f]/sample-wallpaper-1000000000\\.png"), out);
    }

    @Test
    public void derpibooruReadsTitleArtistsAndImage() throws Exception {
        Pack pack = new DerpibooruCrawler().getWallpaperPack(DERPIBOORU);
        assertEquals("Night Sky", pack.getTitle());
        assertEquals("Ann Artist, Bo Painter", pack.getAuthor());
        assertEquals(2560, image(pack).getWidth());
    }

    @Test
    public void deviantArtFindsTheFullSizeImage() throws Exception {
        Pack pack = new DeviantArtCrawler().getWallpaperPack(DEVIANTART);
        assertEquals("test", pack.getTitle());
        assertEquals(1920, image(pack).getWidth());
    }

    @Test
    public void siteCrawlerReadsThePageTitleAndImage() throws Exception {
        Pack pack = new LanlelinCrawler().getWallpaperPack(SITE);
        assertEquals("Night Sky", pack.getTitle());
        assertEquals("Ann Artist, Bo Painter", pack.getAuthor());
        assertEquals(1440, image(pack).getHeight());
    }

    @Test
    public void eachCrawlerRefusesAnotherSitesUrl() throws Exception {
        assertNull(new DerpibooruCrawler().getWallpaperPack(SITE));
        assertNull(new DeviantArtCrawler().getWallpaperPack(DERPIBOORU));
        assertNull(new LanlelinCrawler().getWallpaperPack(DEVIANTART));
    }
}
