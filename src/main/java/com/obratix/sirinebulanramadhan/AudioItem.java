/*
 * Describes one playlist track and how it may be used. The type decides whether the url is an
 * asset name, whether the track can be cached and whether it is a live stream. Two items count as
 * the same track when url and type match, whatever their titles or tags. Items travel as
 * Parcelables of seven strings, written and read in the same order.
 */
package com.obratix.sirinebulanramadhan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is a file name inside the playlist's asset folder for an ASSET
 * track, otherwise an http(s) URL. Every text field is non-null.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of an entry of a track types array ("asset", "url", "stream", "playlist",
     * "podcast").
     */
    public enum TrackType {
        ASSET, URL, STREAM, PLAYLIST, PODCAST;

        /**
         * Only a stream has no end and no duration.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Built through the constructor, so all its strings are empty and its type is ASSET.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    /**
     * Non-null after construction, as are description and url; artist, album and year start empty,
     * and within this class only CREATOR fills them.
     */
    String title;
    String description;
    String url;
    String artist = "";
    String album = "";
    String year = "";
    TrackType type;

    AudioItem(String title, String description, String url, TrackType type) {
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.url = url != null ? url : "";
        this.type = type;
    }

    /**
     * The shared placeholder; it is never part of a playlist.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only a plain audio file on the web can be downloaded to the cache.
     */
    boolean isCacheable() {
        return type == TrackType.URL;
    }

    boolean hasSharableUrl() {
        // Only these two prefixes count; an asset name such as a.mp3 gives false.
        return url.startsWith("http://") || url.startsWith("https://");
    }

    boolean isSameAs(AudioItem other) {
        // Title, description and tags are ignored; url and type must both match.
        return other != null && url.equals(other.url) && type == other.type;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; a null and an item do not, in either order.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Read in the order writeToParcel wrote them. Title, description and url pass through
            // the constructor, so null becomes empty. The tags are assigned afterwards as read.
            String title = in.readString();
            String description = in.readString();
            String url = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(title, description, url, TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
