package com.obratix.sirinebulanramadhan;

/**
 * Callback tied to one pending item. Resolved metadata goes back to Audio315761 together with that
 * item.
 */
final class Audio315761$16 implements MetadataLookupTask.PlaylistCallback {

	final Audio315761 this$0;
	final AudioItem val$pending;
	
	Audio315761$16(Audio315761 this$0, AudioItem pending) {
		this.this$0 = this$0;
		this.val$pending = pending;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this$0.showTrackInfo(val$pending, metadata);
	}

	@Override
	public final void onLookupFailed(String id, int status) {
		switch(status) {
		// Only statuses -3 and -1 record the id in lastBadHtml. All others are ignored.
		case -3:
		case -1:
			this$0.lastBadHtml = id;
			break;
		default:
			break;
		}
	}
}
