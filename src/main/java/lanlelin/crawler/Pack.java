/*
 * Holds a wallpaper's title and author together with a not-yet-connected URLConnection to its
 * image; callers read the image through getURLConnection, and toString shows only the connection.
 */
package lanlelin.crawler;

import java.net.URLConnection;

public class Pack {

    private String title;
    private String author;
    private URLConnection urlConnection;

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public URLConnection getURLConnection() {
        return urlConnection;
    }

    public Pack(String title, String author, URLConnection urlConnection) {
        this.title = title;
        this.author = author;
        this.urlConnection = urlConnection;
    }
    
    @Override
    public String toString() {
        return "Pack " + urlConnection;
    }
}
