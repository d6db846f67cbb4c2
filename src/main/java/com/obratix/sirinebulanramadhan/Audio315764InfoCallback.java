/*
 * Delivers the read tags for one item to Audio315764. Title and description always come from the
 * item; artist, album and year come from trackInfo, or are blank when it is null. The shoutcast
 * text is always blank and scrolling restarts at 0. showingTrackInfo is set and the pending item
 * cleared only after every field is written, just before dialog 2 opens.
 */
package com.obratix.sirinebulanramadhan;

final class Audio315764InfoCallback implements InfoCallback {
    final Audio315764 outer;
    final AudioItem item;

    Audio315764InfoCallback(Audio315764 owner, AudioItem item) {
        outer = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and old fields cleared before the new values go in, so nothing from
        // a previous track is left.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // A null trackInfo means the read failed; the blanks keep another track's values out of
        // the dialog.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
    }
}
