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
    public final void onLookupFailed(final String lastBadMetadataResult, final int errorCode) {
        // Codes -3 and -1 keep the bad result on owner.lastBadHtml. All other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = lastBadMetadataResult;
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
