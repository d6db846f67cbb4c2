package com.obratix.sirinebulanramadhan;

/**
 * Shows dialog 2 without info: artist, album, year and comment are always empty. Unlike the info
 * callback, access$5300 runs before the fields are set.
 */
final class Audio315761$18 implements Runnable {

	final Audio315761 this$0;
	final AudioItem val$pending;
	
	Audio315761$18(Audio315761 this$0, AudioItem pending) {
		this.this$0 = this$0;
		this.val$pending = pending;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio315761.access$5100(this$0);
		Audio315761.access$5300(this$0);
		this$0.trackDetailsTitle = val$pending.title;
		this$0.trackDetailsArtist = "";
		this$0.trackDetailsAlbum = "";
		this$0.trackDetailsYear = "";
		this$0.trackDetailsComment = "";
		this$0.trackDetailsDescription = val$pending.description;
		Audio315761.access$4900(this$0);
		this$0.trackDetailsReady = true;
		this$0.showDialog(2);
	}
}
