/*
 * Fallback end of Audio315763's track-info flow when no tags are read: it resets the task and
 * pending-item references, fills the detail fields from the item alone, resets the scroll offset
 * to 0 and opens dialog 2.
 */
package com.obratix.sirinebulanramadhan;

/**
 * Opens dialog 2 with only the item's title and description; artist, album, year and shoutcast are
 * left empty.
 */
final class Audio315763FallbackInfoRunnable implements Runnable {
    final Audio315763 outer;
    final AudioItem item;

    Audio315763FallbackInfoRunnable(Audio315763 owner, AudioItem item) {
        outer = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        // Cleared before the fields are written, whereas the info callback clears it last.
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
