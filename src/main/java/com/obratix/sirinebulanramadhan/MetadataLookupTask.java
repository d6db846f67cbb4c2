/*
 * Fetches the status page of a stream's server on a worker thread and parses its comma-separated
 * fields into a TrackMetadata. The outcome goes to a PlaylistCallback on the main thread.
 * doInBackground leaves the url and an error code in fields, and onPostExecute reads them
 * afterwards, so one instance serves exactly one lookup.
 */
package com.obratix.sirinebulanramadhan;

import android.text.Html;

import java.io.IOException;
import java.net.URL;

/**
 * Reads the 7.html status page of the SHOUTcast server of a stream url:
 * "current listeners,status,peak,max,unique,bitrate,song title".
 */
class MetadataLookupTask extends TrackInfoLoader<String, TrackMetadata> {

    /** The status page could not be fetched. */
    static final int ERROR_IO = -1;
    /** The status page has not the expected form. */
    static final int ERROR_FORMAT = -3;

    interface PlaylistCallback {
        void onMetadataLoaded(TrackMetadata m);

        void onLookupFailed(String url, int error);
    }

    private final PlaylistCallback callback;
    private String url;
    private int error;

    MetadataLookupTask(PlaylistCallback cb) {
        callback = cb;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // Kept so that onPostExecute can pass it to onLookupFailed.
        url = urls[0];
        String body;
        try {
            URL stream = new URL(url);
            body = Playlist.fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString());
        } catch (IOException e) {
            error = ERROR_IO;
            return null;
        }
        // Html.fromHtml strips the page markup first. The limit of 7 keeps commas of the song
        // title in the last field, so "3,1,9,100,5,128,A, B" gives fields[6] = "A, B".
        String[] fields = Html.fromHtml(body).toString().trim().split(",", 7);
        if (fields.length < 7) {
            error = ERROR_FORMAT;
            return null;
        }
        try {
            TrackMetadata m = new TrackMetadata(fields[6].trim());
            m.currentListeners = Integer.parseInt(fields[0].trim());
            m.online = Integer.parseInt(fields[1].trim());
            m.peakListeners = Integer.parseInt(fields[2].trim());
            m.maxListeners = Integer.parseInt(fields[3].trim());
            m.uniqueListeners = Integer.parseInt(fields[4].trim());
            m.bitrate = Integer.parseInt(fields[5].trim());
            return m;
        } catch (NumberFormatException e) {
            error = ERROR_FORMAT;
            return null;
        }
    }

    /**
     * A failure is reported, then the empty metadata is delivered so that the dialog still opens.
     */
    @Override
    protected void onPostExecute(TrackMetadata result) {
        if (result != null) {
            callback.onMetadataLoaded(result);
        } else {
            callback.onLookupFailed(url, error);
            callback.onMetadataLoaded(TrackMetadata.empty());
        }
    }
}
