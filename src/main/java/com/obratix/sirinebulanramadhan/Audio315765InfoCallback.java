/*
 * Callback that closes the loading dialog, fills the owner's track-info fields from the lookup
 * result, and opens the track-info dialog. Title and description always come from the item.
 */
package com.obratix.sirinebulanramadhan;

final class Audio315765InfoCallback implements InfoCallback {
	final Audio315765 owner;
	final AudioItem item;

	Audio315765InfoCallback(Audio315765 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// 3: loading track info dialog
        owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year set to empty strings.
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
		
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		// 2: track info dialog
		owner.showDialog(2);
	}
}
