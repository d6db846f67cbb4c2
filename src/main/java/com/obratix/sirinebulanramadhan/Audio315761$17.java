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
	public final void onInfoLoaded(TrackInfo info) {
		this$0.removeDialog(3);
		Audio315761.access$5100(this$0);
		this$0.trackDetailsTitle = val$pending.title;
		if(info != null) {
			this$0.trackDetailsArtist = info.artist;
			this$0.trackDetailsAlbum = info.album;
			this$0.trackDetailsYear = info.year;
		}
		else {
			this$0.trackDetailsArtist = "";
			this$0.trackDetailsAlbum = "";
			this$0.trackDetailsYear = "";
		}
		this$0.trackDetailsComment = "";
		this$0.trackDetailsDescription = val$pending.description;
		Audio315761.access$4900(this$0);
		// The ready flag is set only after every detail field is filled.
		this$0.trackDetailsReady = true;
		Audio315761.access$5300(this$0);
		this$0.showDialog(2);
	}
}
