/*
 * Shows the track-info dialog for an item using only its own title and description. It removes
 * dialog 3, clears the pending lookup fields and blanks artist, album, year and shoutcast before
 * showing dialog 2.
 */
package com.obratix.sirinebulanramadhan;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio315768 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio315768 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Resets the scroll position so the dialog opens at the top for each new item.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
