/*
 * Handles its intents one at a time on the IntentService worker thread. It reads the item, folder
 * and sound-type extras, copies the sound into the public directory for that type, and adds it to
 * the media store. It then makes the new entry the default for the type and reports success or
 * failure by broadcast.
 */
package com.obratix.sirinebulanramadhan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies
 * it to the public folder of that kind, adds it to the media store and sets it as the default.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.obratix.sirinebulanramadhan.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing extra means TYPE_RINGTONE. The type chooses both the directory and which of
        // the IS_ flags is true.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // isDirectory is checked first, so only a real failure to create the directory throws.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            // The copy is named after the url's last path segment, so "sounds/a.mp3" gives
            // "a.mp3". FileOutputStream overwrites an existing file with that name.
            String name = Uri.parse(item.url).getLastPathSegment();
            File file = new File(dir, name);
            copy(open(item, folder), file);

            // Guessed from the file extension; when nothing matches, the row gets audio/mpeg.
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // The media store holds one row a file: a sound set before is replaced, not added again.
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri is turned into an IOException so that it also ends in the ERROR
            // broadcast.
            if (uri == null) {
                throw new IOException("Not added to the media store: " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            send(new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type));
        } catch (IOException | RuntimeException e) {
            send(new Intent(PREFIX + "ERROR").putExtra("com.obratix.sirinebulanramadhan.extra.ERROR_MESSAGE",
                    getString(R.string.error_could_not_access_file) + " " + item.url));
        }
    }

    /**
     * The sound of an asset item (in the playlist folder), an http(s) url or a local path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset urls are looked up under the folder when one is given: folder "x" and url
            // "a.mp3" open the asset "x/a.mp3".
            return getAssets().open(folder != null ? folder + "/" + item.url : item.url);
        }
        if (item.hasSharableUrl()) {
            return new URL(item.url).openStream();
        }
        // Any other url is read as a local file path.
        return new FileInputStream(item.url);
    }

    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams are closed even when the copy fails; the input is closed first.
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's intent filter has to list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
