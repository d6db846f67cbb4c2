/*
 * Shows dialog 2 with only the item's own title and description. It closes dialog 3 and clears the
 * loader and pending item on the owner. It blanks artist, album, year and shoutcast, resets the
 * scroll to the top and marks track info as showing.
 */
package com.obratix.sirinebulanramadhan;

final class TrackInfoReadyRunnable implements Runnable {
    // Instantiation methods.
    TrackInfoReadyRunnable(final Audio315767 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /////////////////////////////
    // Inherited class members.
    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.trackInfoLoader = null;

        owner.trackInfoItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }

    ////////////////////////////
    // Non-inherited members.
    private final Audio315767 owner;
    private final AudioItem item;
}
