package lanlelin.crawler;

import java.io.IOException;

import lanlelin.Wallpaper;

/**
 * Subclasses return a Wallpaper built from the one given, and may throw IOException.
 */
public abstract class WallpaperExtracter {

    public abstract Wallpaper extract(Wallpaper wallpaper) throws IOException;
}
