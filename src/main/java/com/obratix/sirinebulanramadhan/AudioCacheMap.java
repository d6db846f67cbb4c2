/*
 * Keeps one CacheItem per remote URI in a HashMap. Setters create the entry on first use through
 * obtain. Getters fall back to CacheItem.empty(), so looking up an unknown URI adds nothing. Only
 * setStatus notifies the listener, and only when the state really changes. writeToParcel and
 * CREATOR share one field order, and that Parcel layout is also the file format AudioCacheSaver
 * and AudioCacheLoader use.
 */
package com.obratix.sirinebulanramadhan;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache held in memory: each remote file URI mapped to its CacheItem. It travels as a
 * Parcelable to AudioCacheSaver and back from AudioCacheLoader; the listener stays behind.
 */
public class AudioCacheMap implements AudioCacheHandle, Parcelable {

    public static final AudioCacheMap DEFAULT_INSTANCE = new AudioCacheMap();

    /**
     * Reads back the layout writeToParcel produces: a count, then for each entry the URI,
     * downloaded as 0 or 1, the state name, the size and the path. A state name that matches no
     * CacheState constant makes valueOf throw.
     */
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String fromUri = in.readString();
                CacheItem item = new CacheItem();
                item.downloaded = in.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.size = in.readInt();
                item.path = in.readString();
                map.items.put(fromUri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final Map<String, CacheItem> items = new HashMap<>();

    /**
     * Not written to a Parcel, so a map rebuilt by CREATOR starts without a listener.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * @return the item of the URI, created when absent
     */
    private CacheItem obtain(String fromUri) {
        // Every setter goes through here, so setting any single field adds the URI, and contains
        // then returns true.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Unknown URIs get CacheItem.empty() instead of null; it is not stored, so contains stays
        // false for them.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getAudioCacheDir() {
        // Built from the external storage root plus this app's package path; the directory is not
        // created here.
        return Environment.getExternalStorageDirectory()
                + "/Android/data/com.obratix.sirinebulanramadhan/cache/audio";
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSize(String fromUri, int size) {
        obtain(fromUri).size = size;
    }

    @Override
    public void setSizeAndStatus(String fromUri, int size, CacheItem.CacheState status) {
        // Size is stored before setStatus runs, so a listener told of the status change can
        // already read the new size.
        setSize(fromUri, size);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        CacheItem item = obtain(fromUri);
        // Setting the same state again changes nothing and notifies no one.
        if (item.state == status)
            return;
        item.state = status;
        if (listener != null)
            listener.onStatusChanged(fromUri, status);
    }

    @Override
    public void setPath(String fromUri, String path) {
        obtain(fromUri).path = path;
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        obtain(fromUri).downloaded = downloaded;
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).path;
    }

    /**
     * @return the hex hash of the URI followed by the extension of its path (.mp3 when it has none)
     */
    @Override
    public String getFileName(String fromUri) {
        String path = Uri.parse(fromUri).getPath();
        String extension = ".mp3";
        if (path != null) {
            int dot = path.lastIndexOf('.');
            if (dot > path.lastIndexOf('/') && dot < path.length() - 1)
                extension = path.substring(dot);
        }
        // String.hashCode can be negative; toHexString then gives its two's-complement form as
        // eight hex digits.
        return Integer.toHexString(fromUri.hashCode()) + extension;
    }

    @Override
    public String generatePath(String fromUri) {
        return getAudioCacheDir() + "/" + getFileName(fromUri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Entries come in HashMap iteration order; CREATOR puts each one back by its key, so that
        // order does not matter.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.state.name());
            out.writeInt(item.size);
            out.writeString(item.path);
        }
    }
}
