/*
 * Stand-in for Windows' user32, for machines without Windows. Only SystemParametersInfoW, the one
 * call that WindowsWallpaper makes, is here: instead of setting a desktop wallpaper it prints
 * "desktop wallpaper: <path>" on stdout and reports success.
 * Built by the Maven build into target/native/libuser32.so, found by JNA through jna.library.path.
 */
#include <stdio.h>
#include <wchar.h>

#define SPI_SETDESKWALLPAPER 0x0014

/* Writes one wide character as UTF-8, whatever the process locale is. */
static void put_utf8(wchar_t c) {
    unsigned long u = (unsigned long) c;
    if (u < 0x80) {
        putchar((int) u);
    } else if (u < 0x800) {
        putchar(0xC0 | (u >> 6));
        putchar(0x80 | (u & 0x3F));
    } else if (u < 0x10000) {
        putchar(0xE0 | (u >> 12));
        putchar(0x80 | ((u >> 6) & 0x3F));
        putchar(0x80 | (u & 0x3F));
    } else {
        putchar(0xF0 | (u >> 18));
        putchar(0x80 | ((u >> 12) & 0x3F));
        putchar(0x80 | ((u >> 6) & 0x3F));
        putchar(0x80 | (u & 0x3F));
    }
}

int SystemParametersInfoW(unsigned int action, unsigned int param, void *pvParam, unsigned int winIni) {
    (void) param;
    (void) winIni;
    if (action != SPI_SETDESKWALLPAPER || pvParam == NULL) {
        return 0;
    }
    fputs("desktop wallpaper: ", stdout);
    for (const wchar_t *p = pvParam; *p; p++) {
        put_utf8(*p);
    }
    putchar('\n');
    fflush(stdout);
    return 1;
}
