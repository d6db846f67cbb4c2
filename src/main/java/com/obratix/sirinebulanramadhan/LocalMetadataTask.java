/*
 * Background task that opens a MediaMetadataRetriever on the given source and copies four tags
 * into a TrackInfo. It hands the result, or null on failure, to the callback. read and release are
 * static and package-visible, so they work with any retriever.
 */
package com.obratix.sirinebulanramadhan;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by an http(s) url or a file path.
 */
class LocalMetadataTask extends TrackInfoLoader<String, TrackInfo> {

    private final InfoCallback callback;

    LocalMetadataTask(InfoCallback cb) {
        callback = cb;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on every path, including when the result is null.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    /**
     * Tags the source lacks come back as empty strings, never null; the year is kept as raw text.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
            // release() declares an IOException from API 29 on; the tags are read by then
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
