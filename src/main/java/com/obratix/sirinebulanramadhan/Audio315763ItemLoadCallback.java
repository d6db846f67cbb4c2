/*
 * Holds the item a metadata lookup of Audio315763 was started for, so that showTrackInfo gets that
 * item together with the result. On failure, only format and I/O errors leave a trace, the failing
 * text in lastBadHtml.
 */
package com.obratix.sirinebulanramadhan;

/**
 * Forwards a metadata lookup's result or failure to the owning screen for the item given here.
 */
final class Audio315763ItemLoadCallback implements MetadataLookupTask.PlaylistCallback {
    final Audio315763 outer;
    final AudioItem item;

    Audio315763ItemLoadCallback(Audio315763 owner, AudioItem item) {
        outer = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onLookupFailed(String html, int errorType) {
        switch (errorType) {
            // Only error types ERROR_FORMAT and ERROR_IO keep the returned html; every other failure is ignored.
            case MetadataLookupTask.ERROR_FORMAT:
            case MetadataLookupTask.ERROR_IO:
                // Overwrites any earlier value, so only the most recent failing text is kept.
                outer.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
