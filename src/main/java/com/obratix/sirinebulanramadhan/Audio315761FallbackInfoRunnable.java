/*
 * Fallback end of Audio315761's track-info flow: it drops the task and pending item first, then
 * fills title and description from the item, blanks every tag field, resets the scroll offset to 0
 * and opens dialog 2.
 */
package com.obratix.sirinebulanramadhan;

/**
 * Shows dialog 2 without info: artist, album, year and comment are always empty. Unlike the info
 * callback, pendingItem is cleared before the fields are set.
 */
final class Audio315761FallbackInfoRunnable implements Runnable {

	final Audio315761 owner;
	final AudioItem item;
	
	Audio315761FallbackInfoRunnable(Audio315761 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// Marked ready only after every detail field holds this item's values.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
