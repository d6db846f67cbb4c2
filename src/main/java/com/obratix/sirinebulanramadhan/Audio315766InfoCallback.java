/*
 * Turns the tags read for one item of Audio315766 into the state that dialog 2 is opened with. The
 * shoutcast text is always blank and the scroll offset starts at 0. The pending item is cleared
 * only at the end, just before the dialog opens.
 */
package com.obratix.sirinebulanramadhan;

final class Audio315766InfoCallback implements InfoCallback {
    final Audio315766 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        owner.removeDialog(3);
        // Dropping the reference marks the read as finished, whether or not tags were found.
        owner.trackInfoTask = null;

        owner.trackInfoTitle = this.item.title;
        // Title and description always come from the item. Artist, album and year come from
        // trackInfo, or are blank when it is null.
        if (trackInfo != null) {

            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {

            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        // Set before showDialog(2), which reads these fields when building the dialog.
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }

    Audio315766InfoCallback(final Audio315766 owner,
                            final AudioItem item) {

        this.owner = owner;
        this.item = item;
    }
}
