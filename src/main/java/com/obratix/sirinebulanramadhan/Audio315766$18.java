package com.obratix.sirinebulanramadhan;

final class Audio315766$18 implements Runnable {
    final Audio315766 owner;
    final AudioItem val$item;

    @Override
    public final void run() {

        // Same as the track-info callback but with every looked-up field blank. Rotation is locked
        // here before the fields are filled.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;

        owner.trackInfoTitle = this.val$item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio315766$18(final Audio315766 owner,
                   final AudioItem val$item) {

        this.owner = owner;
        this.val$item = val$item;
    }
}
