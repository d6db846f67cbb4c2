package com.obratix.sirinebulanramadhan;

/**
 * Passes fetched track metadata to the owner. It also keeps the stream url for two failure codes.
 */
final class TrackInfoFetchCallback implements MetadataLookupTask.PlaylistCallback {
	final Audio315768 owner;
	final AudioItem item;
	
	TrackInfoFetchCallback(Audio315768 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLookupFailed(String html, int status) {
		// Other status codes are ignored.
		switch(status) {
		case MetadataLookupTask.ERROR_FORMAT:
		case MetadataLookupTask.ERROR_IO:
			// keep the text that came with these status codes
			owner.lastBadHtml = html;
		}
	}
}
