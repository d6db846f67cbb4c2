/*
 * Activity that lists a playlist of audio tracks with play, pause, previous, next, shuffle and
 * repeat controls, sending commands to a separately running playback service as start intents
 * while reading its state through a bound connection. The playlist is either built at once from
 * resource arrays or, when expandable, loaded or expanded by a playlist manager service whose
 * results come back as broadcasts; each result is handed to the playback service and to the list
 * adapter. Receivers registered in onStart and unregistered in onStop keep the seek bar, title
 * text and play/pause buttons in step with the service's playback state. Shuffle and repeat
 * choices are stored in shared preferences and reread whenever needed. A per-track context menu
 * opens track info dialogs, shares a track, drives the download cache, and sets a track as
 * ringtone, notification or alarm sound once the write-settings and storage permissions are
 * granted.
 */
package com.obratix.sirinebulanramadhan;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obratix.sirinebulanramadhan.CacheItem.CacheState;
import com.obratix.sirinebulanramadhan.Playlist.AddTrigger;
import com.obratix.sirinebulanramadhan.Playlist.ExpansionMode;
import com.obratix.sirinebulanramadhan.Playlist.PlaylistExpander;
import com.obratix.sirinebulanramadhan.Playlist.RepeatMode;
import com.obratix.sirinebulanramadhan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own item and context-menu
 * listener for the track list adapter, so all user input funnels into onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio315764 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ItemContextMenuListener {
    // region Constants
    private static final int CONTEXT_MENU_SET_AS_SOUND_RINGTONE_GROUP_ID = 1;
    /**
     * Group IDs 1, 2 and 3 double as the type codes passed to saveTrackWithPermission and as the
     * storage permission request codes matched in onRequestPermissionsResult, so these three
     * values must stay equal to the codes used there.
     */
    private static final int CONTEXT_MENU_SET_AS_SOUND_NOTIFICATION_GROUP_ID = 2;
    private static final int CONTEXT_MENU_SET_AS_SOUND_ALARM_GROUP_ID = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
    /**
     * Caching, seek, pause, stop and reset group IDs are only interpreted in
     * onContextItemSelected, where the menu item ID carries the track index and the group ID picks
     * the action.
     */
    private static final int CONTEXT_MENU_CACHING_DOWNLOAD_PLAY_GROUP_ID = 11;
    private static final int CONTEXT_MENU_CACHING_DOWNLOAD_GROUP_ID = 12;
    private static final int CONTEXT_MENU_CACHING_CANCEL_GROUP_ID = 13;
    private static final int CONTEXT_MENU_SEEK_PLAY_GROUP_ID = 14;
    private static final int CONTEXT_MENU_SEEK_START_GROUP_ID = 15;
    private static final int CONTEXT_MENU_PAUSE_GROUP_ID = 16;
    private static final int CONTEXT_MENU_STOP_GROUP_ID = 17;
    private static final int CONTEXT_MENU_RESET_GROUP_ID = 18;
    private static final int CONTEXT_MENU_CACHING_DELETE_GROUP_ID = 19;

    /**
     * Dialog IDs for the managed showDialog/onCreateDialog/onPrepareDialog cycle; they share
     * numbers with menu groups but live in a separate namespace.
     */
    private static final int CONTEXT_MENU_TRACK_INFO_DIALOG = 2;
    private static final int CONTEXT_MENU_TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending set-as-sound action.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Preferences file holding only the shuffle and repeat mode names; the list scroll index and
     * saved playback state go to the activity-private getPreferences file instead.
     */
    private static final String SHARED_PREFS_NAME = "com.obratix.sirinebulanramadhan.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String LIST_INDEX = "listIndex";
    private static final String SAVED_PLAYBACK_STATE = "playerState";
    /**
     * Playback state and track index keys written by savePlaybackState alongside the list scroll
     * position.
     */
    private static final String SAVED_PLAYBACK_TRACK_INDEX = "currentTrack";

    /**
     * JSON file name passed to the playlist manager for every load, expand and save request, so
     * all three operate on the same stored playlist.
     */
    private static final String PLAYLIST_JSON_FILENAME = "Audio315764_playlist.json";
    /**
     * Key assigned to every PlaylistExpander built here, both in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_KEY = "Audio315764/playlist_796297_245788_315764";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate to restore the track info
     * dialog, status text and refresh flags after recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    // endregion

    // region View fields
    int appNameResId = -1;

    /**
     * Static debug switch shared by all instances of this activity.
     */
    private static boolean debugEnabled = true;

    /**
     * Static helper shared by all instances; isParentReachable delegates to it.
     */
    private static ParentChecker parentHelper = new ParentChecker();

    /**
     * Last primary color from onToolbarSwatchReady, applied as the background of the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored; the Stopped and now-playing handlers compare it with the no_track
     * string.
     */
    private String statusText;

    /**
     * Playback service instance unwrapped from the binder in playerConnection; null until the
     * first connection and cleared in onDestroy, so every use checks it.
     */
    private AudioService audioService;

    /**
     * Receiver for playback broadcasts; non-null exactly while registered between onStart and
     * onStop, which keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set and cleared by cacheConnection to mirror whether the cache service is connected.
     */
    private boolean cacheBound;

    /**
     * Cache service from cacheConnection; context-menu cache actions use it directly when non-null
     * and otherwise fall back to start intents.
     */
    private AudioCacheService cacheService;

    /**
     * Background cache reconciliation task; cancelled and dropped in onStop.
     */
    private CacheStateTask cacheTask;

    /**
     * View of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    // endregion

    // region Track info
    int trackInfoScrollY;
    /**
     * Track info texts filled by showTrackInfo or restored from the bundle, then copied into the
     * dialog by onPrepareDialog, which hides every section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being looked up; set before the progress dialog opens, cleared when the
     * result is shown or the lookup is cancelled, and saved in the bundle so a recreated activity
     * resumes the lookup.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Running metadata lookup; kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoLoader trackInfoTask;

    /**
     * URL that isNewBadPage compares against; a live stream whose URL equals it skips the network
     * lookup and shows empty metadata instead.
     */
    volatile String lastBadPageHtml;
    // endregion

    // region Playlist state fields
    private boolean playlistExpandable;

    /**
     * Request to start track 0 once both the playlist and the service are available;
     * onServiceConnected or refreshTrackList consumes it, whichever can act first.
     */
    private boolean startProgressPending;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Both receivers follow the same rule as audioServiceReceiver: non-null only while registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // endregion

    // region UI fields
    protected RecyclerView trackList;

    /**
     * Layout manager kept so savePlaybackState can read the first fully visible row and
     * refreshTrackList can scroll back to it.
     */
    protected LinearLayoutManager trackLayoutManager;
    // endregion

    // region Action bar fields
    private MenuItem refreshMenuItem;

    /**
     * Remembers a refresh-progress request made before refreshMenuItem exists; onCreateOptionsMenu
     * replays it once the menu is built.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    // endregion

    // region Miscellaneous fields
    boolean showingTrackInfo;
    // endregion

    // region Player fields
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheHandle pendingCacheLoad;

    /**
     * Looked up again on each setupSeekBar call and nulled in onStop, so code between onStop and
     * the next onStart sees no seek bar.
     */
    private SeekBar seekBar;

    /**
     * Lazily looked up by setCurrentTime; the blink runnable and state handlers toggle its
     * visibility.
     */
    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Lazily looked up by setTrackTitle; playTrack and onStop null it so the next setupSeekBar
     * fetches the title from the service again.
     */
    private TextView trackTitleView;

    /**
     * Play and pause buttons are lazily looked up by updatePlayButtons and onCreate; exactly one
     * of them is visible at a time.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;
    // endregion

    // region Fields for saving state
    /**
     * Tracks which permission to retry.
     */
    private int pendingRequestCode = -1;

    /**
     * Tracks which track index the retried permission applies to.
     */
    private int pendingItemIndex = -1;
    // endregion

    // region Player state fields
    /**
     * Player type loaded from the podcast preferences.
     */
    private PlayerType streamType = PlayerType.STREAM;
    // endregion

    // region Miscellaneous fields
    /**
     * Reusable Toast.
     */
    private Toast toast = null;
    // endregion

    // region Theme fields
    /**
     * Text color specified in theme, or chosen based on toolbar_color.
     */
    private int textColor = 0xDFFFFFFF;

    /**
     * Tint color chosen based on blend of text and toolbar colors.
     */
    private int tintColor = 0xDFFFFFFF;
    // endregion

    // region Service connection status fields
    /**
     * Flag set when bound to audio service.
     */
    private boolean serviceBound = false;

    /**
     * Flag indicating service startup.
     */
    private boolean serviceStarting = false;
    // endregion

    // region Context menu flags
    private boolean ringtoneEnabled = true;

    /**
     * Each flag gates both adding its context menu entry and acting on the selection in
     * onContextItemSelected; the ringtone entry also needs telephony.
     */
    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu pins the share item as an always-visible action with its
     * icon; when false the item is removed.
     */
    private boolean shareInMenu = true;
    // endregion

    // region Player fields
    /**
     * Current blink state.
     */
    private boolean blinkVisible = false;
    /**
     * Handler to use for delayed Runnables.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    // endregion

    // region Service connections
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Unwraps the service from the binder's reference, then switches the cache to the file
        // belonging to this activity so cache lookups use this playlist's entries.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Audio315764_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping the pending cache load here keeps it from pointing at a disconnected
            // service.
            cacheBound = false;
            pendingCacheLoad = null;
        }
    };
    // endregion

    // region Player fields
    private PeriodicRunner blinkHandler = new PeriodicRunner(new Runnable() {
        // Each run flips the time text between visible and hidden, so repeated runs from the
        // PeriodicRunner make it blink; the state handlers stop the runner and force the text
        // visible so it never stays hidden.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    // endregion

    // region Service connections
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Order matters: serviceBound and audioService are set first so setupSeekBar and
        // isPlayingCurrentPlaylist can see the service.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            setupSeekBar();

            // A service already paused when the activity binds starts the blink at once, matching
            // what the Paused broadcast does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist sessionPlaylist = audioService.getPlaylist();

                // An empty or absent service playlist takes ours without auto-play, so binding
                // never starts sound by itself.
                if (sessionPlaylist == null || sessionPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(sessionPlaylist)) {
                    playlist = sessionPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(sessionPlaylist);
                    }
                }

                // Deferred playback of the first track runs here when the playlist was ready
                // before the service connected; the flag is cleared so refreshTrackList does not
                // start it again.
                if (startProgressPending) {
                    playTrack(0);
                    startProgressPending = false;
                }
            }

            // Icons are refreshed from stored preferences, not from the service, because
            // preferences are the source of truth for both modes.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    // endregion

    // region Tracking update task
    /**
     * Updates the seek bar with the current playback position by posting a delayed Runnable every 1 second
     * while in playing state.
     *
     * @see #setupSeekBar()
     */
    private Runnable progressUpdater = new Runnable() {
        // Runs once per second only while the service reports playing: each run reposts itself, so
        // a pause or stop ends the chain after the next run, and setupSeekBar starts a new chain.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    // The service reports -1 when it has no position; the time text then falls
                    // back to 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    // endregion

    // region Miscellaneous methods
    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, year) url" for sharing, listing only the non-empty parts;
        // for example title "Song", no artist, album "Live", year "1999" gives "Song (Live,
        // 1999)". With no title it uses the URL, or an empty string, and the result is always
        // wrapped in the listening_to format.
        String title;

        if (item != null) {
            title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty, and the comma logic puts separators only between present parts.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += (", " + album);
                        }

                        if (hasYear) {
                            text += (", " + year);
                        }
                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += (", " + year);
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    title = text + ")";
                }

                // A sharable URL is appended after a space so the shared text links to the track.
                if (item.hasSharableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.url;
                }
            } else {
                // With an empty title the bare URL stands in for the description, without the
                // sharable check.
                String url = item.url;

                if (url != null && url.length() > 0) {
                    title = item.url;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage permission is granted.
     *
     * @param type Request code (1 ringtone, 2 notification, 3 alarm).
     * @param item Index of the track in the playlist.
     */
    private void saveTrackWithPermission(int type, int item) {
        // The type and index are stored before any prompt because the permission result arrives
        // later in onRequestPermissionsResult, which reads pendingItemIndex rather than any
        // argument.
        pendingRequestCode = type;
        pendingItemIndex = item;

        // For Android 6.0 and up, check for granted permissions before writing to storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted.

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation asynchronously.

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The request code sent is pendingRequestCode, which equals
                                    // type, so onRequestPermissionsResult can map it back to the
                                    // sound type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes.

                                        ActivityCompat.requestPermissions(Audio315764.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;

                                    // Declining clears the pending pair so a later settings or
                                    // permission result does not act on this request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // No.

                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the rationale dialog without a button counts as
                                // declining.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed: request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Permission has already been granted.
            switch (type) {
                // Type codes 1, 2 and 3 map to the ringtone, notification and alarm sound types;
                // any other code sets nothing but still clears the pending pair.
                case 1:
                    setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clearing here marks the request as finished when permission was already held.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void loadCachedPlaylist(long maxAge) {
        // Asks the playlist manager service to load the stored JSON playlist if its age is within
        // maxAge milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.obratix.sirinebulanramadhan.Audio315764.PlaylistManager.action.LOAD", null, this, Audio315764_PlaylistManager.class);
        intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    // endregion

    // region Track info
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The task and pending item are cleared at once so the progress dialog's cancel handler no
        // longer finds a task to cancel and the bundle no longer records an unfinished lookup.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // Dialog work is posted to the handler, which was created with the activity and so
            // runs these steps on the main thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // builds a fresh one.
                    removeDialog(CONTEXT_MENU_TRACK_INFO_PROGRESS_DIALOG);

                    String NL = System.getProperty("line.separator");

                    // The empty metadata sentinel is compared by reference, so only the exact
                    // object from TrackMetadata.empty() takes the plain-title path.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // A non-empty song title from the stream is shown under the track title,
                        // separated by a blank line.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + NL + NL + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The status block lists online/offline, current and unique listeners,
                        // peak, maximum and bitrate on separate lines, each from a formatted
                        // string resource.
                        trackInfoShoutcast = ((metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                NL + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                NL + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                NL + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                NL + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared so their sections stay hidden in
                    // onPrepareDialog and no text from a previous track shows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll offset is reset so a new dialog starts at the top;
                    // onSaveInstanceState overwrites it while the dialog is open.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which reads the fields set above, so
                    // they must be assigned before this call.
                    showDialog(CONTEXT_MENU_TRACK_INFO_DIALOG);
                    isNewBadPage(item.url);
                }
            });
        }
    }
    // endregion

    // region Player controls
    private void setPlaylistMode(ShuffleMode shuffle, String msg) {
        // Applies the mode to the local playlist, then to the service's playlist, updates the
        // icon, stores the mode name and optionally shows a toast.
        if (playlist != null) {
            playlist.shuffleMode = shuffle;

            if (shuffle == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;

            // The service playlist is shuffled separately only when its order differs from the
            // local one; when both are the same instance, as after onServiceConnected adopts it,
            // the order already matches and no second shuffle happens.
            if (shuffle == ShuffleMode.SHUFFLE && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffle);

        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (preferences != null) {
            // commit writes synchronously, so loadShuffleMode called right after sees the new
            // value.
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_SHUFFLE_MODE_KEY, shuffle.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateShuffleIcon(ShuffleMode shuffle) {
        // Shuffle off shows the shuffle drawable with the dimmer tint color; shuffle on keeps the
        // current drawable and uses the full text color to mark it active.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(RepeatMode repeat) {
        // Off shows the plain repeat icon in tint color, one-track switches to the repeat-one
        // drawable, and all-tracks shows the plain icon; both active modes end with the full text
        // color.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeat) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(RepeatMode repeat, String msg) {
        // Repeat mode goes to the service and the local playlist separately, since they may be
        // different objects.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIcon(repeat);

        // Stored with commit so the next loadRepeatMode, as in the repeat button's cycle, reads
        // the new value at once.
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeat.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument; the
        // cancel listener covers dismissal without a button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    // endregion

    // region Miscellaneous methods
    private void updatePlayButtons(boolean playing) {
        // The service only counts as playing for these buttons when it holds a playlist matching
        // ours; a service playing some other playlist leaves the play button showing.
        playing = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    // endregion

    // region AndromoActivity overrides
    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics and layout overrides give this screen its title, type, parent classes and
        // content layout.
        return getString(R.string.Audio315764_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    // endregion

    // region Track info
    private boolean isNewBadPage(String html) {
        // True only for a non-null URL that differs from the stored one, so a null URL counts as
        // not new.
        return (html != null && !html.equals(lastBadPageHtml));
    }
    // endregion

    // region Activity overrides
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called when the system write-settings screen returns; if access is now granted the
        // stored request re-enters saveTrackWithPermission to pass the storage permission check
        // next, otherwise the request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    saveTrackWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pending type and index, then asks the user to allow changing system settings;
     * accepting opens the settings screen, whose result comes back to onActivityResult with
     * request code 50.
     */
    private void requestWriteSettingsAndSave(int type, int item) {
        pendingRequestCode = type;
        pendingItemIndex = item;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes.

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's write-settings toggle.
                                intent.setData(Uri.parse("package:com.obratix.sirinebulanramadhan"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // No.

                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }
    // endregion

    // region Playlist methods
    /**
     * Hands the given playlist to the audio service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist; when the service has no
        // playlist yet, the new one is handed over without index or state carried across.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // The playlist field already equals newPlaylist when PlaylistManagerReceiver calls
                // this; if the service holds a different playlist that does not match, the service
                // is left untouched and the method returns.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only if its item is the one actually
                    // loaded; otherwise the current item is looked up in the new list, first as an
                    // item and then by URL.
                    int index = servicePlaylist.getCurrentIndex();

                    // Example: the service plays the item at index 4 but its playlist index says
                    // 2; the lookup finds that item at, say, index 5 in the new list, and 5
                    // becomes current there.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one beyond the new list is not applied, leaving the new
                    // playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the playback state keeps list row indicators in step with what the
                // service is already doing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // startPosition is reset so the handed-over playlist does not resume from an old
            // offset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    // endregion

    // region Miscellaneous methods
    private void showToast(String message) {
        // A single Toast is reused, so a new message replaces the one on screen instead of
        // queueing behind it; null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int colorPrimary) {
        // -1 means derive the text color from the toolbar theme attribute; any other value is used
        // directly as the text color.
        if (colorPrimary == -1) {
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (id != 0) {
                textColor = ThemeUtils.getThemeColor(ThemeUtils.obtainTheme(this, id));
            }
        } else {
            textColor = colorPrimary;
        }

        // The tint starts as the text color and is replaced by the theme's inactive blend only
        // when the toolbar theme attribute resolves, so without it inactive icons look active.
        tintColor = textColor;

        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (id != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, id), textColor);
        }

        // Player buttons and time texts get the full text color, while the shuffle and repeat
        // indicators get the tint; updateShuffleIcon and updateRepeatIcon later raise them to text
        // color when active.
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, a non-live track and,
     * for ringtones, telephony; each failure shows its own long toast, and success hands the item,
     * folder and type to SetRingtoneService.
     */
    private void setAsSound(int item, int type) {
        String extStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem trackItem = (playlist.isValidIndex(item)) ? playlist.getItem(item) : null;

                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone cannot be set on a device without telephony, while
                        // notification and alarm sounds still can.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The ringtone service reports back with RINGTONE_SET or ERROR
                            // broadcasts, which onStart registers a receiver for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.obratix.sirinebulanramadhan.SetRingtoneService.AUDIO_ITEM", trackItem);
                            intent.putExtra("com.obratix.sirinebulanramadhan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.obratix.sirinebulanramadhan.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        // Total time view is looked up lazily, and nothing happens if the layout lacks it.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void playTrack(int trackIndex) {
        // The local index moves first so the handed-over playlist already points at the chosen
        // track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();

        // The item is read through the adapter, so trackIndex must be an adapter position; no item
        // or no service means nothing is sent.
        AudioItem trackItem = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            // Auto-play is turned off because the explicit play intent with the track index is
            // what starts playback.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obratix.sirinebulanramadhan.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Dropping the title view reference makes setupSeekBar fetch and show the new track's
            // title.
            this.trackTitleView = null;

            // Binding with the play intent covers the case where the service is not connected yet;
            // serviceStarting prevents onStart from binding a second time meanwhile.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    private void setCurrentTime(String time) {
        // Current time view is looked up lazily like the total time view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    // endregion

    // region Analytics
    /**
     * Gets the event name used for analytics calls.
     *
     * @return A lowercase string.
     */
    private static String getAnalyticsEventName() {
        // Lowercases the fixed type name and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    // endregion

    // region Miscellaneous methods
    private String getTypeLabel(int type) {
        // Maps a RingtoneManager sound type to its display label; any other type throws, which
        // setAsSound avoids by passing only these three constants.
        String typeLabel;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeLabel;
    }

    private void setTrackTitle(String title) {
        // statusText is updated before the view lookup so saved state keeps the text even when the
        // view is missing.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    // endregion

    // region PlaylistManager methods
    private void expandPlaylist() {
        // Publishes a PlaylistExpander built from the key and current modes as the manager's
        // current playlist, then sends EXPAND with the resource array IDs so the manager fills it
        // from those arrays and saves it; the result comes back as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.obratix.sirinebulanramadhan.Audio315764.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio315764_PlaylistManager.class);

        PlaylistExpander builder = new PlaylistExpander(this);
        builder.key = PLAYLIST_KEY;

        builder.expansionMode = ExpansionMode.AUTOMATIC;

        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();

        builder.className = getClass().getName();

        Playlist playlist = builder.build();
        Audio315764_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio315764_track_files);
        intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio315764_track_titles);
        intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio315764_track_descriptions);
        intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio315764_track_types);
        intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner shows right away if the refresh item exists, otherwise it is deferred until
        // the menu is created.
        showRefreshProgress();
    }
    // endregion

    // region UI methods
    private void refreshTrackList() {
        // The first call creates the adapter; later calls only swap its playlist, so the list
        // keeps its adapter and listeners.
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio315764));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                // The saved first visible row, default 0, is restored so a reloaded list returns
                // to where the user was.
                int first = preferences.getInt(LIST_INDEX, 0);

                if (trackLayoutManager != null) {
                    trackLayoutManager.scrollToPosition(first);
                }
            }

            if (startProgressPending && playlist != null && audioService != null) {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());

                // Deferred playback starts only when the service is stopped, or is paused on a
                // different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }

                // The deferred request is cleared whether or not playback started, so it runs at
                // most once.
                startProgressPending = false;
            }
        }
    }
    // endregion

    // region Preferences
    private RepeatMode loadRepeatMode() {
        // Reads the stored mode name, default OFF; an unknown stored name makes valueOf throw, and
        // the playlist/service fallback applies only when no preferences object is returned.
        RepeatMode repeat = null;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (preferences != null) {
            repeat = RepeatMode.valueOf(preferences.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
        }

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = RepeatMode.OFF;
            }
        }

        return repeat;
    }

    private ShuffleMode loadShuffleMode() {
        // Same lookup as loadRepeatMode for the shuffle mode, with SEQUENTIAL as the stored
        // default.
        ShuffleMode shuffle = null;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (preferences != null) {
            shuffle = ShuffleMode.valueOf(preferences.getString(PLAYLIST_SHUFFLE_MODE_KEY, ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    private void savePlaybackState() {
        // Saves the first fully visible row, with NO_POSITION stored as 0, plus the playlist's
        // state and current index when a playlist exists; nothing is written without a layout
        // manager.
        if (trackLayoutManager != null) {
            int firstCompletelyVisible = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            firstCompletelyVisible = (firstCompletelyVisible == RecyclerView.NO_POSITION) ? 0 : firstCompletelyVisible;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstCompletelyVisible);

                    if (playlist != null) {
                        editor.putString(SAVED_PLAYBACK_STATE, playlist.playerState.name());
                        editor.putInt(SAVED_PLAYBACK_TRACK_INDEX, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    // endregion

    // region Miscellaneous methods
    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds a playlist matching ours, whether or not it is actually
        // playing; most player UI uses this to ignore a service busy with another playlist.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 apps could change system settings without asking, so the check only
        // runs from that version on.
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // turns the ringtone option off.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    // endregion

    // region Action bar methods
    private void showRefreshProgress() {
        // Replaces the refresh item with an indeterminate progress view, or records the request in
        // startProgressWhenReady when the menu is not built yet.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        // Clears the action view and the deferred flag together, so a menu created later does not
        // show a spinner.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }
    // endregion

    // region Player methods
    private void setupSeekBar() {
        // The seek bar is enabled only while the service holds our playlist; with a track it is
        // sized to the duration and moved to the current position, and a missing title is fetched
        // from the service.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 means unknown and shows as 0:00 total time.
                    seekPosition = audioService.getDuration();

                    if (seekPosition != -1) {
                        setTotalTime(TimeFormatter.format(seekPosition));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The progress chain starts only while playing; the Playing broadcast calls
                    // this method again, which starts a new chain.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags act: they seek the service when it holds our playlist, while the
                // time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Button visibility is brought in line with the service each time the seek bar is
                // set up.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        // Publishes the current playlist as the manager's current one and asks it to write the
        // JSON file; completion arrives as a PLAYLIST_SAVED broadcast.
        Intent intent = new Intent("com.obratix.sirinebulanramadhan.Audio315764.PlaylistManager.action.SAVE", null, this, Audio315764_PlaylistManager.class);
        intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);

        Audio315764_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }
    // endregion

    // region ItemClickListener methods
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indices from the adapter are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }
    // endregion

    // region AudioServiceReceiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds a playlist matching ours, so another
         * playlist's playback never changes this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.obratix.sirinebulanramadhan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateExtra = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.STATE");
                    intent.getIntExtra("com.obratix.sirinebulanramadhan.extra.PLAYER_TYPE", 0);

                    // The state extra must name a PlaybackState constant; each state sets the
                    // buttons, blink and time text, and the list is redrawn afterwards.
                    switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                        case Preparing:
                            // Preparing shows the new title and the pause button early and resets
                            // the time to 0:00 before the track has a position.
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayButtons(true);

                            if (blinkHandler != null && currentTimeView != null) {
                                // Forced visible right after stopping so the blink never leaves
                                // the time hidden.
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            // Playing rebuilds the seek bar with the new duration and restarts the
                            // once-a-second progress updates.
                            setupSeekBar();
                            updatePlayButtons(true);

                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayButtons(false);

                            if (blinkHandler != null) {
                                // Blink the time while paused.
                                blinkHandler.start();
                            }
                            break;

                        // The seek bar is looked up again because onStop may have dropped it.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayButtons(false);

                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Stopping clears the title unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // Redrawing lets list rows show the new playing or paused state.
                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obratix.sirinebulanramadhan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position broadcasts move the seek bar and time text directly, alongside
                        // the periodic updater.
                        int seekPosition = intent.getIntExtra("com.obratix.sirinebulanramadhan.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.obratix.sirinebulanramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track string; while stopped, any other text is
                    // blanked unless the title already shows no_track, so a stopped player does
                    // not keep a stale title.
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }

                    setTrackTitle(newText);
                } else if (!"com.obratix.sirinebulanramadhan.broadcast.TRACK_CHANGED".equals(action)) {
                    // Error messages replace the title; TRACK_CHANGED broadcasts are received but
                    // leave the screen unchanged.
                    if ("com.obratix.sirinebulanramadhan.broadcast.ERROR".equals(action)) {
                        String text = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.ERROR_MESSAGE");

                        if (text != null) {
                            setTrackTitle(text);
                        }
                    }
                }
            }
        }
    }
    // endregion

    // region SetRingtoneReceiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.obratix.sirinebulanramadhan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obratix.sirinebulanramadhan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    // endregion

    // region PlaylistManagerReceiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results: a loaded or expanded playlist replaces the local
         * one and is passed to the service and list, a missing stored playlist triggers an
         * expansion, and an expansion error hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obratix.sirinebulanramadhan.Audio315764.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the previous local playlist; true also when the service has no playlist.
                boolean playlistMatches = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                RepeatMode repeat = loadRepeatMode();
                ShuffleMode shuffle = loadShuffleMode();

                Playlist newPlaylist = Audio315764_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Stored preferences win over whatever modes the loaded playlist carried.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The freshly loaded playlist is written back through the manager, which
                    // records the new modes in the file.
                    savePlaylist();

                    // If the service was on the old local playlist it is switched to the new one
                    // without index carry-over, after syncServicePlaylist already ran.
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    setupSeekBar();

                    // A paused service on the reloaded playlist resumes the time blink, as on a
                    // fresh bind.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.obratix.sirinebulanramadhan.Audio315764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable stored playlist the activity expands one from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.obratix.sirinebulanramadhan.Audio315764.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatches = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                RepeatMode repeat = loadRepeatMode();
                ShuffleMode shuffle = loadShuffleMode();

                Playlist newPlaylist = Audio315764_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Same handling as a load, except the playlist is not saved here because
                    // expandPlaylist already asked the manager to save after expanding.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when no playlist came back, so a finished expansion
                // never leaves it running.
                hideRefreshProgress();
            } else if (!"com.obratix.sirinebulanramadhan.Audio315764.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obratix.sirinebulanramadhan.Audio315764.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the manager's ERROR broadcast reaches here; the status extra must name a
                // PlaylistStatus constant, and only an expansion error changes the UI.
                String playlistStatus = intent.getStringExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.STATUS");

                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    // endregion

    // region AudioCacheServiceReceiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    // endregion

    // region ItemContextMenuListener methods
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The menu item ID is the track index and the group ID selects the action, which is how
        // onContextItemSelected decodes a choice; an invalid index yields an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem trackItem = playlist.getItem(index);

            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);

                // Track info is offered only when the item exists, while the sound and share
                // entries depend only on the flags.
                menu.add(CONTEXT_MENU_TRACK_INFO_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_SET_AS_SOUND_RINGTONE_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_SET_AS_SOUND_NOTIFICATION_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_SET_AS_SOUND_ALARM_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_GROUP_ID, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    // endregion

    // region View.OnClickListener methods
    @Override
    public void onClick(View view) {
        // Play hands our playlist to the service and starts the current track, or track 0 without
        // a playlist; pause and stop go straight to the service.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.obratix.sirinebulanramadhan.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obratix.sirinebulanramadhan.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds our playlist, previous and next are forwarded to it;
                // otherwise only the local current index moves and the list is redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AddTrigger.MANUAL);

                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes based on the stored value, not
                // on the playlist's field.
                ShuffleMode shuffle = loadShuffleMode();

                if (shuffle == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeat = loadRepeatMode();

                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading
                // the stored mode each time.
                switch (repeat) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    // endregion

    // region Activity overrides
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    // endregion

    // region Menu callback methods
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID carries the track index; -1 and unknown group IDs go to the superclass, and
        // every known group reports the item as handled.
        boolean handled = false;

        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_TRACK_INFO_GROUP_ID:
                    if (playlist != null) {
                        // The pending item is set before showDialog because onPrepareDialog for
                        // the progress dialog reads it to pick and start the lookup.
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null) {
                            trackItem.type.isLiveStream();

                            pendingTrackInfoItem = trackItem;
                            showDialog(CONTEXT_MENU_TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;

                case CONTEXT_MENU_CACHING_DOWNLOAD_PLAY_GROUP_ID:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        // Only cacheable, non-live tracks are downloaded; the bound service is
                        // used directly, otherwise a start intent carries the URL and the
                        // auto-play flag.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.obratix.sirinebulanramadhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.obratix.sirinebulanramadhan.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case CONTEXT_MENU_CACHING_DOWNLOAD_GROUP_ID:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.obratix.sirinebulanramadhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.obratix.sirinebulanramadhan.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_CACHING_CANCEL_GROUP_ID:
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null) {
                            // Cancelling needs the bound cache service, since no intent fallback
                            // exists for it.
                            cacheService.cancel(trackItem.url);
                        }
                    }

                    break;

                case CONTEXT_MENU_CACHING_DELETE_GROUP_ID:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null) {
                            if (cacheService != null) {
                                // Deletion follows the same bound-or-intent pattern as downloads.
                                cacheService.delete(trackItem.url);
                            } else {
                                Intent intent = new Intent("com.obratix.sirinebulanramadhan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI", trackItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_SEEK_PLAY_GROUP_ID:
                    // Both seek groups start the selected track from the beginning through
                    // playTrack.
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_SEEK_START_GROUP_ID:
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_SET_AS_SOUND_RINGTONE_GROUP_ID:
                    // Setting a sound first needs write-settings access and then storage
                    // permission; each path stores the pending request so it can resume after the
                    // user answers.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(1, index);
                        } else {
                            requestWriteSettingsAndSave(1, index);
                        }
                    }

                    break;

                case CONTEXT_MENU_SET_AS_SOUND_NOTIFICATION_GROUP_ID:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(2, index);
                        } else {
                            requestWriteSettingsAndSave(2, index);
                        }
                    }

                    break;

                case CONTEXT_MENU_SET_AS_SOUND_ALARM_GROUP_ID:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(3, index);
                        } else {
                            requestWriteSettingsAndSave(3, index);
                        }
                    }

                    break;

                case CONTEXT_MENU_PAUSE_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the current track of a playlist the service
                        // already holds, so choosing them on another row does nothing.
                        boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                        boolean trackIsPlayable = playlistMatches && playlist.isCurrentIndex(index);

                        if (trackIsPlayable) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;

                case CONTEXT_MENU_STOP_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                        boolean trackIsPlayable = playlistMatches && playlist.isCurrentIndex(index);

                        if (trackIsPlayable) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;

                case CONTEXT_MENU_RESET_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                        boolean trackIsPlayable = playlistMatches && playlist.isCurrentIndex(index);

                        boolean refresh = false;

                        // Reset rewinds the service when the row is the active track and zeroes
                        // the track's cached size when the cache is bound; the list is redrawn
                        // only if something changed.
                        if (trackIsPlayable) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUrl(index), 0);
                            }

                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setSize(playlist.getUrl(index), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case CONTEXT_MENU_SHARE_GROUP_ID:
                    if (shareEnabled) {
                        Intent intent = null;

                        // Sharing sends the describeTrack text through a plain-text share intent;
                        // a missing playlist or item shows an error toast and no intent.
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);

                            if (trackItem != null) {
                                String text = describeTrack(trackItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores saved dialog and refresh state, then either asks
        // the playlist manager for the playlist or builds it at once from resources.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio315764_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // The controls layout is inflated into the stub; clearing the inflated ID keeps the
            // stub's ID on the inflated root, which onToolbarSwatchReady later finds as a
            // LinearLayout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view, as it is used without a null check; fixed
        // size lets row updates skip relayout of the list itself.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (appNameResId == -1) {
            appNameResId = ResourceHelper.getAppNameResId(this);
        }

        boolean savedPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadPageHtml = savedInstanceState.getString(BAD_7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // True when a lookup was pending or the info dialog was open, which makes the cached
            // playlist load below use a zero maximum age.
            savedPending = (pendingTrackInfoItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(TRACK_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        // Deferred auto-play starts cleared on every creation.
        startProgressPending = false;

        // Skipped while the manager is already loading, to avoid a second request; in that case
        // its result broadcast delivers the playlist.
        if (!Audio315764_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio315764_track_types, R.array.Audio315764_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, that is 24 hours, normally; it drops to 0 when
                // the track info dialog or its lookup was being restored.
                long maxAge = ((!showingTrackInfo && !savedPending) ? 86400000L : 0L);

                loadCachedPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, without the manager.
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.key = PLAYLIST_KEY;

                builder = builder.withResources(this, R.array.Audio315764_track_files, R.array.Audio315764_track_titles, R.array.Audio315764_track_descriptions, R.array.Audio315764_track_types);

                builder.expansionMode = ExpansionMode.AUTOMATIC;

                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();

                builder.className = getClass().getName();

                playlist = builder.build();

                refreshTrackList();
            }
        } else {
            // Flags are computed only on a fresh start, since a recreated activity already
            // restored them from the bundle; a running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio315764_track_types, R.array.Audio315764_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio315764_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors use theme-derived colors until onToolbarSwatchReady passes
        // real ones.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The info dialog's view is stored in trackInfoView for onPrepareDialog; both OK and
            // cancel clear showingTrackInfo so it is not restored after recreation.
            case CONTEXT_MENU_TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case CONTEXT_MENU_TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup only while one is
                        // running; once showTrackInfo has run the task is already null.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(CONTEXT_MENU_TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The share item is pinned with its icon when shareInMenu is set, otherwise removed.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem share = (shareInMenu) ? menu.findItem(R.id.share) : null;

        if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else if (!shareInMenu) {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be refreshed; the stored item lets
        // the spinner methods swap its action view, and a deferred spinner request is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata lookup and stops the blink so neither touches the activity after
        // destruction.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        blinkHandler.stop();

        // Dropping the service reference makes later callbacks skip service work.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh saves the scroll position before expanding so refreshTrackList can restore it
        // after the new list arrives.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String text = "";

                // Share text comes from the service's current track when it has one, with the
                // sharable URL appended; otherwise from the local current item; if still empty it
                // names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();

                    if (trackItem != null && trackItem.hasSharableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += trackItem.url;
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();

                        if (index != -1) {
                            text = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat menu choices need a playlist and are reported handled only then; shuffle
                // choices apply even without one.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // Stop sends the service's stop action and always counts as handled.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        // Saving here keeps the scroll position and playback state even if the process is later
        // killed.
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each of title, artist, album, year, status and description sections
        // is shown only when its text is non-empty, with a fallback string for a missing title.
        super.onPrepareDialog(id, dialog);

        if (id == CONTEXT_MENU_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View rule1 = trackInfoView.findViewById(R.id.artist_heading);
                View rule2 = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (rule1 != null) {
                        rule1.setVisibility(View.VISIBLE);
                    }

                    if (rule2 != null) {
                        rule2.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (rule1 != null) {
                        rule1.setVisibility(View.GONE);
                    }

                    if (rule2 != null) {
                        rule2.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                rule1 = trackInfoView.findViewById(R.id.album_heading);
                rule2 = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (rule1 != null) {
                        rule1.setVisibility(View.VISIBLE);
                    }

                    if (rule2 != null) {
                        rule2.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (rule1 != null) {
                        rule1.setVisibility(View.GONE);
                    }

                    if (rule2 != null) {
                        rule2.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                rule1 = trackInfoView.findViewById(R.id.year_heading);
                rule2 = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (rule1 != null) {
                        rule1.setVisibility(View.VISIBLE);
                    }

                    if (rule2 != null) {
                        rule2.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (rule1 != null) {
                        rule1.setVisibility(View.GONE);
                    }

                    if (rule2 != null) {
                        rule2.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                rule1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule2 = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (rule1 != null) {
                        rule1.setVisibility(View.VISIBLE);
                    }

                    if (rule2 != null) {
                        rule2.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (rule1 != null) {
                        rule1.setVisibility(View.GONE);
                    }

                    if (rule2 != null) {
                        rule2.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                rule1 = trackInfoView.findViewById(R.id.description_heading);
                rule2 = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (rule1 != null) {
                        rule1.setVisibility(View.VISIBLE);
                    }

                    if (rule2 != null) {
                        rule2.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out the
                            // description; scrolling earlier would have no content height to
                            // scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (rule1 != null) {
                        rule1.setVisibility(View.GONE);
                    }

                    if (rule2 != null) {
                        rule2.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == CONTEXT_MENU_TRACK_INFO_PROGRESS_DIALOG) {
            // Picks the lookup for the pending track: live streams use a network metadata lookup
            // unless the URL matches the stored one, and other tracks read tags from an asset or a
            // local file.
            AudioItem trackItem = pendingTrackInfoItem;

            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewBadPage(trackItem.url)) {
                        pendingTrackInfoItem = trackItem;
                        MetadataLookupTask.PlaylistCallback callback = new Audio315764ItemLoadCallback(this, trackItem);
                        MetadataLookupTask lookupTask = new MetadataLookupTask(callback);
                        trackInfoTask = lookupTask;
                        lookupTask.execute(new String[] { trackItem.url });
                    } else {
                        // A repeated URL shows the dialog with empty metadata at once instead of
                        // looking it up again.
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = trackItem;
                    InfoCallback callback = new Audio315764InfoCallback(this, trackItem);

                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String assetPath = trackItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when one is set;
                            // folder "audio" and URL "a.mp3" give "audio/a.mp3".
                            assetPath = (folder != null && !"".equals(folder)) ? (folder + "/" + assetPath) : assetPath;

                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio315764FallbackInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        LocalMetadataTask localTask = new LocalMetadataTask(callback);
                        trackInfoTask = localTask;
                        localTask.execute(new String[] { trackItem.url });
                    }
                }
            } else {
                // Without a pending track a failure runnable is posted instead of leaving the
                // progress dialog open.
                if (handler != null) {
                    handler.post(new Audio315764InfoFailedRunnable(this));
                }
            }
        }
    }
    // endregion

    // region Interface implementation
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleMenu = (menuItem != null) ? menuItem.getSubMenu() : null;

        if (shuffleMenu != null) {
            ShuffleMode shuffle = loadShuffleMode();

            menuItem = shuffleMenu.findItem((shuffle == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatMenu = (menuItem != null) ? menuItem.getSubMenu() : null;

        if (repeatMenu != null) {
            RepeatMode repeat = loadRepeatMode();
            int repeatId = R.id.repeat_mode_off;

            switch (repeat) {
                case OFF:
                    repeatId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    repeatId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    repeatId = R.id.repeat_mode_all;
                    break;
            }

            menuItem = repeatMenu.findItem(repeatId);

            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from saveTrackWithPermission; a grant uses the stored index,
        // an empty result means the request was cancelled, and the pending pair is cleared in
        // every case.
        switch (requestCode) {
            case CONTEXT_MENU_SET_AS_SOUND_RINGTONE_GROUP_ID: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted.

                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case CONTEXT_MENU_SET_AS_SOUND_NOTIFICATION_GROUP_ID: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted.

                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case CONTEXT_MENU_SET_AS_SOUND_ALARM_GROUP_ID: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted.

                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
    // endregion

    // region UI callback methods
    @Override
    protected void onRestart() {
        // On returning to an expandable playlist, an expanded one is expanded again and a saved
        // one is reloaded if under 24 hours old.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio315764_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadCachedPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read from the open dialog at save time; when the dialog is closed
        // it is not written and restores as 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(BAD_7_HTML, lastBadPageHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(TRACK_STATUS_TEXT, statusText);
    }
    // endregion

    // region Player callback methods
    @Override
    protected void onStart() {
        // Binds the playback service unless bound or binding, registers the three receivers, and
        // sets up the seek bar, which stays disabled until the service connects.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // serviceStarting blocks a second bind while the first is still pending; onStop clears it
        // together with serviceBound.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent("com.obratix.sirinebulanramadhan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obratix.sirinebulanramadhan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obratix.sirinebulanramadhan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obratix.sirinebulanramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obratix.sirinebulanramadhan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obratix.sirinebulanramadhan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obratix.sirinebulanramadhan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obratix.sirinebulanramadhan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obratix.sirinebulanramadhan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obratix.sirinebulanramadhan.Audio315764.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obratix.sirinebulanramadhan.Audio315764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obratix.sirinebulanramadhan.Audio315764.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obratix.sirinebulanramadhan.Audio315764.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obratix.sirinebulanramadhan.Audio315764.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        setupSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving, cancels cache work,
        // unbinds, unregisters the receivers and drops view references that onStart and
        // setupSeekBar rebuild.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio315764_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(playerConnection);

            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int textColor) {
        // A real primary color paints the controls bar; the text color argument is passed on,
        // where -1 again means take it from the theme.
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    // endregion

    /**
     * Reconciles the cache entries of the playlist's tracks with the files on disk and the current playback state.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * Activity whose playlist and services are reconciled; it must be set before the task
         * runs, since every step reads through it.
         */
        Audio315764 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // Reports whether any cache entry changed, so onPostExecute redraws the list only when
            // needed.
            boolean updatedCache = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Read once per run, so a preference change during the loop does not take effect
                // until the next run.
                boolean keepDownloads = CachePrefs.isEnabled();
                boolean downloadQueue = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Playing statuses are only adjusted when the service holds this playlist.
                    boolean updatingStatus = activity.playlist.matches(activity.audioService.getPlaylist());

                    // Without a match the empty item is used, so no row counts as the current
                    // track.
                    AudioItem currentItem = (updatingStatus) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        // The loop checks for cancellation before each track so onStop stops it
                        // between items.
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    // A downloaded entry keeps its flag only when downloads are
                                    // kept and the file exists on disk; for example a deleted
                                    // file, or caching turned off, clears the flag.
                                    boolean fileExists = (!keepDownloads || activity.cacheService == null || url == null || url.length() == 0 || !(new File(activity.cacheService.getFilePath(url)).exists())) ? false : true;

                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);

                                        updatedCache = true;
                                    }
                                }

                                CacheState status = cacheItem.state;

                                // Queued entries start downloading only when auto-download is on
                                // and the track is cacheable and not live.
                                if (downloadQueue && status == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.url, false, false);
                                    }
                                } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                    if (!updatingStatus || !isCurrentTrack) {
                                        activity.cacheService.setStatus(url, CacheState.STOPPED);

                                        updatedCache = true;
                                    }
                                }
                            }

                            // The current track's entry is set to STREAMING, PLAYING or PAUSED
                            // from the service so the list row matches actual playback.
                            if (updatingStatus && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheState.STREAMING);

                                        updatedCache = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheState.PLAYING);

                                        updatedCache = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheState.PAUSED);

                                    updatedCache = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file check runs; playback statuses
                    // stay unchanged.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    boolean fileExists = (!keepDownloads || activity.cacheService == null || url == null || url.length() == 0 || !(new File(activity.cacheService.getFilePath(url)).exists())) ? false : true;

                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);

                                        updatedCache = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updatedCache);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the run finished uncancelled, changed something, and
            // the list still exists.
            Boolean updatedCache = (Boolean) result;

            if (!this.isCancelled() && updatedCache && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
