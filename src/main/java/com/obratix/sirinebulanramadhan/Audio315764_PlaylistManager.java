package com.obratix.sirinebulanramadhan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper class for managing playlists, including loading serialized playlist objects from disk,
 * saving playlists to disk, and expanding playlists.
 * <p/>
 * This class deals with one loaded playlist ("current playlist")
 * and saves and expands such playlist on request.
 */
public class Audio315764_PlaylistManager extends IntentService {

    /* preference file constants */
    public static final String PREFERENCE_FILE = "com.obratix.sirinebulanramadhan.Audio315764.PlaylistManager";

    /**
     * Holds a PlaylistStatus constant name. getStatus() parses it with valueOf, so renaming or
     * removing a constant makes an older stored value throw IllegalArgumentException.
     */
    public static final String PREFERENCE_STATUS = "STATUS";

    /* action string constants */
    public static final String ACTION_LOAD = "com.obratix.sirinebulanramadhan.Audio315764.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.obratix.sirinebulanramadhan.Audio315764.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.obratix.sirinebulanramadhan.Audio315764.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.obratix.sirinebulanramadhan.Audio315764.PlaylistManager.action.CANCEL";
    /**
     * Defaults to one day (86,400,000 ms). A value of zero or less turns the age check off in
     * loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILENAME = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_STATUS = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILES_RES_ID = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Saving after expanding also needs a filename. A null filename passes the empty check below,
     * but savePlaylist then rejects it with ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /* broadcast action string constants */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.obratix.sirinebulanramadhan.Audio315764.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obratix.sirinebulanramadhan.Audio315764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.obratix.sirinebulanramadhan.Audio315764.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.obratix.sirinebulanramadhan.Audio315764.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR = "com.obratix.sirinebulanramadhan.Audio315764.PlaylistManager.broadcast.ERROR";

    /* broadcast extra constants */
    public static final String EXTRA_PLAYLIST_ID = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Currently loaded playlist, if any.
     */
    private static Playlist currentPlaylist;

    /**
     * Store that does the actual work of loading and saving playlists.
     */
    private volatile Playlist.PlaylistFile playlistStore;

    /**
     * Expander that does the actual work of expanding playlists.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Whether current loading, storing, or expanding process should be cancelled if possible.
     */
    private volatile boolean cancelled;

    /**
     * Current status of the playlist manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an PlaylistManager.
     */
    public Audio315764_PlaylistManager() {

        // automatically calls back on background thread
        super("Audio315764_PlaylistManager");
    }

    /**
     * Returns the current playlist, or null if no playlist is loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns last status saved to preference file.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Returned until setStatus has written a status for the first time.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFERENCE_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name.
            result = PlaylistStatus.valueOf(sharedPreferences.
                    getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Gets whether a playlist is expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether a playlist is loading or expanding.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether a playlist is saving or expanding, since the expander may save before
     * finishing.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        // EXPANDING counts here because an expand request may end by saving.
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Does nothing.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Stops background task.
     */
    @Override
    public void onDestroy() {
        // don't cancel the store while saving
        if (status != PlaylistStatus.SAVING) {
            // The store is cancelled only by setting its state. It is left running while SAVING so
            // a write in progress is not cut off.
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        // but do cancel expander
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // The expander is cancelled in every status.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Default maximum age of a loaded playlist: 1 day.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000; // 1 day = 86,400,000 millis

    /**
     * Runs on the IntentService worker thread, one intent at a time. Each branch sets its status
     * first, so anything reading the preference file sees work in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // get filename of file to load
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // get max age (in millis) of file to load
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

                // An empty or missing filename gives ERROR_LOADING. The error broadcast carries no
                // filename when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    // Leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or unchanged
                    // if the header read was cancelled or failed.
                    Playlist localCurrentPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after the load, so a cancelled load never replaces
                    // currentPlaylist.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (localCurrentPlaylist != null) {
                            // Broadcast new current playlist to whomever is listening
                            if (localCurrentPlaylist != null) {

                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is assigned before sendBroadcast, so receivers
                                // calling getCurrentPlaylist() get the new playlist.
                                currentPlaylist = localCurrentPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {

                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name lets receivers tell a STALE file from NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // get playlist that will be expanded
                final Playlist playlist = currentPlaylist;
                // The playlist is read from currentPlaylist once. A LOAD handled later cannot
                // change which playlist this expansion uses.
                if (playlist != null) {
                    // Kept so error broadcasts can name the playlist even if expansion produces
                    // nothing.
                    String playlistId = playlist.id;

                    // get resource IDs for seed data used to create playlist
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // All four IDs must be supplied. 0 is not a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // get filename to save to afterward
                    // (only saves if filename is specified and saving is requested)
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // expand playlist
                    Playlist localCurrentPlaylist = null;
                    // Set by ACTION_CANCEL in onStartCommand on the main thread. Once it is true,
                    // no expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before expanding so onDestroy and ACTION_CANCEL
                            // can cancel it while expand() runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (playlistExpander != null) {
                                // get seed data from resources
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResourceId);

                                // The include flags are copied from the source playlist, so the
                                // expanded playlist keeps the same fields.
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                localCurrentPlaylist = playlistExpander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over any result, and currentPlaylist is then left
                    // unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (localCurrentPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Broadcast new current playlist to whomever is listening
                        if (localCurrentPlaylist != null) {

                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, as in the
                            // load branch.
                            currentPlaylist = localCurrentPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, localCurrentPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast. savePlaylist moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // save playlist to filename
                            savePlaylist(localCurrentPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist is loaded, so the error broadcast has neither filename nor
                    // playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist itself rejects a null currentPlaylist or a null or empty filename.
                setStatus(PlaylistStatus.SAVING);

                // get filename of file to save to
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // try to save file
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread, so ACTION_CANCEL takes effect while the worker is still busy with
     * an earlier intent. The intent is still passed to super and reaches onHandleIntent, where it
     * does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Read by the worker thread through the volatile field. Nothing here sets it back
                // to false.
                cancelled = true;

                // cancel loading, storing, and expanding tasks
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stop playlist manager service
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist from disk, unless it is older than the given maximum age
     * (a non-positive maximum age accepts any age).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist localCurrentPlaylist = null;

        // Assigned to the field before reading so a cancel can reach the store during the read.
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            try {
                // The time is taken before the header is read, so reading time does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);

                // cancelled or error reading file? if so, don't read the playlist
                if (playlistStore.isCancelled() || playlistStore.hasError()) {
                } else {
                    // whether it's time to load playlist
                    // another way to think about this is: has playlist not expired?
                    boolean loadPlaylist = true;

                    // how long it's been since playlist was saved
                    long elapsed = now - playlistStore.timestamp;

                    // if specified max age is positive ...
                    if (maxAge > 0) {
                        // ... then check elapsed time
                        if (elapsed < 0) {
                            // possible issue with system clock or replaced playlist file
                            loadPlaylist = false;
                        } else if (elapsed > maxAge) {
                            // playlist is older than the max age
                            loadPlaylist = false;
                        }
                    }

                    // ready to load playlist
                    if (loadPlaylist) {
                        // Reached when maxAge <= 0 or 0 <= elapsed <= maxAge. For example, maxAge
                        // 86,400,000 with elapsed 90,000,000 gives STALE, and a timestamp in the
                        // future gives STALE too.
                        localCurrentPlaylist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // null unless the header was read, the playlist is fresh enough, and readPlaylist returned
        // one.
        return localCurrentPlaylist;
    }

    /**
     * Saves the specified playlist to disk.
     */
    private void savePlaylist(Playlist inputPlaylist, String filename) {
        // Nothing is written for a null playlist or a null or empty filename.
        if (inputPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets onDestroy find this store, and onDestroy leaves it alone
            // while the status is SAVING.
            playlistStore = new Playlist.PlaylistFile(inputPlaylist);

            if (playlistStore == null) {
                return;
            }

            try {
                playlistStore.save(this, filename);
                // SAVED is set only once write returns without an exception.
                setStatus(PlaylistStatus.SAVED);

                // Broadcast signal that new playlist is saved
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates and saves specified state of manager.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the preference so broadcastError, which reads the field, reports
        // this status.
        this.status = status;

        // set current status in preferences so UI always has access via preference file
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                // commit writes synchronously, so getStatus in other components sees the new
                // status once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a manager error along with the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this method, because the broadcast reports the
        // field's current value.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

}
