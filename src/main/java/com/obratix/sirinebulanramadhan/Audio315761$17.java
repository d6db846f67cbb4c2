package com.obratix.sirinebulanramadhan;

/**
 * Fills the track details from the loaded info and shows dialog 2. When info is null, artist,
 * album and year are empty. The comment is always cleared.
 */
final class Audio315761$17 implements InfoCallback {

	final Audio315761 this$0;
	final AudioItem val$pending;
	
	Audio315761$17(Audio315761 this$0, AudioItem pending) {
		this.this$0 = this$0;
		this.val$pending = pending;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$pending.title;
		if(info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$pending.description;
		this$0.trackInfoScrollY = 0;
		// The ready flag is set only after every detail field is filled.
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}
}
