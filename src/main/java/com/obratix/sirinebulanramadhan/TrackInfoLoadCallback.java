package com.obratix.sirinebulanramadhan;

/**
 * Fills the owner's track info fields, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoLoadCallback implements InfoCallback {
    // Instantiation methods.
    TrackInfoLoadCallback(final Audio315767 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /////////////////////////////
    // Inherited class members.
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);

        owner.trackInfoLoader = null;

        owner.trackInfoTitle = item.title;

        // A null trackInfo leaves artist, album and year empty instead of keeping earlier values.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // The fields must be set before showing the dialog, or old values appear.
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.trackInfoItem = null;

        owner.showDialog(2);
    }

    ////////////////////////////
    // Non-inherited members.
    private final AudioItem item;
    private final Audio315767 owner;
}
