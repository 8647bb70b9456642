package lanlelin.crawler;

import java.net.URLConnection;

/**
 * Holds a title, an author string and an opened but not yet read connection to the image.
 */
public class Pack {

    private String title;
    private String author;
    private URLConnection uRLConnection;

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public URLConnection getURLConnection() {
        return uRLConnection;
    }

    public Pack(String title, String author, URLConnection stream) {
        this.title = title;
        this.author = author;
        this.uRLConnection = stream;
    }
    
    @Override
    public String toString() {
        return "Pack " + uRLConnection;
    }
}
