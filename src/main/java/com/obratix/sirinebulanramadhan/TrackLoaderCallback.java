package com.obratix.sirinebulanramadhan;

/**
 * Passes a metadata lookup result for one item on to its owner.
 */
final class  TrackLoaderCallback implements MetadataLookupTask.PlaylistCallback {
    // Instantiation methods.
    TrackLoaderCallback(final Audio315767 handler, final AudioItem item) {
        owner = handler;
        this.item = item;
    }

    /////////////////////////////
    // Inherited class members.
    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onLookupFailed(final String url, final int errorCode) {
        // Codes ERROR_FORMAT and ERROR_IO keep the url on owner.lastBadHtml. All other codes are ignored.
        switch (errorCode) {
            case MetadataLookupTask.ERROR_FORMAT:
            case MetadataLookupTask.ERROR_IO:
                owner.lastBadHtml = url;
                break;

            default:
                break;
        }
    }

    ////////////////////////////
    // Non-inherited members.
    private final Audio315767 owner;
    private final AudioItem item;
}
