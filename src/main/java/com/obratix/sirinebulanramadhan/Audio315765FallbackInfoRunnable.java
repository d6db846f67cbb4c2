/*
 * Runnable that opens the owner's track-info dialog from the item alone: it ends any pending
 * lookup, takes the item's title and description, and blanks artist, album, year and the shoutcast
 * field.
 */
package com.obratix.sirinebulanramadhan;

final class Audio315765FallbackInfoRunnable implements Runnable {

    private final Audio315765 owner;
    private final AudioItem item;

    Audio315765FallbackInfoRunnable(Audio315765 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: loading track info dialog
        owner.removeDialog(3);
        // The task and item are cleared so no lookup stays attached to the owner once this runs.
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        // 2: track info dialog
        owner.showDialog(2);
    }
}
