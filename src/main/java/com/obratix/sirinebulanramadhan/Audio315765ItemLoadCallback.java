package com.obratix.sirinebulanramadhan;

/**
 * Callback that shows a track's info once it has loaded, or keeps the stream url
 * when the lookup fails.
 */
final class Audio315765ItemLoadCallback implements MetadataLookupTask.PlaylistCallback {

    final Audio315765 owner;
    final AudioItem item;

    Audio315765ItemLoadCallback(Audio315765 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onLookupFailed(String searchUrl, int status) {
        // Only statuses ERROR_FORMAT and ERROR_IO keep searchUrl as lastErrorHtml. Other failures leave
        // lastErrorHtml unchanged.
        switch (status) {
            case MetadataLookupTask.ERROR_FORMAT:
            case MetadataLookupTask.ERROR_IO:
                owner.lastErrorHtml = searchUrl;
                break;
            default:
                // do nothing
        }
    }
}
