/*
 * Runs SetRingtoneService directly on a one-track asset playlist and checks what it leaves behind:
 * the one broadcast it sends, the copied file, the media store delete and insert recorded by
 * Robolectric's resolver, and the system setting for the chosen sound type. A missing asset must
 * instead give an error broadcast and leave the ringtone setting unset.
 */
package com.obratix.sirinebulanramadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extras and broadcast actions are all named with this class-name prefix, so every key here is
     * built from it.
     */
    private static final String P = "com.obratix.sirinebulanramadhan.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service on an asset track of the first screen, as the screens start it. */
    private Intent run(String file, int type) {
        // Robolectric's media store follows the scoped storage of targets 29+, which refuses the
        // DATA path this target-28 app gives; without it the resolver records the insert.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        Playlist playlist = new Playlist.PlaylistExpander("Audio315761/test", "Test")
                .expand(new String[] { file }, new String[] { "Siren" }, new String[] { "" }, new String[] { "asset" })
                .build();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", playlist.getItem(0));
        intent.putExtra(P + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on this thread, so the broadcast and resolver calls
        // are all in place when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Exactly one broadcast is expected per run, success or error, and it carries the default
        // category.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).hasCategory(Intent.CATEGORY_DEFAULT));
        return sent.get(0);
    }

    @Test
    public void copiesAnAssetAddsItToTheMediaStoreAndMakesItTheDefault() {
        Intent result = run("sirine_01.wav", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(P + "RINGTONE_SET", result.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, result.getIntExtra(P + "RINGTONE_TYPE", 0));

        // A notification sound is copied into the public notifications folder under the asset's
        // own file name, and its length must match the size the test expects, so the bytes were
        // written and not just the file created.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "sirine_01.wav");
        assertEquals(3244, copy.length());
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Siren", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // a row the same file had is removed first: the media store takes one row a file
        ShadowContentResolver.DeleteStatement delete = shadowOf(app.getContentResolver()).getDeleteStatements().get(0);
        assertEquals(MediaStore.MediaColumns.DATA + "=?", delete.getWhere());
        assertEquals(copy.getAbsolutePath(), delete.getSelectionArgs()[0]);
        // Only the flag for the requested type is set; the ringtone flag stays false for a
        // notification.
        assertFalse(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The notification setting must point at the row the insert created, its id appended to
        // the external audio URI.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1",
                Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void aMissingFileIsReportedAsAnError() {
        Intent result = run("missing.mp3", RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "ERROR", result.getAction());
        assertTrue(result.hasExtra("com.obratix.sirinebulanramadhan.extra.ERROR_MESSAGE"));
        // On error no system sound setting is written, so the ringtone setting stays null.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }
}
