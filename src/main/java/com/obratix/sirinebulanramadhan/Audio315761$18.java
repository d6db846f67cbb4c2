package com.obratix.sirinebulanramadhan;

/**
 * Shows dialog 2 without info: artist, album, year and comment are always empty. Unlike the info
 * callback, pendingItem is cleared before the fields are set.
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
		this$0.trackInfoTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$pending.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$pending.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
