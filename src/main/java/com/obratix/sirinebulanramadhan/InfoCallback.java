/*
 * Single-method callback through which a loader hands back a TrackInfo.
 */
package com.obratix.sirinebulanramadhan;

/**
 * Receives the tags of a track on the main thread; info is null when they could not be read.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
