/*
 * Holds a track list with a current index, repeat and shuffle modes, and moves through it by play
 * order. PlaylistExpander builds a playlist from string-array resources and can fetch .m3u/.pls
 * playlists and RSS feeds over HTTP. PlaylistFile saves and loads a playlist as JSON in
 * app-private storage. fetch and readAll are shared by the expander, the file loader and
 * MetadataLookupTask. Navigation first computes a play order, either the identity order or the
 * cached shuffle, and then finds currentIndex in it.
 */
package com.obratix.sirinebulanramadhan;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index and a play order. The list order is the order of
 * the resource arrays; the play order is the same when SEQUENTIAL and a random permutation when
 * SHUFFLE.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /**
     * OFF stops at both ends. ONE_TRACK only matters for an AUTOMATIC advance. ALL_TRACKS wraps
     * around in both directions.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Who asks for the next track: the user (MANUAL) or the end of a track (AUTOMATIC).
     */
    public enum AddTrigger { MANUAL, AUTOMATIC }

    public enum ExpansionMode { AUTOMATIC }

    /**
     * Shared by all playlists; prepare creates it lazily under the class lock.
     */
    private static Random random;

    String id;
    String name;
    /** Asset sub-folder of the tracks: the part of the id before the first '/'. */
    String folder;
    /** Activity that shows this playlist. */
    String className;
    String description;
    String author;
    String category;
    String imageUrl;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track. getItem then returns null and position() finds nothing, so
     * advance moves to the first play-order entry.
     */
    private int currentIndex = -1;
    /** Play order while SHUFFLE: item indexes. */
    private int[] shuffled;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * True when a track type is "playlist" or "podcast", i.e. the list is only known after
     * expanding those entries over the network.
     */
    static boolean isExpandable(Context c, int typesRes, int filesRes) {
        for (String type : c.getResources().getStringArray(typesRes)) {
            // typeOf throws IllegalArgumentException for a string that names no TrackType, so a
            // bad resource entry fails here instead of returning false.
            AudioItem.TrackType t = typeOf(type);
            if (t == AudioItem.TrackType.PLAYLIST || t == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the random source of shuffle() if there is none yet.
     */
    static synchronized void prepare() {
        // Synchronized, so two threads cannot each create their own Random.
        if (random == null) {
            random = new Random();
        }
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Any int is accepted. An index outside the list makes getCurrentItem return null, and
     * navigation then treats it like -1.
     */
    void setCurrentIndex(int i) {
        currentIndex = i;
    }

    boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    String getUrl(int i) {
        return isValidIndex(i) ? items.get(i).url : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so with duplicates the lowest index is returned.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Compares urls exactly; the first match wins.
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Steps back in play order; from the first track only ALL_TRACKS wraps to the last.
     */
    boolean previous() {
        int[] order = playOrder();
        int pos = position(order);
        // Example: SEQUENTIAL order {0,1,2} with currentIndex 0 gives pos 0. With ALL_TRACKS that
        // wraps to 2; otherwise previous returns false and the index is unchanged.
        if (pos > 0) {
            currentIndex = order[pos - 1];
            return true;
        }
        // The length check covers an empty list, where order.length - 1 would be -1.
        if (repeatMode == RepeatMode.ALL_TRACKS && order.length > 0) {
            currentIndex = order[order.length - 1];
            return true;
        }
        return false;
    }

    /**
     * Steps forward in play order; after the last track only ALL_TRACKS wraps to the first. At
     * the end of a track ONE_TRACK keeps the current one; the user's "next" ignores ONE_TRACK.
     */
    boolean advance(AddTrigger trigger) {
        // Returns true without moving, so the caller replays the same track. With no valid current
        // track it falls through to a normal step.
        if (trigger == AddTrigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = playOrder();
        int pos = position(order);
        // Example: shuffled order {2,0,1} with currentIndex 0 gives pos 1, so the next track is 1.
        // From 1 (pos 2), only ALL_TRACKS continues, to order[0] = 2.
        if (pos + 1 < order.length) {
            currentIndex = order[pos + 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && order.length > 0) {
            currentIndex = order[0];
            return true;
        }
        return false;
    }

    /**
     * Draws a new play order that starts with the current track.
     */
    void shuffle() {
        // Ensures the shared Random exists even when shuffle is the first caller.
        prepare();
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is kept out so it can be placed first. When currentIndex is -1,
            // every index goes into rest.
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, random);
        int[] order = new int[items.size()];
        int k = 0;
        // With a valid current track, rest holds size - 1 indexes, so the array fills exactly. For
        // example, 4 items with current 2 give {2, x, y, z}.
        if (isValidIndex(currentIndex)) {
            order[k++] = currentIndex;
        }
        for (int i : rest) {
            order[k++] = i;
        }
        shuffled = order;
    }

    /**
     * Same logical playlist (same id), whatever its tracks and order.
     */
    boolean matches(Playlist other) {
        // TextUtils.equals also treats two null ids as equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    boolean isSame(Playlist other) {
        return this == other;
    }

    boolean hasSameOrder(Playlist other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        // Compares track by track in each list's play order, so two SHUFFLE playlists with the
        // same tracks differ unless their drawn orders agree. playOrder may draw a new shuffle for
        // either list as a side effect.
        int[] mine = playOrder();
        int[] theirs = other.playOrder();
        for (int k = 0; k < mine.length; k++) {
            if (!items.get(mine[k]).isSameAs(other.items.get(theirs[k]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * SEQUENTIAL builds a new identity array on every call. SHUFFLE returns the cached array
     * itself, so callers must not change it.
     */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffled == null || shuffled.length != items.size()) {
                shuffle();
            }
            return shuffled;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Linear search that returns -1 when currentIndex is not in the order.
     */
    private int position(int[] order) {
        for (int k = 0; k < order.length; k++) {
            if (order[k] == currentIndex) {
                return k;
            }
        }
        return -1;
    }

    private static AudioItem.TrackType typeOf(String type) {
        // Locale.US keeps the upper-casing independent of the device language. valueOf throws
        // IllegalArgumentException for an unknown name.
        return AudioItem.TrackType.valueOf(type.trim().toUpperCase(Locale.US));
    }

    private static String folderOf(String id) {
        // For example, "music/list1" gives "music". A null id or one without '/' gives "".
        int slash = id != null ? id.indexOf('/') : -1;
        return slash >= 0 ? id.substring(0, slash) : "";
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
    }

    /**
     * The body of a web page (a playlist, a feed, a SHOUTcast 7.html), asked for as a browser: a
     * SHOUTcast server answers other agents with the audio stream itself.
     */
    static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // 15 s for the connect and for each read, so a stalled server ends in an IOException
        // instead of blocking the worker thread.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Any status other than 200, such as 404 or a redirect that was not followed, becomes
            // an IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Builds a playlist from the four track arrays. withResources takes every entry as it is;
     * expand (on a worker thread) replaces each "playlist" entry by the streams its .m3u/.pls
     * lists and each "podcast" entry by the enclosures of its RSS feed.
     */
    public static class PlaylistExpander {

        /**
         * PENDING → RUNNING → DONE, and cancel moves any state except DONE to CANCELLED. moveTo
         * allows only the named transition, so expand cannot start twice or start after a cancel.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Matches "File3=..." or "Title3=..." in any letter case. Group 2 is the entry number that
         * pairs a file with its title.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");
        /**
         * Takes the first standalone four-digit number of the pubDate text as the year.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        /** Becomes the playlist's id. */
        String key;
        ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String className;
        String description;
        String author;
        String category;
        String imageUrl;

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile because the expanding thread reads it through isCancelled while cancel writes
         * it from another thread.
         */
        private volatile State state = State.PENDING;

        PlaylistExpander(Context c) {
            this(null, null);
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays are read in parallel by index, so titles, descriptions and types need at
         * least as many entries as files. Tracks are appended to any already added.
         */
        PlaylistExpander withResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = c.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], typeOf(types[i])));
            }
            return this;
        }

        /**
         * Fetches the playlists and feeds; an entry that cannot be fetched or read is left out.
         * Stops between entries once cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a PENDING expander runs. A second call, or a call after cancel, returns with
            // the tracks unchanged.
            if (!moveTo(State.PENDING, State.RUNNING)) {
                return this;
            }
            // Cancellation is checked before each entry; a fetch already under way finishes first.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = typeOf(types[i]);
                try {
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // The playlist entry's title and description become the defaults for each
                        // stream it lists.
                        addStreams(files[i], titles[i], descriptions[i], fetch(files[i]));
                    } else if (type == AudioItem.TrackType.PODCAST) {
                        addEnclosures(descriptions[i], fetch(files[i]));
                    } else {
                        tracks.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                } catch (IOException | XmlPullParserException e) {
                    // A failed entry is logged and skipped, and the loop goes on with the next
                    // one.
                    Log.w(TAG, "cannot expand " + files[i], e);
                }
            }
            // Fails when the expander was cancelled meanwhile, so the state then stays CANCELLED.
            moveTo(State.RUNNING, State.DONE);
            return this;
        }

        Playlist build() {
            // Copies the tracks so later additions to the expander do not reach the built
            // playlist.
            Playlist p = new Playlist(new ArrayList<>(tracks));
            // key overrides the constructor id, and the name falls back to the resulting id.
            p.id = key != null ? key : id;
            p.name = name != null ? name : p.id;
            p.folder = folderOf(p.id);
            p.repeatMode = repeatMode;
            p.shuffleMode = shuffleMode;
            p.className = className;
            p.description = description;
            p.author = author;
            p.category = category;
            p.imageUrl = imageUrl;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // currentIndex is still -1 here, so every index is shuffled.
                p.shuffle();
            }
            return p;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * May be called from any thread; a finished expansion stays finished.
         */
        synchronized void cancel() {
            // Synchronized with moveTo, so a cancel cannot land between moveTo's check and its
            // write.
            if (state != State.DONE) {
                state = State.CANCELLED;
            }
        }

        private synchronized boolean moveTo(State from, State to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }

        /**
         * One STREAM track per entry of a .pls ("[playlist]", FileN/TitleN) or per URL line of an
         * .m3u (#EXTINF gives the title). Relative lines are resolved against the playlist URL.
         */
        private void addStreams(String url, String title, String description, String body) throws IOException {
            URL base = new URL(url);
            TreeMap<Integer, String[]> entries = new TreeMap<>();
            // Leading whitespace and letter case are ignored when detecting the .pls header; any
            // other body is read as .m3u.
            boolean pls = body.trim().toLowerCase(Locale.US).startsWith("[playlist]");
            String lineTitle = null;
            int count = 0;
            // Splits on CRLF, LF or a lone CR.
            for (String raw : body.split("\r?\n|\r")) {
                String line = raw.trim();
                if (pls) {
                    Matcher m = PLS_LINE.matcher(line);
                    if (m.matches()) {
                        int n = Integer.parseInt(m.group(2));
                        // A File line and a Title line with the same number fill slots 0 and 1 of
                        // one entry, in either order.
                        String[] entry = entries.containsKey(n) ? entries.get(n) : new String[2];
                        entry["file".equalsIgnoreCase(m.group(1)) ? 0 : 1] = m.group(3).trim();
                        entries.put(n, entry);
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // For example, "#EXTINF:-1,Radio One" gives "Radio One". The title applies
                    // only to the next URL line.
                    lineTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // .m3u keys are running counts, so the TreeMap keeps line order. .pls keys are
                    // the entry numbers, so File2 sorts before File10.
                    entries.put(count++, new String[] { line, lineTitle });
                    lineTitle = null;
                }
            }
            for (String[] entry : entries.values()) {
                // A .pls entry that only has a Title line has no file and adds no track.
                if (entry[0] != null) {
                    // A missing or empty stream title falls back to the playlist entry's title.
                    String streamTitle = TextUtils.isEmpty(entry[1]) ? title : entry[1];
                    tracks.add(new AudioItem(streamTitle, description, new URL(base, entry[0]).toString(),
                            AudioItem.TrackType.STREAM));
                }
            }
        }

        /**
         * One URL track per enclosure of an RSS feed: title and description of its item, artist
         * = itunes:author (of the item, else of the channel), album = channel title, year from
         * the item's pubDate.
         */
        private void addEnclosures(String description, String body) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, "itunes:author" arrives as the literal tag name and can be
            // compared as a string.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(body));
            List<AudioItem> found = new ArrayList<>();
            List<String> urls = new ArrayList<>();
            String channelTitle = null;
            String channelAuthor = "";
            String itemTitle = "", itemDescription = description, itemAuthor = "", itemYear = "";
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    // Each item starts with its own enclosure list and fresh defaults; the
                    // description falls back to the playlist entry's.
                    if ("item".equals(tag)) {
                        inItem = true;
                        urls.clear();
                        itemTitle = "";
                        itemDescription = description;
                        itemAuthor = "";
                        itemYear = "";
                    } else if ("enclosure".equals(tag) && inItem) {
                        String url = parser.getAttributeValue(null, "url");
                        if (url != null) {
                            urls.add(url.trim());
                        }
                    } else if ("title".equals(tag)) {
                        String text = parser.nextText().trim();
                        if (inItem) {
                            itemTitle = text;
                        } else if (channelTitle == null) {
                            channelTitle = text;
                        }
                    } else if ("itunes:author".equals(tag)) {
                        String text = parser.nextText().trim();
                        if (inItem) {
                            itemAuthor = text;
                        } else {
                            // Outside items, the last itunes:author seen wins.
                            channelAuthor = text;
                        }
                    } else if ("description".equals(tag) && inItem) {
                        itemDescription = parser.nextText().trim();
                    } else if ("pubDate".equals(tag) && inItem) {
                        Matcher m = YEAR.matcher(parser.nextText());
                        itemYear = m.find() ? m.group(1) : "";
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    // Tracks are created only when the item ends, one per enclosure, and they
                    // share the item's metadata.
                    inItem = false;
                    for (String url : urls) {
                        AudioItem item = new AudioItem(itemTitle, itemDescription, url, AudioItem.TrackType.URL);
                        item.artist = itemAuthor;
                        item.year = itemYear;
                        found.add(item);
                    }
                }
            }
            // Applied after the whole document has been read, because channel-level values may
            // come after the items. Items without an author take the channel's.
            for (AudioItem item : found) {
                if (item.artist.length() == 0) {
                    item.artist = channelAuthor;
                }
                item.album = channelTitle != null ? channelTitle : "";
                tracks.add(item);
            }
        }
    }

    /**
     * A playlist saved as JSON in an app file. The file state may be set to CANCELLED from
     * another thread; a running load then stops.
     */
    public static class PlaylistFile {

        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because another thread may set CANCELLED while load runs.
         */
        volatile FileState state = FileState.PENDING;
        /** Epoch ms of the save. */
        long timestamp;

        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist p) {
            playlist = p;
        }

        /**
         * Reads the file; FileNotFoundException when there is none. Any failure sets FAILED and
         * throws.
         */
        void load(Context c, String filename) throws IOException {
            // moveTo fails only when the file is already CANCELLED, so a load cancelled before it
            // starts does nothing.
            if (!moveTo(FileState.RUNNING)) {
                return;
            }
            try {
                // openFileInput throws FileNotFoundException, an IOException, when the file does
                // not exist; readAll closes the stream.
                JSONObject o = new JSONObject(readAll(c.openFileInput(filename)));
                JSONArray a = o.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < a.length(); i++) {
                    // Returns without setting playlist, and the state stays CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject j = a.getJSONObject(i);
                    AudioItem item = new AudioItem(text(j, "title"), text(j, "description"), text(j, "url"),
                            AudioItem.TrackType.valueOf(j.getString("type")));
                    // optString gives "" for an absent key, so files without these fields load
                    // with empty strings.
                    item.artist = j.optString("artist");
                    item.album = j.optString("album");
                    item.year = j.optString("year");
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                // Repeat and shuffle modes are not stored, so a loaded playlist starts with OFF
                // and SEQUENTIAL.
                p.id = text(o, "id");
                p.name = text(o, "name");
                p.folder = text(o, "folder");
                p.className = text(o, "className");
                p.description = text(o, "description");
                p.author = text(o, "author");
                p.category = text(o, "category");
                p.imageUrl = text(o, "imageUrl");
                // A missing timestamp throws JSONException and fails the whole load.
                timestamp = o.getLong("timestamp");
                playlist = p;
                // If the file was cancelled by now, playlist is already set but the state stays
                // CANCELLED.
                moveTo(FileState.DONE);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException("bad playlist file " + filename, e);
            }
        }

        void save(Context c, String filename) throws IOException {
            moveTo(FileState.RUNNING);
            try {
                JSONArray a = new JSONArray();
                // Needs a playlist, given either to the constructor or read by load.
                for (AudioItem item : playlist.items) {
                    a.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("url", item.url).put("type", item.type.name()).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year));
                }
                // Taken before writing and stored both in the file and in this object.
                timestamp = System.currentTimeMillis();
                JSONObject o = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder)
                        .put("className", playlist.className).put("description", playlist.description)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("imageUrl", playlist.imageUrl).put("items", a);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // UTF-8 matches the decoding in readAll.
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                moveTo(FileState.DONE);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * The playlist read by load (null before).
         */
        Playlist createPlaylist(Context c) {
            return playlist;
        }

        boolean isPending() {
            return state == FileState.PENDING;
        }

        boolean isRunning() {
            return state == FileState.RUNNING;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        boolean hasError() {
            return state == FileState.FAILED;
        }

        /**
         * Changes the state unless it was cancelled meanwhile.
         */
        private synchronized boolean moveTo(FileState to) {
            if (state == FileState.CANCELLED) {
                return false;
            }
            state = to;
            return true;
        }

        private static String text(JSONObject o, String key) {
            // isNull is also true for absent keys, and JSONObject.put leaves out null values. So a
            // field saved as null reads back as null, not "".
            return o.isNull(key) ? null : o.optString(key);
        }
    }
}
