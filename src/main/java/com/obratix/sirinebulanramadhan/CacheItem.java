/*
 * Holds one cache entry as public mutable fields that start at state NONE with an empty path.
 * empty() returns one shared instance, so changing its fields changes them for every caller.
 */
package com.obratix.sirinebulanramadhan;

/**
 * One entry of the audio cache: where a remote file is stored locally and how far it got.
 */
public class CacheItem {

    /**
     * The states a cached file goes through
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int size;
    public String path = "";

    /**
     * The shared item answered for an unknown URI; it is never stored in a cache
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
