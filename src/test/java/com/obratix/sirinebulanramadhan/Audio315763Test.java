package com.obratix.sirinebulanramadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class Audio315763Test extends AudioScreenTest<Audio315763> {
    public Audio315763Test() {
        super(Audio315763.class);
    }

    /** A stream's info comes from its 7.html; one that failed is not asked again (Audio315763$16). */
    @Test
    public void looksUpAStreamAndSkipsOneThatFailed() throws Exception {
        String live = serve("/7.html", "<html><body>12,1,40,100,9,128,Song One</body></html>").replace("7.html", "live");
        arrays(new String[] {live, "http://127.0.0.1:1/live"}, "stream", "stream");
        open();
        choose(0, R.string.audio_context_menu_track_info);
        runBackground();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Track 0\n\nSong One", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).endsWith(app.getString(R.string.metadata_bitrate, 128)));
        info.dismiss();
        choose(1, R.string.audio_context_menu_track_info);
        runBackground();
        info.dismiss();
        choose(1, R.string.audio_context_menu_track_info);
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Track 1", text(info, R.id.title_text));
    }
}
