/*
 * Reads a track's tags from an asset file descriptor in doInBackground and passes the result, or
 * null when reading failed, to the InfoCallback in onPostExecute.
 */
package com.obratix.sirinebulanramadhan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track; the descriptor is closed afterwards.
 */
class AssetMetadataTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {

    private final InfoCallback callback;

    AssetMetadataTask(InfoCallback cb) {
        callback = cb;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is used; the retriever reads just the byte range that the
        // descriptor covers inside the packed asset file.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return LocalMetadataTask.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on every path, so the retriever and the descriptor are released even after a
            // failure.
            LocalMetadataTask.release(retriever);
            try {
                fd.close();
            } catch (IOException ignored) {
                // nothing was written
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
