/*
 * A snapshot of a stream's status: listener counts, bitrate and the on-air flag as plain mutable
 * ints, plus a song title fixed at construction. One shared EMPTY instance stands for "nothing
 * known", and callers test for it by identity.
 */
package com.obratix.sirinebulanramadhan;

/**
 * Status of a SHOUTcast stream as its 7.html reports it.
 */
final class TrackMetadata {

    /**
     * Its counters all stay 0 and its title is "".
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    /** Non-zero when the stream is on the air. */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    private final String songTitle;

    TrackMetadata(String songTitle) {
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The one "nothing known" instance; callers compare with ==.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
