/*
 * Fallback end of Audio315766's track-info flow when no tags are available: it closes dialog 3,
 * clears the task and pending item, takes title and description from the item, leaves every tag
 * field blank, resets the scroll offset and opens dialog 2.
 */
package com.obratix.sirinebulanramadhan;

final class Audio315766FallbackInfoRunnable implements Runnable {
    final Audio315766 owner;
    final AudioItem item;

    @Override
    public final void run() {

        // Same as the track-info callback but with every looked-up field blank.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Cleared before the fields are written, whereas the info callback clears it only after
        // them.
        owner.pendingTrackInfoItem = null;

        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio315766FallbackInfoRunnable(final Audio315766 owner,
                                    final AudioItem item) {

        this.owner = owner;
        this.item = item;
    }
}
