/*
 * Fixed cache settings exposed as static methods that return constants; the private constructor
 * keeps the class from being instantiated.
 */
package com.obratix.sirinebulanramadhan;

/**
 * The audio cache settings. The app has no settings screen, so they are fixed.
 */
public final class CachePrefs {

    private CachePrefs() {
    }

    /**
     * @return true: downloads are cached and cached files may be deleted
     */
    public static boolean isEnabled() {
        return true;
    }

    /**
     * @return false: queued tracks are not downloaded on their own
     */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
