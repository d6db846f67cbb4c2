package com.obratix.sirinebulanramadhan;

final class Audio315766$16 implements MetadataLookupTask.PlaylistCallback {
    final Audio315766 owner;
    final AudioItem val$item;

    @Override
    public final void onMetadataLoaded(final TrackMetadata result) {

        owner.showTrackInfo(val$item, result);
    }

    @Override
    public final void onLookupFailed(final String s, final int n) {

        // Only codes -3 and -1 keep the failing text. Every other code is ignored.
        switch (n) {

            case -3:
            case -1: {

                owner.lastBadHtml = s;
                break;
            }
        }
    }

    Audio315766$16(final Audio315766 owner,
                   final AudioItem val$item) {

        this.owner = owner;
        this.val$item = val$item;
    }
}
