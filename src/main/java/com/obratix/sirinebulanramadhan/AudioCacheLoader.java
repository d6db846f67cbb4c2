/*
 * Runs each request on the IntentService worker thread. The named file in the app's private files
 * directory is read whole into memory, unmarshalled from a Parcel into an AudioCacheMap and
 * returned in a broadcast with the default category. The reply starts as the ERROR action and
 * becomes LOADED, carrying the map, only after reading succeeded. Any IO or runtime exception
 * therefore still sends ERROR, naming the file. The bytes read are the layout that AudioCacheSaver
 * writes.
 */
package com.obratix.sirinebulanramadhan;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the audio cache map from the app file FILENAME and hands it on in an AudioCacheLoader
 * broadcast. A file that does not exist yet gives an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.FILENAME");
        Intent reply = new Intent("com.obratix.sirinebulanramadhan.AudioCacheLoader.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.obratix.sirinebulanramadhan.extra.FILENAME", fileName);
        try {
            AudioCacheMap cache = new AudioCacheMap();
            // With no file yet, the empty map created just above is what gets sent.
            if (new File(getFilesDir(), fileName).exists())
                cache = read(fileName);
            reply.setAction("com.obratix.sirinebulanramadhan.AudioCacheLoader.broadcast.LOADED");
            reply.putExtra("com.obratix.sirinebulanramadhan.extra.AUDIO_CACHE", cache);
        } catch (IOException | RuntimeException e) {
            //unreadable file, the reply stays ERROR
        }
        sendBroadcast(reply);
    }

    private AudioCacheMap read(String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = openFileInput(fileName);
        try {
            // Reads in 8 KB chunks until read returns -1 at end of file.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
        } finally {
            in.close();
        }
        Parcel parcel = Parcel.obtain();
        try {
            byte[] data = bytes.toByteArray();
            // Turns the raw bytes back into a Parcel; the position must return to 0 so that
            // CREATOR reads from the first field.
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            // Recycled on every path, including when parsing throws.
            parcel.recycle();
        }
    }
}
