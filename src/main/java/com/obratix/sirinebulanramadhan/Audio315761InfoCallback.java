/*
 * Completes Audio315761's track-info flow for one item: it closes dialog 3, drops the task
 * reference, writes title and description from the item and the tags from info, then clears the
 * pending item and opens dialog 2 scrolled to the top.
 */
package com.obratix.sirinebulanramadhan;

/**
 * Fills the track details from the loaded info and shows dialog 2. When info is null, artist,
 * album and year are empty. The comment is always cleared.
 */
final class Audio315761InfoCallback implements InfoCallback {

	final Audio315761 owner;
	final AudioItem item;
	
	Audio315761InfoCallback(Audio315761 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A failed read delivers null; blanking the tags then keeps values of an earlier track
		// from showing.
		if(info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// The ready flag is set only after every detail field is filled.
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
