/*
 * Serialises the map carried by a request into a Parcel and writes the raw bytes to the named
 * private file, replacing any earlier content. The reply action ends in SAVED or ERROR, and it
 * always echoes the file name, even a missing one.
 */
package com.obratix.sirinebulanramadhan;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map of each request to the app file FILENAME and answers with an
 * AudioCacheSaver broadcast.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.obratix.sirinebulanramadhan.extra.AUDIO_CACHE");
        String result = "ERROR";
        // Without a map, or with an empty or missing name, nothing is written and the reply is
        // ERROR.
        if (cache != null && fileName != null && fileName.length() > 0) {
            Parcel parcel = Parcel.obtain();
            try {
                cache.writeToParcel(parcel, 0);
                FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
                try {
                    out.write(parcel.marshall());
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                // A failed write leaves no partial file behind; the loader then finds no file and
                // returns an empty map rather than reading broken bytes.
                deleteFile(fileName);
            } finally {
                parcel.recycle();
            }
        }
        // The suffix picks between the two reply actions, SAVED or ERROR.
        Intent reply = new Intent("com.obratix.sirinebulanramadhan.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.obratix.sirinebulanramadhan.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }
}
