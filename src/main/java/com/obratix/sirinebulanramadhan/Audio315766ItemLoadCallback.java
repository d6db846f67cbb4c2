/*
 * Binds one item to a metadata lookup of Audio315766. Success hands the result and that item to
 * showTrackInfo. A format or I/O failure stores the failing text in lastBadHtml.
 */
package com.obratix.sirinebulanramadhan;

final class Audio315766ItemLoadCallback implements MetadataLookupTask.PlaylistCallback {
    final Audio315766 owner;
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(final TrackMetadata result) {

        // Uses the item fixed at construction, so the result stays tied to the item it was
        // requested for.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onLookupFailed(final String url, final int status) {

        // Only codes ERROR_FORMAT and ERROR_IO keep the failing text. Every other code is ignored.
        switch (status) {

            case MetadataLookupTask.ERROR_FORMAT:
            case MetadataLookupTask.ERROR_IO: {

                owner.lastBadHtml = url;
                break;
            }
        }
    }

    Audio315766ItemLoadCallback(final Audio315766 owner,
                                final AudioItem item) {

        this.owner = owner;
        this.item = item;
    }
}
