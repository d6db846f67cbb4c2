/*
 * Receives a track-info result, removes dialog 3 and fills the owner's fields before showing
 * dialog 2. Title and description always come from the item.
 */
package com.obratix.sirinebulanramadhan;

final class TrackInfoReadyCallback implements InfoCallback {
	final Audio315768 owner;
	final AudioItem item;
	
	TrackInfoReadyCallback(Audio315768 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result is shown as a track with no tags: artist, album and year are blank rather
		// than reported as an error.
		if(trackInfo != null) {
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
		owner.showingTrackInfo = true;
		// Clearing the pending item marks the lookup as finished before the dialog is shown.
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
