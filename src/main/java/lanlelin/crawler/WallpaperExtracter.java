package lanlelin.crawler;

import java.io.IOException;

import lanlelin.lanlelin.MLWEntry;

/**
 * Subclasses return an MLWEntry built from the one given, and may throw IOException.
 */
public abstract class WallpaperExtracter {

    public abstract MLWEntry extract(MLWEntry wallpaper) throws IOException;
}
