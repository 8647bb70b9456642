package lanlelin;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.WString;

/**
 * Sets the Windows desktop wallpaper through user32's SystemParametersInfo.
 */
public class WindowsWallpaper {

    /**
     * These are the well-known user32 values for setting the desktop wallpaper and for its update
     * flags.
     */
    static final int SPI_SETDESKWALLPAPER = 0x0014;
    static final int SPIF_UPDATEINIFILE = 0x01;
    static final int SPIF_SENDCHANGE = 0x02;

    /**
     * A plain Library: StdCallLibrary is refused on 64-bit non-Windows systems, and 64-bit Windows
     * has a single calling convention anyway.
     */
    interface User32 extends Library {
        User32 INSTANCE = Native.load("user32", User32.class);

        boolean SystemParametersInfoW(int uiAction, int uiParam, WString pvParam, int fWinIni);
    }

    public static void setWallpaper(String path) {
        // The flags combine to 0x03: the choice is written to the user profile, and a change
        // notice goes to running windows so the desktop redraws.
        User32.INSTANCE.SystemParametersInfoW(SPI_SETDESKWALLPAPER, 0, new WString(path), SPIF_UPDATEINIFILE | SPIF_SENDCHANGE);
    }
}
