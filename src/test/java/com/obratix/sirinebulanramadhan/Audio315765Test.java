package com.obratix.sirinebulanramadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Audio315765Test extends AudioScreenTest<Audio315765> {
    public Audio315765Test() {
        super(Audio315765.class);
    }

    /** This screen shows no toast: restored without its item, it shows the info it already has. */
    @Override
    protected void failsToGetTrackInfo() {
        String known = array(prefix + "_track_titles")[0];
        ShadowToast.reset();
        restoreWithoutTrackInfoItem();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(known, text(info, R.id.title_text));
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
