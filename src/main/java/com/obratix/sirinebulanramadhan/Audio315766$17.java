package com.obratix.sirinebulanramadhan;

final class Audio315766$17 implements InfoCallback {
    final Audio315766 owner;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        owner.removeDialog(3);
        owner.trackInfoTask = null;

        owner.trackInfoTitle = this.val$item.title;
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
        owner.trackInfoDescription = val$item.description;

        owner.trackInfoScrollY = 0;
        // Set before showDialog(2), which reads these fields when building the dialog.
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }

    Audio315766$17(final Audio315766 owner,
                   final AudioItem val$item) {

        this.owner = owner;
        this.val$item = val$item;
    }
}
