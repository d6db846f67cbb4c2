/*
 * Runs the shared audio screen suite on Audio315766 and replaces two of its checks with ones that
 * read this screen's toast text. The overridden failsToGetTrackInfo also checks that no progress
 * dialog is left open.
 */
package com.obratix.sirinebulanramadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.app.ProgressDialog;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Audio315766Test extends AudioScreenTest<Audio315766> {
    public Audio315766Test() {
        super(Audio315766.class);
    }

    /** This screen's toast names what is missing: the item, after a restore without it; the progress closes. */
    @Override
    protected void failsToGetTrackInfo() {
        // The expected toast names the missing selection rather than a generic failure.
        restoreWithoutTrackInfoItem();
        assertEquals(app.getString(R.string.no_track_selected), ShadowToast.getTextOfLatestToast());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Any shown dialog may remain, but a ProgressDialog may not still be showing.
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    /** It names the asset it cannot open in a toast. */
    @Override
    protected void cannotOpenAsset() {
        // The expected text is the error string, then a space, then the first entry of the
        // screen's track file array.
        assertEquals(app.getString(R.string.error_could_not_access_file) + " " + array(prefix + "_track_files")[0],
            ShadowToast.getTextOfLatestToast());
    }
}
