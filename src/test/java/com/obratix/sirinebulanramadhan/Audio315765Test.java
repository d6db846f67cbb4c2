package com.obratix.sirinebulanramadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class Audio315765Test extends AudioScreenTest<Audio315765> {
    public Audio315765Test() {
        super(Audio315765.class);
    }

    /** An asset it cannot open gets the info dialog with its title and description only. */
    @Test
    public void showsTitleOnlyForAnAssetItCannotOpen() {
        arrays(new String[] {"missing.wav"});
        open();
        choose(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertFalse(info instanceof ProgressDialog);
        assertEquals("Track 0", text(info, R.id.title_text));
        assertEquals("", text(info, R.id.artist_text));
    }
}
