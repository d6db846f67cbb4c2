package com.obratix.sirinebulanramadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Audio315766Test extends AudioScreenTest<Audio315766> {
    public Audio315766Test() {
        super(Audio315766.class);
    }

    /** This screen's toast names what is missing: the item, after a restore without it; the progress closes. */
    @Override
    protected void failsToGetTrackInfo() {
        restoreWithoutTrackInfoItem();
        assertEquals(app.getString(R.string.no_track_selected), ShadowToast.getTextOfLatestToast());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void namesAnAssetItCannotOpen() {
        arrays(new String[] {"missing.wav"});
        open();
        choose(0, R.string.audio_context_menu_track_info);
        assertEquals(app.getString(R.string.error_could_not_access_file) + " missing.wav", ShadowToast.getTextOfLatestToast());
    }
}
