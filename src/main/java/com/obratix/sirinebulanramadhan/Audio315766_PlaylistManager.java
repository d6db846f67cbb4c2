/*
 * Loads, expands and saves a playlist as an IntentService, one intent at a time on its worker
 * thread, and reports each outcome with a broadcast whose action starts with a shared prefix. Each
 * status change is kept in a volatile field and also written to private preferences, so static
 * helpers can read it from any ContextWrapper. The loaded or expanded playlist is held in a static
 * field that callers share. EXPAND and SAVE work on that field, so a LOAD or a setCurrentPlaylist
 * call must come first. A CANCEL intent sets flags on the main thread, and the worker checks those
 * flags.
 */
package com.obratix.sirinebulanramadhan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio315766_PlaylistManager extends IntentService {

    /**
     * Joined with ERROR, PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or PLAYLIST_EXPANDED
     * to form the action of each outgoing broadcast.
     */
    private static final String BROADCAST_PREFIX =
            "com.obratix.sirinebulanramadhan.Audio315766.PlaylistManager.broadcast.";
    /**
     * Preferences file that holds the single "STATUS" key, written by setStatus and read by
     * getStatus.
     */
    private static final String PREFS_NAME =
            "com.obratix.sirinebulanramadhan.Audio315766.PlaylistManager";

    /**
     * Actions matched in onHandleIntent; CANCEL_ACTION is matched there but acted on in
     * onStartCommand.
     */
    private static final String LOAD_ACTION =
            "com.obratix.sirinebulanramadhan.Audio315766.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION =
            "com.obratix.sirinebulanramadhan.Audio315766.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION =
            "com.obratix.sirinebulanramadhan.Audio315766.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION =
            "com.obratix.sirinebulanramadhan.Audio315766.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a prefix that differs from the action names, so senders must use these exact
     * constants.
     */
    private static final String EXTRA_FILENAME =
            "com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
            "com.obratix.sirinebulanramadhan.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.obratix.sirinebulanramadhan.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Absent, LOAD uses 24*60*60*1000 = 86,400,000 ms; zero or negative turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLIS =
            "com.obratix.sirinebulanramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * String-array resource ids read by EXPAND; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.obratix.sirinebulanramadhan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.obratix.sirinebulanramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.obratix.sirinebulanramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.obratix.sirinebulanramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it is shared with callers through the getter and setter; it is replaced only
     * after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
     * the write visible there.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can reach the work in
     * progress and cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile loader;
    /**
     * In-memory copy of the stored status, put into broadcasts and checked in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio315766_PlaylistManager() {
        // Name given to the worker thread.
        super("Audio315766_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the key was never written; otherwise valueOf rebuilds the enum from the
     * name that setStatus stored.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            final String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each helper reads preferences afresh, so it reflects the status last committed by the
     * worker.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Adds the current status name so receivers can tell which failure happened; filename and id
     * are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }

    /**
     * Returns the playlist only when the file loads without cancel or error and is young enough.
     * For example, with the default 86,400,000 ms, a file 7,200,000 ms old gives FRESH, and one
     * 90,000,000 ms old gives STALE and null. A cancelled or failed load returns null and leaves
     * the status unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
        Playlist playlist = null;

        // Stored in the field before loading so a cancel arriving mid-load can mark it CANCELLED.
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // Captured before loading, so time spent reading is not counted in the age.
                final long timeBeforeLoading = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasError()) {
                    final long ageInMillis = timeBeforeLoading - loader.timestamp;

                    // A timestamp later than the start time makes the age negative, which counts
                    // as STALE unless the check is off.
                    if (maxAgeInMillis <= 0 || (ageInMillis >= 0 && ageInMillis <= maxAgeInMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and falls to the error path
     * below. A failed write does the same. Only success returns early with SAVED and a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so onDestroy sees it; while the status is SAVING, onDestroy leaves
            // this loader alone.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(Audio315766_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent i = new Intent();
                i.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(i);

                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Reached on invalid input or on an IOException; only the filename is reported.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that follows
     * and a receiver calling getStatus sees it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled; only a load still running or pending is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // The default is one day in milliseconds.
                final long maxAgeInMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLIS, 24L * 60L * 60L * 1000L);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

                    // Any of the three cancel signals turns the result into CANCELLED_LOADING plus
                    // an error broadcast, even if a playlist was loaded.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent i = new Intent();
                                i.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before the broadcast so a receiver calling
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;

                                i.putExtra(EXTRA_FILENAME, filename);

                                sendBroadcast(i);
                            }
                        }
                        else {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader flagged an error itself.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(i);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null, expandedPlaylist = null;

                // Expansion starts from the shared playlist, so a LOAD must have succeeded, or a
                // caller must have set it.
                playlist = currentPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;

                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);

                    // A null filename passes the empty-string test, so the flag alone decides;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean shouldSaveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion started stops here, reporting the
                    // playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Assigned to the field before expanding so onStartCommand or
                            // onDestroy can cancel it during expand.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name);

                            if (expander != null) {
                                // A resource id of 0, from a missing extra, makes getStringArray
                                // throw Resources.NotFoundException.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                final Playlist.PlaylistExpander currentExpander = expander;
                                // Descriptive fields are copied from the source playlist so the
                                // expanded one keeps them.
                                currentExpander.description = playlist.description;
                                currentExpander.category = playlist.category;
                                currentExpander.author = playlist.author;
                                currentExpander.imageUrl = playlist.imageUrl;

                                expandedPlaylist = currentExpander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expander reports
                    // CANCELLED_EXPANDING even when expand returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the shared playlist before broadcasting, as LOAD does.
                            currentPlaylist = expandedPlaylist;

                            i.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);

                            sendBroadcast(i);
                        }

                        // The save runs after the EXPANDED broadcast, so the status moves
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (shouldSaveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE_ACTION.equals(action)) {
                // A null current playlist or a missing filename ends in ERROR_SAVING through
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (CANCEL_ACTION.equals(action)) {
                // Cancel is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so it can stop
        // work that onHandleIntent is still running. The intent is still passed to super and later
        // reaches onHandleIntent, which does nothing with it.
        if (intent != null
                && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // running or pending.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
