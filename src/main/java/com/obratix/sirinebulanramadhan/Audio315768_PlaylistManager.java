/*
 * Runs playlist work on the single worker thread of an IntentService. A LOAD intent reads a
 * playlist file and rejects it when it is older than a maximum age. An EXPAND intent builds a new
 * playlist from the current one plus four string-array resources, and may then save it. A SAVE
 * intent writes the current playlist to a file. Loads and expansions that succeed replace the
 * static currentPlaylist, which later EXPAND and SAVE requests read; each step records a
 * PlaylistStatus in a field and in SharedPreferences, and announces outcomes through broadcasts. A
 * CANCEL intent acts in onStartCommand on the main thread, setting flags the worker checks between
 * steps.
 */
package com.obratix.sirinebulanramadhan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio315768_PlaylistManager extends IntentService {
    // actions this IntentService can perform
    private static final String ACTION_LOAD = "com.obratix.sirinebulanramadhan.Audio315768.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.obratix.sirinebulanramadhan.Audio315768.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.obratix.sirinebulanramadhan.Audio315768.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.obratix.sirinebulanramadhan.Audio315768.PlaylistManager.action.CANCEL";


    /**
     * Actions of the broadcasts sent back, each with CATEGORY_DEFAULT; ERROR and
     * PLAYLIST_NOT_LOADED carry the status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.obratix.sirinebulanramadhan.Audio315768.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obratix.sirinebulanramadhan.Audio315768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.obratix.sirinebulanramadhan.Audio315768.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.obratix.sirinebulanramadhan.Audio315768.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.obratix.sirinebulanramadhan.Audio315768.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used both by incoming intents and by outgoing broadcasts; EXTRA_FILENAME travels
     * in both directions.
     */
    private static final String EXTRA_FILENAME = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * SharedPreferences file and key under which setStatus stores the status name and readStatus
     * reads it back.
     */
    private static final String PREFS_NAME = "com.obratix.sirinebulanramadhan.Audio315768.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Shared by every instance of the service and by callers through getPlaylist and setPlaylist;
     * LOAD and EXPAND replace it on success, EXPAND uses it as its template and SAVE writes it.
     */
    private static Playlist currentPlaylist = null;
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist list) {
        currentPlaylist = list;
    }


    /**
     * Written on the worker thread and read on the main thread in onDestroy and onStartCommand,
     * hence volatile; onDestroy uses it to leave a save in progress alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The most recent file loader and expander, kept in fields so a CANCEL intent or onDestroy can
     * mark them cancelled while the worker is still using them.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    public Audio315768_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audio315768_PlaylistManager");
    }

    /**
     *
     * @param filename String
     * @param maxAgeMillisecs long
     * @return Playlist
     */
    private Playlist loadFromFile(String filename, long maxAgeMillisecs) {

        // Returns a playlist only when the file is read without cancellation or error and is fresh
        // enough; a missing file sets NOT_FOUND, another IOException ERROR_LOADING and an old file
        // STALE.
        Playlist result = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can cancel it
        // while the load runs.
        this.loader = new Playlist.PlaylistFile();

        if (this.loader != null) {

            try {
                // Taken before the read so the age is measured from when the load began.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // Parsing happens only when the loader is neither cancelled nor in error; otherwise the
                // result stays null and the status set by the caller is left unchanged.
                if (!loader.isCancelled() && !loader.hasError()) {
                    // do not load if older than maxAgeMillisecs
                    long age = now - loader.timestamp;
                    // A maxAgeMillisecs of zero or less turns the check off. With the default
                    // 86400000 and a timestamp 30 hours old, age is 108000000, over the limit, so
                    // STALE is set and null returned; a timestamp later than now gives a negative
                    // age and is treated as stale too.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // FRESH is recorded only once the playlist has been built.
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return result;
    }

    /**
     *
     * @param context ContextWrapper
     * @return PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // UNKNOWN is returned when no status has ever been stored; a stored name matching no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     *
     * @param playlist Playlist
     * @param filename String
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING below, as does an IOException from save.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the file being written, which onDestroy leaves running
            // while status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast that save has been successful
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    // Returning here keeps the error path below for the failure cases only.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     *
     * @param status PlaylistStatus
     */
    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously on the worker thread, so the stored value is in place before
        // the next step runs and readStatus in other components sees it.
        this.status = status;
        // store status in SharedPreferences so that is visible to the outside
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_STATUS, status.name());
                edit.commit();
            }
        }

    }

    /**
     *
     * @param filename String
     * @param playlistId String
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast an Intent that is specifically for errors only
        // it contains the status, and filename and/or the id of the playlist
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so callers set the specific error or cancel status before
        // calling.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);


    }

    /**
     *
     * @param context ContextWrapper
     * @return boolean
     */
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status, so they need no reference to the running
        // service and report the last value stored even after it has stopped.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // clean up any tasks
        // a save operation is not cancelled if there is one happening
        if (this.status != PlaylistStatus.SAVING) {
            // The loader is stopped by setting its state directly to CANCELLED, and only when it
            // is running or pending.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle action for this IntentService with separate worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Intents arrive here one at a time on the single worker thread, so LOAD, EXPAND and SAVE
        // never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours, the age limit when the sender gives none; a value of
                // zero or less accepts a file of any age.
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadFromFile(filename, maxAgeInMillisecs);
                    // Cancellation wins over any result: even a playlist that loaded is dropped
                    // and CANCELLED_LOADING reported. The expander test also catches a cancel
                    // aimed at an expander left from an earlier EXPAND.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                else {
                    // A null or empty filename fails at once without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Null means a missing, stale or unreadable file, or a loader in
                // error; receivers get the cause in EXTRA_STATUS.
                if (playlist == null) {

                    // the status is available from Preferences
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING from loadFromFile, or
                    // still LOADING if the loader ended in error without throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
                else {

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        // The status stays FRESH from loadFromFile; only the filename is sent, and
                        // receivers can fetch the playlist through getPlaylist.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // keep copy of current playlist
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                boolean save = false;
                Playlist playlist = null;

                // expand adds in to the current playlist, used as a template
                setStatus(PlaylistStatus.EXPANDING);

                // Read once, so changes to currentPlaylist during the expansion do not affect the
                // template.
                Playlist template = currentPlaylist;
                String id = null;
                if (template != null) {
                    id = template.id;
                    // Each id defaults to 0 when absent; getStringArray throws
                    // Resources.NotFoundException for an id that names no resource, so callers
                    // must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saving can be requested with no
                    // filename; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A CANCEL received before this point ends the expand before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    }
                    // kind of redundant test (template will actually not be null here ever)
                    else if (template != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the template's id and name here, and its
                            // description, author, category and image URL below; the tracks come
                            // from the four arrays.
                            expander = new Playlist.PlaylistExpander(template.id, template.name);

                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = template.description;
                                expander.author = template.author;
                                expander.category = template.category;
                                expander.imageUrl = template.imageUrl;

                                // The arrays are passed as files, titles, descriptions, track
                                // types; build yields the playlist that is checked for null below.
                                playlist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // multiple cases where it can be cancelled
                    if (expander != null && expander.isCancelled()) {
                        // expander.cancel() from onStartCommand or onDestroy can land while expand
                        // runs, so this is checked before the result is used.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (playlist != null) {
                        // currentPlaylist is replaced and EXPANDED broadcast before any save, so
                        // receivers hear of the expansion even if the save then fails.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // keep copy of current playlist
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save reuses the filename from the intent; its SAVED or ERROR
                        // broadcast follows the EXPANDED one.
                        if (save) {
                            // overwrite previous copy of the playlist
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    // Without a current playlist there is no template, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again; a null currentPlaylist, when nothing has been
                // loaded or expanded, ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // attempt to save the current playlist to a file
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while earlier work is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // flag cancellation and stop any running loader or expander
                cancelled = true;
                if (this.loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (this.expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander still running
                // or pending.
                stopSelf();
            }
        }

        // CANCEL intents are queued like the others; onHandleIntent does nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }

}
