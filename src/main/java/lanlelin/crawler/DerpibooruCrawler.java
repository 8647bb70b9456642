/*
 * Crawler for derpiboo.ru image pages. It fetches each page's JSON form by appending .json, takes
 * file_name as the title, collects artist: tags as authors and opens a connection to the image
 * URL. Other URLs return null, and malformed JSON is printed and then reported as an IOException.
 */
package lanlelin.crawler;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import lanlelin.Utils;

public class DerpibooruCrawler extends WallpaperPackCrawler{

    @Override
    public Pack getWallpaperPack(String url) throws IOException {
        try {
            if (!url.contains("derpiboo.ru")) {
                return null;
            }
            JSONObject info = new JSONObject(Utils.downloadWebpage(new URL(url + ".json")));
            String title = info.getString("file_name");
            String tags = info.getString("tags");
            List<String> authors = new ArrayList<String>();
            // Tags arrive as one comma-and-space list, so "safe, artist:foo, pony" gives the
            // single author foo.
            for(String tag: tags.split(", ")) {
                if(tag.startsWith("artist:")) {
                    authors.add(tag.substring("artist:".length()));
                }
            }
            String author = Utils.stringArrayToString(authors.toArray(new String[0]));
            String imgUrl = info.getString("image");
            System.out.println(imgUrl);
            // The image value is joined after http:, so it is expected to begin with //.
            return new Pack(title, author, new URL("http:" + imgUrl).openConnection());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        throw new IOException();
    }
    
    @Override
    public String getName() {
        return "Derpibooru";
    }
}
