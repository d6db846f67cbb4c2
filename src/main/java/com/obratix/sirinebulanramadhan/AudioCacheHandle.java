/*
 * Contract for the audio cache, keyed by the remote URI string: each URI has a size, a status, a
 * local path and a downloaded flag. A listener can follow status changes, and getFileName and
 * generatePath name the local files.
 */
package com.obratix.sirinebulanramadhan;

/**
 * Access to an audio cache: remote file URIs mapped to their local copies.
 */
public interface AudioCacheHandle {
    CacheItem getItem(String fromUri);

    String getAudioCacheDir();

    void setListener(CacheListener listener);

    void setSize(String fromUri, int size);

    void setSizeAndStatus(String fromUri, int size, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setPath(String fromUri, String path);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean contains(String fromUri);

    boolean isDownloaded(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    String generatePath(String fromUri);
}
