/*
 * Holds the one item a metadata lookup of Audio315761 was started for, so that showTrackInfo
 * receives the result together with that item.
 */
package com.obratix.sirinebulanramadhan;

/**
 * Callback tied to one pending item. Resolved metadata goes back to Audio315761 together with that
 * item.
 */
final class Audio315761ItemLoadCallback implements MetadataLookupTask.PlaylistCallback {

	final Audio315761 owner;
	final AudioItem item;
	
	Audio315761ItemLoadCallback(Audio315761 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLookupFailed(String url, int status) {
		switch(status) {
		// Only statuses ERROR_FORMAT and ERROR_IO record the url in lastBadHtml. All others are ignored.
		case MetadataLookupTask.ERROR_FORMAT:
		case MetadataLookupTask.ERROR_IO:
			// The failure's url argument overwrites any earlier lastBadHtml; nothing else on the
			// owner changes here, so no dialog is closed.
			owner.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
