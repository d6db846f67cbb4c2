package com.obratix.sirinebulanramadhan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is also seen
 * early in onStartCommand on the main thread, so it can flag the task already running. Each status
 * change is written to SharedPreferences, so other components can read it through the static
 * getters without binding.
 */
public class Audio315763_PlaylistManager extends IntentService {
    // INTENT ACTIONS
    /**
     * Loads a playlist file. It can be signaled to interrupt the task
     * by sending the ACTION_CANCEL intent (see below).
     * Use the extras to configure
     * this and other related tasks invoked by managed intents:
     * <ul>
     * <li>EXTRA_FILENAME
     * <li>EXTRA_MAX_AGE_MILLISECS
     * </ul>
     */
    static final String ACTION_LOAD = "com.obratix.sirinebulanramadhan.Audio315763.PlaylistManager.action.LOAD";
    /**
     * Expands a playlist file. It can be signaled to interrupt the task
     * by sending the ACTION_CANCEL intent (see below).
     * Use the extras to configure
     * this and other related tasks invoked by managed intents:
     * <ul>
     * <li>EXTRA_FILES_RES_ID
     * <li>EXTRA_TITLES_RES_ID
     * <li>EXTRA_DESCRIPTIONS_RES_ID
     * <li>EXTRA_TRACK_TYPES_RES_ID
     * <li>EXTRA_SAVE_AFTER_EXPANDING
     * <li>EXTRA_FILENAME (required when EXTRA_SAVE_AFTER_EXPANDING is true. The filename to be used
     * to save the expanded playlist)
     * </ul>
     */
    static final String ACTION_EXPAND = "com.obratix.sirinebulanramadhan.Audio315763.PlaylistManager.action.EXPAND";
    /**
     * Saves the current playlist to the file named in the EXTRA_FILENAME parameter.
     * A missing or empty filename is reported as an error.
     */
    static final String ACTION_SAVE = "com.obratix.sirinebulanramadhan.Audio315763.PlaylistManager.action.SAVE";
    /**
     * Interrupts the previously started action. This is also responsible for stopping the
     * service.
     */
    static final String ACTION_CANCEL = "com.obratix.sirinebulanramadhan.Audio315763.PlaylistManager.action.CANCEL";
    // INTENT EXTRAS
    /**
     * Extra to be used with:
     * <ul>
     * <li>ACTION_LOAD: the milliseconds from the timestamp of the file, after which it is
     * considered stale</li>
     * </ul>
     * Default value is 1 day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Extra to be used with:
     * <ul>
     * <li>ACTION_EXPAND: the resource ID to the list of track files</li>
     * </ul>
     */
    static final String EXTRA_FILES_RES_ID = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Extra to be used with:
     * <ul>
     * <li>ACTION_EXPAND: the resource ID to the list of track titles</li>
     * </ul>
     */
    static final String EXTRA_TITLES_RES_ID = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Extra to be used with:
     * <ul>
     * <li>ACTION_EXPAND: the resource ID to the list of track descriptions</li>
     * </ul>
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra to be used with:
     * <ul>
     * <li>ACTION_EXPAND: the resource ID to the list of track types</li>
     * </ul>
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Extra to be used with:
     * <ul>
     * <li>ACTION_LOAD: the filename to saved/loaded playlist</li>
     * <li>ACTION_EXPAND: the filename to be used to save the new playlist</li>
     * <li>ACTION_SAVE: the filename to be used to save the playlist</li>
     * </ul>
     */
    static final String EXTRA_FILENAME = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME";
    /**
     * Extra to be used with:
     * <ul>
     * <li>ACTION_EXPAND: set to true if the expanded playlist should be saved
     * after the expansion. The filename to be used with be read from the EXTRA_FILENAME parameter.</li>
     * </ul>
     * Default is false.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // OUT EXTRAS
    /**
     * Extra to be used with:
     * <ul>
     * <li>PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</li>
     * <li>PlaylistManager.broadcast.ERROR</li>
     * </ul>
     */
    static final String EXTRA_STATUS = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.STATUS";
    /**
     * Preferences file that holds the last status under PREF_STATUS; setStatus writes it and
     * getStatus reads it.
     */
    private static final String PREFS_NAME = "com.obratix.sirinebulanramadhan.Audio315763.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Extra to be used with:
     * <ul>
     * <li>PlaylistManager.broadcast.PLAYLIST_EXPANDED</li>
     * <li>PlaylistManager.broadcast.ERROR</li>
     * </ul>
     */
    static final String EXTRA_PLAYLIST_ID = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.PLAYLIST_ID";
    // BROADCASTS (playlist load and processing status)
    /**
     * Broadcast sent as a result of performing an ACTION_LOAD intent.
     * To get the filename of the loaded file, use:<br>
     * EXTRA_FILENAME
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.obratix.sirinebulanramadhan.Audio315763.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast sent as a result of performing an ACTION_EXPAND intent.
     * To get the unique ID of the expanded playlist, use:<br>
     * PlaylistManager.extra.PLAYLIST_ID
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.obratix.sirinebulanramadhan.Audio315763.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast sent in case of error during playlist file loading (by an ACTION_LOAD intent).
     * To get the filename that was being accessed, use:<br>
     * EXTRA_FILENAME.<br>
     * To get the status code of the operation, and thus, the reason of failure:<br>
     * EXTRA_STATUS
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obratix.sirinebulanramadhan.Audio315763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast sent when an action fails or is cancelled.
     * To get the status code of the operation, and thus, the reason of failure:<br>
     * EXTRA_STATUS<br>
     * When known, the filename or the playlist ID involved are passed in:<br>
     * EXTRA_FILENAME, EXTRA_PLAYLIST_ID
     */
    static final String BROADCAST_ERROR = "com.obratix.sirinebulanramadhan.Audio315763.PlaylistManager.broadcast.ERROR";
    /**
     * Broadcast sent as a result of performing an ACTION_SAVE intent.
     * To get the filename of the saved file, use:<br>
     * EXTRA_FILENAME
     */
    static final String BROADCAST_PLAYLIST_SAVED = "com.obratix.sirinebulanramadhan.Audio315763.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Static, so it outlives any one service instance. LOAD and EXPAND replace it only on success.
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy set them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Gets the current playlist managed by the PlaylistManager instance.
     *
     * @return The playlist
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the {@link Playlist} object managed by this <code>PlaylistManager</code>.
     *
     * @param playlist The new playlist
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reports whether a playlist is currently being loaded.
     *
     * @param context The caller's context
     * @return true if a playlist is currently being loaded, false otherwise
     * @see PlaylistStatus#LOADING
     * @see PlaylistStatus#EXPANDING
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Expansion counts as loading, so callers that wait for a load also wait for an expand.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports whether a playlist is currently being saved.
     *
     * @param context The caller's context
     * @return true if a playlist is currently being saved, false otherwise
     * @see PlaylistStatus#SAVING
     * @see PlaylistStatus#EXPANDING
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Expansion counts as saving because an expand can end with a save of the expanded
        // playlist.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports whether a playlist is currently being expanded.
     *
     * @param context The caller's context
     * @return true if a playlist is currently being expanded, false otherwise
     * @see PlaylistStatus#EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports the last status of the <code>PlaylistManager</code>
     *
     * @param context The caller's context
     * @return The last status of the <code>PlaylistManager</code>
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // With no stored key the result is UNKNOWN. setStatus stores the enum's name(), which
        // valueOf maps back.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                String savedStatus = preferences.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(savedStatus);
            }
        }
        return status;
    }

    /**
     * Necessary empty constructor of the service.
     */
    public Audio315763_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio315763_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before any work, so isLoading is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 86400000 ms = 24 h × 60 min × 60 s × 1000 ms.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // file is mandatory
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // even if a playlist came back.
                    if (cancelled || (fileTask != null && fileTask.isCancelled()) ||
                            (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            // Send a broadcast...
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // ... and broadcast it
                            currentPlaylist = loadedPlaylist;
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(newIntent);
                        }
                    } else {
                        // Send a broadcast...
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status holds the reason set in loadPlaylist, for example STALE or
                        // NOT_FOUND.
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(newIntent);
                    }
                } else {
                    // A null or empty filename fails at once, without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Works on the shared playlist as it is now. Its id is taken first so every error
                // broadcast can name it.
                Playlist toBeExpandedPlaylist = currentPlaylist;
                String expandedFilename = null;
                boolean saveExpandedToFile = false;
                String expandedPlaylistId = toBeExpandedPlaylist != null ?
                        toBeExpandedPlaylist.id : null;
                if (toBeExpandedPlaylist != null) {
                    // The caller must supply all four resource ids; a missing extra gives 0.
                    int filesResId = intent.getIntExtra(Audio315763_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio315763_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio315763_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio315763_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    expandedFilename = intent.getStringExtra(Audio315763_PlaylistManager.EXTRA_FILENAME);
                    // The save flag is read only for a non-empty name. A null name still passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    if (!("".equals(expandedFilename))) {
                        saveExpandedToFile = intent.getBooleanExtra(
                                Audio315763_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that came before the work starts skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                        return;
                    } else if (toBeExpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expandTask = new Playlist.PlaylistExpander(
                                    toBeExpandedPlaylist.id, toBeExpandedPlaylist.name);
                            if (expandTask != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Description, author, category and image come from the source
                                // playlist; only the tracks come from the resource arrays.
                                expandTask.description = toBeExpandedPlaylist.description;
                                expandTask.author = toBeExpandedPlaylist.author;
                                expandTask.category
                                        = toBeExpandedPlaylist.category;
                                expandTask.imageUrl =
                                        toBeExpandedPlaylist.imageUrl;
                                Playlist.PlaylistExpander playlistBuilder =
                                        expandTask.expand(files, titles, descriptions, trackTypes);
                                expandedPlaylist = playlistBuilder.build();
                            }
                        }
                    }
                    // A cancel during expansion wins over a built playlist, so the result is
                    // dropped and not broadcast.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            // Send a broadcast...
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // ... and broadcast it
                            currentPlaylist = expandedPlaylist;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(newIntent);
                        }
                        if (saveExpandedToFile) {
                            savePlaylist(expandedPlaylist, expandedFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist as it is now; savePlaylist reports a null playlist or
                // a missing name as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing else to do, since a stopSelf was already requested.
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread while onHandleIntent may be busy, so the running task
            // sees these flags mid-work. stopSelf leads to onDestroy, which cancels whatever is
            // still pending or running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        // The super call queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish so the file write is not cut off. A read, or a
        // write under any other status, is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null) {
                if (fileTask.isPending() || fileTask.isRunning()) {
                    fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcasts from this instance; the preference serves the static getters.
        // commit writes synchronously, so a reader sees the new value as soon as this returns.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist loadedPlaylist = null;
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null) {
            try {
                // The time is taken before loading, so the time spent loading does not add to the
                // file's age.
                long nowMilliseconds = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (!fileTask.isCancelled()) { // no cancel was sent
                    if (!fileTask.hasError()) { // no error was encountered
                        // Check the age of the playlist, only if a
                        // maxAgeMilliseconds is specified.
                        long fileAgeMilliseconds = nowMilliseconds - fileTask.timestamp;
                        if (maxAgeMilliseconds > 0 &&
                                (fileAgeMilliseconds < 0 ||
                                fileAgeMilliseconds > maxAgeMilliseconds)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            // FRESH is set only here, and only after the playlist has been built.
                            loadedPlaylist = fileTask.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to get
                // NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null name or an empty name all give ERROR_SAVING plus an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces fileTask, so onDestroy now looks at the save; it leaves the save alone
            // while status is SAVING.
            fileTask = new Playlist.PlaylistFile(playlist);
            if (fileTask != null) {
                try {
                    fileTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Send a broadcast...
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // ... and broadcast it
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(newIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Carries the current status as the reason. The filename and playlist id are added only when
     * known, so listeners must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(newIntent);
    }
}
