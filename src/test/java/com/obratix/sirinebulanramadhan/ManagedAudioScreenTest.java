package com.obratix.sirinebulanramadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * What Audio315767 and Audio315768 do besides the common jobs: they follow the status their manager
 * stored (no second load while it works, no save while it expands, a reload or a new expansion on
 * return), and an asset that cannot be opened still gets its own title in the info dialog.
 */
public abstract class ManagedAudioScreenTest<A extends AndromoActivity> extends AudioScreenTest<A> {
    protected ManagedAudioScreenTest(Class<A> screen) {
        super(screen);
    }

    private void status(PlaylistStatus status) throws Exception {
        Method set = manager.getDeclaredMethod("setStatus", PlaylistStatus.class);
        set.setAccessible(true);
        set.invoke(Robolectric.buildService(manager).create().get(), status);
    }

    private Intent lastRequest;

    /** The action of the screen's next request to its manager (null when none). */
    private String request() {
        for (Intent intent = nextService(); intent != null; intent = nextService()) {
            if (intent.getComponent().getClassName().equals(manager.getName())) {
                lastRequest = intent;
                return intent.getAction().substring((P + prefix + ".PlaylistManager.action.").length());
            }
        }
        return null;
    }

    @Test
    public void followsItsManagersStatus() throws Exception {
        arrays(new String[] {array(prefix + "_track_files")[0], "http://127.0.0.1:1/list.m3u"}, "asset", "playlist");
        status(PlaylistStatus.EXPANDING);
        open(false);
        assertNotNull(toolbarItem(R.id.refresh).getActionView());
        controller.pause().stop();
        assertNull(request());

        status(PlaylistStatus.SAVED);
        controller.restart();
        assertEquals("LOAD", request());
        assertEquals(86400000L, lastRequest.getLongExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
        controller.stop();
        assertEquals("SAVE", request());
        status(PlaylistStatus.EXPANDED);
        controller.restart();
        assertEquals("EXPAND", request());
    }

    @Test
    public void showsTheItemsOwnInfoWhenItsAssetCannotBeOpened() {
        arrays(new String[] {"missing.wav"}, "asset");
        open();
        choose(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Track 0", text(info, R.id.title_text));
    }
}
