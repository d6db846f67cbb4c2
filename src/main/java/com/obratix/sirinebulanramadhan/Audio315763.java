/*
 * Shows one playlist of audio tracks in a RecyclerView under a control panel and drives playback
 * through AudioService, which it binds, along with three broadcast receivers, in onStart and
 * releases in onStop. The playlist is built at once from bundled resource arrays, or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio315763_PlaylistManager. The manager
 * answers with broadcasts that PlaylistManagerReceiver turns into a new playlist shared with the
 * service. Shuffle and repeat modes live in the PREFS_NAME preferences and are pushed to both the
 * activity's and the service's playlist. Row context menus can set a track as ringtone,
 * notification or alarm sound after a write-settings and then storage permission chain, share it,
 * or open a track info dialog filled by background metadata tasks.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.obratix.sirinebulanramadhan.AudioService.PlaybackState;
import com.obratix.sirinebulanramadhan.CacheItem.CacheState;
import com.obratix.sirinebulanramadhan.Playlist.AddTrigger;
import com.obratix.sirinebulanramadhan.Playlist.ExpansionMode;
import com.obratix.sirinebulanramadhan.Playlist.PlaylistExpander;
import com.obratix.sirinebulanramadhan.Playlist.RepeatMode;
import com.obratix.sirinebulanramadhan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control panel buttons and as the adapter's row click and row
 * context-menu listener, so onClick, onItemClick and onCreateItemContextMenu all route back into
 * the same playlist and service fields.
 */
public class Audio315763 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener,
        TrackListAdapter.ItemContextMenuListener {
    /**
     * Name of the shared preferences file that holds REPEAT_MODE and PLAYLIST_MODE; the list
     * scroll index and player state go instead to the activity's own getPreferences(MODE_PRIVATE)
     * store, so the two sets of keys live in different files.
     */
    public static final String PREFS_NAME = "com.obratix.sirinebulanramadhan.AudioActivity";

    /**
     * Keys in the getPreferences store, all written by savePreferences: LIST_INDEX is the first
     * fully visible row that refreshList scrolls back to, CURRENT_TRACK the playlist's current
     * index and PLAYER_STATE the enum name of its playerState.
     */
    public static final String LIST_INDEX = "listIndex";
    public static final String CURRENT_TRACK = "currentTrack";
    public static final String PLAYER_STATE = "playerState";

    /**
     * Keys in the PREFS_NAME store whose values are enum names, RepeatMode and ShuffleMode
     * respectively, read back with valueOf; PLAYLIST_MODE holds the shuffle mode, not a playlist.
     */
    public static final String REPEAT_MODE = "REPEAT_MODE";
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    private static boolean firstRun = true;

    /**
     * One static instance serves every instance of the activity; isParentReachable asks it with
     * the "material" argument.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

    /**
     * Created in onCreate, which dereferences recyclerView at once, so the layout must contain
     * R.id.recycler; playTrackAt and onClick read its adapter as a TrackListAdapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate picks the app name resource. It chooses the label used in share text when
     * there is nothing else to describe.
     */
    int appNameResId = -1;
    /**
     * Last palette colour from onToolbarSwatchReady, painted as the control panel background; it
     * stays 0 until a colour other than -1 arrives.
     */
    private int swatchColor;

    /**
     * Root of the track info layout inflated in onCreateDialog, kept so onPrepareDialog can fill
     * its sections and onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView; saved in onSaveInstanceState, restored in
     * onCreate, reset to 0 whenever new info is shown, and applied by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's contents; onPrepareDialog hides any section whose
     * string is null or empty, so setting a string to "" removes its section instead of showing
     * stale text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from the moment info is ready until the dialog is dismissed through OK or cancel; saved
     * and restored so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackItem;       // If we're waiting for this item's info to load
    /**
     * The running metadata task (stream lookup, asset or local), kept so the progress dialog's
     * cancel listener or onDestroy can cancel it; set to null once showTrackInfo takes the
     * results.
     */
    TrackInfoLoader trackInfoTask;
    volatile String lastBadHtml;        // If not null, don't use these results

    /**
     * -1 means no request is pending. The code is 1 for ringtone, 2 for notification or 3 for
     * alarm, and pendingItemIndex holds the track index.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Refresh action item, set only when needRefreshAction keeps it in the menu; while it is null,
     * showRefreshAction just records startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the busy spinner that arrived before the options menu existed;
     * onCreateOptionsMenu honours it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays; when true the playlist
     * goes through the manager service (load, expand, save), and onRestart and onStop resync with
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both the playlist and the service are ready, in
     * onServiceConnected or refreshList, which then clear it; onCreate resets it to false.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Text last passed to setTrackTitle, kept even if the title view is absent, saved as
     * "StatusText" and compared against the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Playlist playlist;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Tints in ARGB with alpha 0xDF; applyToolbarColors recomputes both, normalColor for active
     * controls and accentColor for inactive shuffle and repeat indicators.
     */
    private int normalColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * serviceBound turns true in onServiceConnected and false on disconnect or in onStop;
     * serviceBinding marks a bind in flight so onStart does not call bindService a second time
     * before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Service object taken from the binder's serviceRef; it is null before the first connection
     * and after onDestroy, and the handlers check it before use.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart only when null, unregistered and set back to null in
     * onStop, so one start/stop pair registers each receiver once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Looked up lazily by id and then cached; onCreate wires both to onClick, and
     * updatePlayPauseButtons shows exactly one of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cached title view; playTrackAt and onStop set it to null so the next updateSeekBar sees null
     * and reloads the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Set again by every updateSeekBar call and cleared in onStop; the receivers and
     * progressRunnable check it for null before touching it.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Feature switches, all true here, that gate the context menu entries and the share action in
     * the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Cache service state set by cacheServiceConnection; cacheSyncTask is cancelled and dropped in
     * onStop.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheHandle cacheServiceConnectionRef;
    private CacheSyncTask cacheSyncTask;

    /** Whether the next blink shows the time view. */
    private boolean blinkVisible = false;

    /** Handler on which to post UI updates. */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display recorded in onCreate; -1 until then or when no display is
     * returned.
     */
    private int displayRotation = -1;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        // Runs after bindService succeeds: stores the service, refreshes the seek bar, starts
        // blinking if paused, reconciles the two playlists and, if requested, starts the first
        // track.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder carrying a reference to the service, which is cast to
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // Blink the time view while paused
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                // A paused service makes the current-time label blink until a Playing, Preparing
                // or Stopped broadcast stops it.
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            if (playlist != null && audioService != null) {
                // If the service is currently using our playlist, update its current track position
                Playlist currentServicePlaylist = audioService.getPlaylist();
                if (currentServicePlaylist == null || currentServicePlaylist.size() == 0) {
                    // The service has no playlist, or one that's empty, so we'll give it a copy of ours
                    audioService.setPlaylist(playlist);
                    // The playlist is handed over with start position 0 and auto play turned off;
                    // the same pair of settings accompanies the other playlist handovers in the
                    // activity.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // As long as we have the same playlist, use the service's version
                    if (playlist.matches(currentServicePlaylist)) {
                        // Adopting the service's instance means both sides share one Playlist
                        // object, so the current index the service moves is what the list adapter
                        // shows.
                        playlist = currentServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentServicePlaylist);
                        }
                    }
                }

                // If we've been waiting to start progress, do it now
                if (startProgressPending) {
                    // Starts track 0 once, then clears the flag so a later reconnection does not
                    // restart playback.
                    playTrackAt(0);
                    startProgressPending = false;
                }
            }

            // The indicators are read back from preferences, not from the service, so they show
            // the saved modes even when the service's playlist differs.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /** Defines callbacks for cache service binding, passed to bindService(). */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Runs when the cache service binds; it records the service and points it at this
        // activity's cache file.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Make sure it's using our cache
            audioCacheService.switchCache("Audio315763_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The connection handle is dropped together with the flag.
            cacheServiceBound = false;
            cacheServiceConnectionRef = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible; it is started while
     * paused and stopped, with the label forced visible, when playback moves to Playing, Preparing
     * or Stopped, and in onDestroy.
     */
    private PeriodicRunner blinkHandler = new PeriodicRunner(new Runnable() {
        @Override
        public void run() {
            // Make the time view blink
            if (timeCurrentView != null) {
                // blinkVisible names the state the label takes on this tick and then flips, so the
                // label alternates invisible, visible, invisible and so on.
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and label and reposts itself one second
     * later while the service reports playing; once playback stops the chain ends until
     * updateSeekBar posts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the label then reads
                    // "0:00"; any other position is formatted by TimeFormatter.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }

                    // Keep the status updated
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar's own message queue, so it runs on the UI thread.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" using only the parts that are present. Example: title
     * "A", no artist, album "B", year "C" gives "A (B, C)". Web links append a space and the URI.
     * An item with no title uses its URI alone. The result always goes through the listening_to
     * string.
     */
    private String describeItem(AudioItem item) {
        // Starts empty, so a null item still yields the listening_to string with an empty
        // argument.
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                description = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis appears only when at least one of artist, album or year is
                // present; with artist "X" and year "Z" only, the text is "title (X, Z)".
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }

                    } else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }

                // A sharable web URL is added after one space, so "A (B)" becomes "A (B)", a
                // space, then the item's url.
                if (item.hasSharableUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.url;
                }
            } else {
                // Untitled item: its url stands alone, and artist, album and year are not used.
                String link = item.url;
                if (link != null && link.length() > 0) {
                    description = item.url;
                } else {
                    description = "";
                }
            }
        }

        // Wraps the result in the listening_to format string in every case, including an empty
        // description and a null item.
        return getString(R.string.listening_to, description);
    }

    /**
     * Checks the storage permission, then sets the track at the index as the sound of the given request code.
     *
     * @param requestCode   The permission request code (1 ringtone, 2 notification, 3 alarm).
     * @param index         The index of the selected track.
     */
    private void checkPermissionThenSet(int requestCode, int index) {
        // Stored before any prompt because the permission result and the settings return read the
        // index back from these fields.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        // With the storage permission granted the tone is set at once; otherwise a rationale
        // dialog or the system prompt comes first, and onRequestPermissionsResult finishes the
        // job.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check if we need to show UX
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK button launches the system prompt; Cancel or back
                // clears both pending fields so a later result cannot act on them.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons share this listener, and which tells them apart.
                        switch (which) {
                            // The pending code is passed as the permission request code, so
                            // onRequestPermissionsResult maps 1, 2 or 3 back to the ringtone type.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for the write external storage permission
                                ActivityCompat.requestPermissions(Audio315763.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // Ask for the write external storage permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted; call setRingtone with the appropriate mask value
            switch (requestCode) {
                // Codes map 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM,
                // matching the context-menu group ids; any other code sets nothing.
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after an immediate set so a stray permission or settings result does not
            // repeat it.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Sends an intent to load the playlist from its saved location.
     *
     * @param maxAge            The maximum age of a playlist file that's acceptable for re-use, in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // Targets Audio315763_PlaylistManager with the LOAD action; the outcome arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver answers
        // the latter with expandPlaylist.
        Intent playlistIntent = new Intent("com.obratix.sirinebulanramadhan.Audio315763.PlaylistManager.action.LOAD", null, this,
                Audio315763_PlaylistManager.class);
        playlistIntent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME", "Audio315763_playlist.json");
        // onCreate and onRestart pass 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; onCreate
        // passes 0 when the track info dialog is being restored.
        playlistIntent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(playlistIntent);
    }

    /**
     * Builds the info dialog's strings from a track and optional stream metadata and opens the
     * dialog; the work is posted to handler, which was created on the activity's thread, so it
     * runs on the UI thread whichever thread calls in.
     */
    void showTrackInfo(final AudioItem pendingItem, final TrackMetadata pendingMetadata) {
        // Cleared first so the progress dialog's cancel listener finds no task to cancel and
        // onSaveInstanceState no longer saves a pending item.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    // Removing rather than dismissing the progress dialog makes the next
                    // showDialog for it run onCreateDialog and onPrepareDialog afresh, which
                    // starts a new lookup.
                    removeDialog(Audio315763.DIALOG_TRACK_INFO_PROGRESS);
                    // Null metadata or the very object returned by TrackMetadata.empty(), compared
                    // by reference, means only the item's own title is shown and the statistics
                    // section is hidden.
                    if (pendingMetadata == null || pendingMetadata == TrackMetadata.empty()) {
                        trackInfoTitle = pendingItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title follows the item title after two line separators:
                        // item "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
                        if (pendingMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = pendingItem.title + newLine + newLine + pendingMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = pendingItem.title;
                        }
                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum and bitrate, each formatted from its string resource.
                        trackInfoShoutcast = (pendingMetadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                                getString(R.string.metadata_current_listeners, pendingMetadata.currentListeners, pendingMetadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, pendingMetadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, pendingMetadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, pendingMetadata.bitrate);
                    }
                    // Cleared so a previous track's values do not reappear; onPrepareDialog hides
                    // these empty sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingItem.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the views only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(Audio315763.DIALOG_TRACK_INFO);
                    isNewHtml(pendingItem.url);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows the toast text if any.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        // Update the playlist's shuffle status
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Choosing SHUFFLE reshuffles on every call, even when the playlist is already
                // shuffled.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when the activity has no playlist or
                // hasSameOrder is false; when both sides hold the same object, as after
                // onServiceConnected adopted it, the shuffle above has already reordered it.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, and getShuffleMode reads this key back right after,
                // as the indicator toggle in onClick does.
                editor.commit();
            }
        }

        // Menu callers pass null, so only the indicator toggle shows a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE tints the current icon with normalColor; any other mode restores the plain shuffle
     * icon tinted with the dimmer accentColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the playlist repeat indicator to the given value.
     *
     * @param repeatMode    The playlist's repeat mode.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        // Update the playlist indicator
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the repeat icon, both in
            // normalColor; OFF and anything else show the repeat icon in accentColor.
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    final int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(primaryColor);
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the playlist's repeat mode to the given mode.
     *
     * @param repeatMode        The playlist's new repeat mode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        // Service first, then the local playlist, so both sides carry the same mode; the indicator
        // and the preference follow.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the mode to preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name so getRepeatMode can parse it with valueOf.
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows a two-button alert whose OK and Cancel both go to clickListener, while cancelListener
     * covers back and outside taps; callers use the negative and cancel paths to reset their
     * pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // If we're playing via this activity, show only the pause button; otherwise, show only the play button
        boolean isMyPlaylistPlaying = false;
        // Pause is shown only when the service is playing and its playlist matches this one; if
        // another playlist is playing, the play button stays visible here.
        if (isPlaying) {
            isMyPlaylistPlaying = isCurrentPlaylistPlaying();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isMyPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isMyPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml, false for null. Example: with
     * lastBadHtml "a", url "b" gives true and url "a" gives false.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                isNew = true;
            }
        }

        return isNew;
    }

    /**
     * Stores the pending request, then asks the user to allow system-setting changes; OK opens the
     * system write-settings screen for this package, and onActivityResult resumes from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask the user to allow changing system settings, then return here
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obratix.sirinebulanramadhan"));
                        // 50 is the code onActivityResult matches to resume the ringtone request.
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        // Declining or cancelling clears the pending fields.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast's text is replaced and it is
     * shown.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets normalColor from the given toolbar colour, or from the toolbar theme when -1 is passed,
     * derives accentColor as the theme's inactive variant of it, and tints the panel controls,
     * giving the two indicators accentColor.
     */
    private void applyToolbarColors(int toolbarColor) {
        // Control panel colors
        if (toolbarColor == -1) {
            // With no toolbar_theme attribute (resource id 0) and -1 passed, normalColor keeps its
            // previous value, initially 0xDFFFFFFF.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalColor = ThemeUtils.getThemeColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            normalColor = toolbarColor;
        }
        // accentColor falls back to normalColor when the theme has no toolbar_theme.
        accentColor = normalColor;
        // Derive the accent color from the toolbar theme
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), normalColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start in accentColor; updateShuffleIndicator and updateRepeatIndicator
        // switch them to normalColor when their mode is active.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    /**
     * Sets the application-wide ringtone of the specified type.
     *
     * @param selectedIndex     The index of the selected track.
     * @param ringtoneType      The type of ringtone (see {@link android.media.RingtoneManager}).
     */
    private void setRingtone(int selectedIndex, int ringtoneType) {
        // Ends early with a toast when external storage is not mounted, naming the sound type
        // through getTypeName.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range index leaves item null and ends in the could-not-get-item toast.
                if (playlist.isValidIndex(selectedIndex)) {
                    item = playlist.getItem(selectedIndex);
                }
                if (item != null) {
                    // Can't set live streams to ringtones, so just tell the user
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on devices whose phone type is NONE.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The work goes to SetRingtoneService with the item, the playlist
                            // folder and the type; its RINGTONE_SET or ERROR broadcast reaches
                            // SetRingtoneReceiver.
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.obratix.sirinebulanramadhan.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("com.obratix.sirinebulanramadhan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("com.obratix.sirinebulanramadhan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the total-time label up once and caches it.
     */
    private void setTimeTotal(String timeTotal) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeTotal);
        }
    }

    /**
     * Makes the given position current, hands the playlist to the service and starts the service
     * with its play action and TRACK_INDEX; if the service is not bound yet it also binds with the
     * same intent.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // Make sure we're pointing to the right track
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so with no adapter set nothing plays.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        // Without a bound service or a valid row the call only moves the playlist's current index.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Start playing the track's item
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.obratix.sirinebulanramadhan.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Forces the next updateSeekBar to reload the title for the new track.
            trackTitleView = null;

            // serviceBinding is set before bindService so onStart does not issue a second bind
            // while this one is pending.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setTimeCurrent(String timeCurrent) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeCurrent);
        }
    }

    /**
     * Returns the event name for this type of activity.
     *
     * @return The event name.
     */
    private static String getEventName() {
        // Lowercases "Audio", so the result is "audio_event".
        return "Audio"
                .toLowerCase() + "_event";
    }

    /**
     * Returns the name of the given ringtone type.
     *
     * @param ringtoneType      The ringtone type (see {@link android.media.RingtoneManager}).
     * @return The human-readable version of the type.
     */
    private String getTypeName(int ringtoneType) {
        String typeName = "";

        // Maps the three RingtoneManager types to their display names; setRingtone passes only
        // these.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                // Any other value throws, so callers must pass one of the three types.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    private void setTrackTitle(String title) {
        // Stored before the view check so the text survives even when the title view is not
        // inflated, and onSaveInstanceState can save it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Returns whether the cached file for the given URI exists.
     */
    private boolean hasCachedFile(String uri) {
        // Short-circuits on an absent service or an empty uri, so getFilePath is called only with
        // a non-empty uri.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Hands the given playlist to the playback service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds the activity's current playlist (already replaced by
                // newPlaylist at the call sites) the index search is skipped; otherwise the
                // service is left untouched unless its list matches newPlaylist.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Preserve the service's current track, if it has one
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item is the track the service
                    // is playing; otherwise that track is searched in newPlaylist as an item, then
                    // by url. Example: index 3 holds another track and the playing one sits at 5
                    // in newPlaylist, so index becomes 5.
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
                    // A -1 result, from no match or no current item, leaves newPlaylist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the list shows the right state for the
                // current row.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, in which case newPlaylist is handed
            // over as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The toolbar is turned on for this screen.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared helper, with the "material" argument, whether a parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio315763.sharedHelper.isReachable(this, "material");
    }

    /**
     * false: this is the list screen, not a detail screen.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The activity title string doubles as the analytics title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio315763_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Empty body; the superclass version is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * audio_main must hold the recycler, the music_controls stub and the ad layout that onCreate
     * looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * false, so custom window colour handling stays off.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // The intent is built on the application context and sent to the manager with the EXPAND
        // action.
        Intent playlistIntent = new Intent("com.obratix.sirinebulanramadhan.Audio315763.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio315763_PlaylistManager.class);
        // A skeleton playlist with the key, saved modes and this class name is stored in the
        // manager through its static setter before the service starts; the resource array ids
        // below tell the manager what to fill it from.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.key = "Audio315763/playlist_796297_245788_315763";
        expander.expansionMode = ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass()
                .getName();
        Playlist expanderPlaylist = expander.build();
        Audio315763_PlaylistManager.setPlaylist(expanderPlaylist);

        // Expand the playlist items.
        playlistIntent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio315763_track_files);
        playlistIntent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio315763_track_titles);
        playlistIntent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio315763_track_descriptions);
        playlistIntent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio315763_track_types);
        playlistIntent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME", "Audio315763_playlist.json");
        // Asks for a save to the same file name that loadPlaylist reads.
        playlistIntent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        // Show a "busy" indicator until we know it's done
        showRefreshAction();
    }

    /**
     * Refreshes the current list.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as click and context-menu
            // listener; later calls only swap in the new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio315763));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls back to the saved first visible row, or row 0 when none was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending start plays track 0 only when the service is stopped, or paused on another
            // playlist; paused on this playlist keeps its place. The flag is cleared either way.
            if (startProgressPending && playlist != null && audioService != null) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();

                if (stopped || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }

                startProgressPending = false;
            }
        }
    }

    /**
     * Returns the current repeat mode, read from SharedPreferences.
     *
     * @return The current repeatMode mode.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settingsPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settingsPrefs != null) {
            // An absent key gives OFF; a stored name that is not a RepeatMode makes valueOf throw.
            repeatMode = RepeatMode.valueOf(settingsPrefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        }
        // Fallback order is the local playlist, then the service, then OFF; it is reached only
        // when no preferences object is returned.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Returns the current shuffle mode, read from SharedPreferences.
     *
     * @return The current shuffle mode.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences settingsPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settingsPrefs != null) {
            // An absent key gives SEQUENTIAL; a stored name that is not a ShuffleMode makes
            // valueOf throw.
            shuffleMode = ShuffleMode.valueOf(settingsPrefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        // Same fallback order as getRepeatMode: playlist, service, then SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Runs on pause and before a refresh; nothing is saved while layoutManager is null.
     */
    private void savePreferences() {
        // Save the current scroll position so we can restore it later
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, for example one row taller
            // than the screen, and 0 is stored instead.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisible);
                    // Playlist state is written only when a playlist exists; the list index is
                    // written regardless.
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the playback service is using this activity's playlist.
     *
     * @return Whether the service's playlist is this one.
     */
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service's playlist matches this one, whether playing, paused or
        // stopped; callers that need actual playback also check isPlaying.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Before API 23 there is no runtime check, so the answer is true; from API 23
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        // An absent TelephonyManager counts as having telephony; only PHONE_TYPE_NONE turns it
        // off.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Puts the indeterminate progress layout in the refresh item; if the menu has not been created
     * yet, the request is kept in startProgressWhenReady.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Cleared so a later onCreateOptionsMenu does not show the spinner again.
        startProgressWhenReady = false;
    }

    /**
     * Updates the SeekBar and displays its status.
     */
    private void updateSeekBar() {
        // Looked up again on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playing = false;
            if (audioService != null) {
                // The bar is live only for this activity's playlist; for another playlist or no
                // service it is disabled.
                playing = isCurrentPlaylistPlaying();
            }
            if (playing) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // The service's duration becomes the bar's maximum, so progress and position
                    // share one unit.
                    seekBar.setMax(duration);

                    // The title is set from the service only when the view is not cached yet, as
                    // after playTrackAt or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    // Read again for the total label; -1 shows "0:00".
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }

                    // Keep the status updated
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressRunnable only while playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // With no track loaded the bar sits at 0 but stays enabled.
                    seekBar.setProgress(0);
                }

                // Replaced on each call; only user drags act, and the service is seeked only while
                // it still holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Ignored
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Ignored
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // Syncs the play/pause pair with the service state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Passes the playlist to the manager through its static setter before starting the SAVE
     * action; the PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.obratix.sirinebulanramadhan.Audio315763.PlaylistManager.action.SAVE", null, this, Audio315763_PlaylistManager.class);
        playlistIntent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME", "Audio315763_playlist.json");
        Audio315763_PlaylistManager.setPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Managed dialogs: onCreateDialog builds each id once until removeDialog, and onPrepareDialog
     * runs before every showing to fill the views or start work.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO :
                LayoutInflater infoInflater = LayoutInflater.from(this);
                // Inflated without a parent because the alert dialog hosts it; kept in
                // trackInfoView.
                trackInfoView = infoInflater.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops saving
                // the dialog as open.
                final AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = infoBuilder.create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS :
                // Indeterminate spinner shown while a metadata task runs; onPrepareDialog starts
                // the task.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task, forgets the pending item and removes the
                        // dialog so the next request builds it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default :
                // Other ids go to the superclass.
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * DIALOG_TRACK_INFO shows the gathered info; DIALOG_TRACK_INFO_PROGRESS starts the lookup when
     * it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen; the result code is ignored
        // and the permission is checked again.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // On success the stored request goes on to the storage permission step, which may
                // prompt again.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    checkPermissionThenSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // Still not allowed, so the request is dropped.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control panel and indicator taps by view id; a null view does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands the playlist over and resumes at its current index, or 0 with
                        // no playlist, with player type 0.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.obratix.sirinebulanramadhan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.obratix.sirinebulanramadhan.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                // Pause and stop go to the service whichever playlist it holds.
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case R.id.prev:
                    // With this playlist in the service, the service moves; otherwise only the
                    // list's current position moves and the rows redraw.
                    if (isCurrentPlaylistPlaying()) {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(AddTrigger.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE starting from the saved mode, with a
                    // toast.
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    RepeatMode repeatMode = getRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
                    // toast.
                    switch (repeatMode) {
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected reads both back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6, track info, is offered only for a non-null item.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                // The ringtone entry is left out on devices without telephony, matching the
                // refusal in setRingtone.
                if (hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Starts true, so the listed groups count as handled even when a feature flag or playlist
        // check blocks them.
        boolean handled = true;
        // The row position travels as the item id; -1 sends the item to the superclass.
        final int position = item.getItemId();
        if (position != -1) {
            AudioItem playlistItem;

            switch (item.getGroupId()) {
                // Groups 1 to 3 first need write-settings permission, then storage permission,
                // with the group id used as request code.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(2, position);
                            handled = true;
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSet(3, position);
                            handled = true;
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                // Group 4 shares the row's description as plain text through ACTION_SEND.
                case 4:
                    if (shareMenuEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String description = describeItem(shareItem);
                                // Falls back to the app name when the description is empty.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;

                // Group 6 records the item and shows the progress dialog; onPrepareDialog picks
                // the item up and starts the matching metadata task.
                case 6:
                    if (playlist != null) {
                        playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            playlistItem.type.isLiveStream();
                            pendingTrackItem = playlistItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                // Groups 11 and 12 download a cacheable, non-live item, with autoplay true and
                // false respectively, through the bound cache service or, when it is unbound, a
                // DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                // Start the download if the cache service is running
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(playlistItem.url, false, true);
                                } else {
                                    Intent downloadIntent = new Intent("com.obratix.sirinebulanramadhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI", playlistItem.url);
                                    downloadIntent.putExtra("com.obratix.sirinebulanramadhan.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                // Start the download if the cache service is running
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(playlistItem.url, false, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.obratix.sirinebulanramadhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI", playlistItem.url);
                                    downloadIntent.putExtra("com.obratix.sirinebulanramadhan.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;

                // Group 13 cancels the item's download or playback and needs the bound cache
                // service.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            playlistItem = playlist.getItem(position);
                            if (playlistItem != null) {
                                // Cancel its download/playback
                                audioCacheService.cancel(playlistItem.url);
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row.
                case 14:
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Groups 16 to 18 act on playback only when the row is the current track of the
                // playlist the service holds.
                case 16:        // Pause
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            currentTrack = true;
                        }

                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:        // Stop
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            currentTrack = true;
                        }

                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            // Stop playing the track's item
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:        // Reset
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            currentTrack = true;
                        }

                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            // Rewinds the current track to its start.
                            audioService.seekTo(0);
                        }
                        if (audioCacheService != null) {
                            // Resets the row's cache size to 0 and marks the list for redraw even
                            // when the row is not the current track.
                            audioCacheService.setSize(playlist.getUrl(position), 0);
                            currentTrack = true;
                        }
                        if (currentTrack) {
                            RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Group 19 deletes the cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:        // Delete
                    if (playlist != null) {
                        playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(playlistItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.obratix.sirinebulanramadhan.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI", playlistItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Unknown groups go to the superclass.
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the panel, wires listeners, sets up the list, restores saved state, then obtains
     * the playlist in one of three ways: wait for a manager already loading, ask the manager to
     * load, or build it directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio315763_activity_title);

        // Inflate the control panel
        ViewStub controlPanelStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub inflates music_controls; if inflation gives null the stub is hidden.
        if (controlPanelStub != null) {
            controlPanelStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated panel keeps the id from its own layout.
            controlPanelStub.setInflatedId(View.NO_ID);
            View inflated = controlPanelStub.inflate();
            if (inflated == null) {
                controlPanelStub.setVisibility(View.GONE);
            }
        }
        // Each button is wired only when the layout contains it.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the share fallback passes it to ResourceHelper.getAppName.
        if (appNameResId == -1) {
            appNameResId = ResourceHelper.getAppNameResId(this);
        }

        boolean restoredTrackInfo = false;
        // Keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True if a lookup was in progress or the info dialog was open, in which case the
            // playlist load below uses a max age of 0.
            restoredTrackInfo = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title view's text, since setTrackTitle also stores it again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation, so no saved request starts playback.
        startProgressPending = false;
        // When the manager is already loading, as after rotation, no new request is made;
        // expandability is computed here only on a fresh start, and the spinner shows while
        // expanding.
        if (Audio315763_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio315763_track_types, R.array.Audio315763_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio315763_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio315763_track_types, R.array.Audio315763_track_files);
            // Expandable playlists keep the refresh item and come from the manager.
            if (playlistExpandable) {
                needRefreshAction = true;

                // We'll try to load the tracks from the file
                loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? (24 * 60 * 60 * 1000) : 0);
            } else {
                // Non-expandable playlists are built synchronously from the four bundled arrays
                // with the saved modes and shown at once.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.key = "Audio315763/playlist_796297_245788_315763";

                // Build the playlist from the bundled track arrays
                PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio315763_track_files, R.array.Audio315763_track_titles, R.array.Audio315763_track_descriptions, R.array.Audio315763_track_types);
                trackExpander.expansionMode = ExpansionMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();

                refreshList();
            }
        }

        // Volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the rotation so we can tell when it changes even if the activity gets recreated
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A null display leaves displayRotation at -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take colours from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Inflates the options menu, shows or removes share, keeps refresh only when
     * needRefreshAction, and replays a spinner request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested earlier is shown now that the item exists.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands off to the superclass's three-argument variant with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any metadata task, stops blinking and drops the service reference; unbinding and
     * receiver cleanup already ran in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        blinkHandler.stop();

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Shuffle items leave handled false so the superclass also sees them.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);

                // Don't set handled to true, so that the check mark toggling will take effect
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);

                // Don't set handled to true, so that the check mark toggling will take effect
                break;

            // Repeat items count as handled only with a playlist; without one they fall through to
            // the superclass.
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

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // The goto-current-track item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position, then asks the manager to expand again;
                // PlaylistManagerReceiver swaps in the result.
                savePreferences();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String description = "";
                // Prefers the service's now-playing text unless it is the no-track text. A current
                // web link is appended. Failing that, it falls back to the playlist's current
                // item, then to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    // The no_track string is what the receiver shows when there is no now-playing
                    // text, so it is not shared.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem webItem = audioService.getCurrentItem();
                    if (webItem != null && webItem.hasSharableUrl()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += webItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    description = describeItem(currentItem);
                }

                // Example: no service track and no current playlist item give the listening_to
                // text with the app name.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(share);
                handled = true;
                break;
        }

        // Unhandled items, including the shuffle ones, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and player state on every pause.
        savePreferences();

        retainingConfig = false;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields; for the progress dialog,
     * starts the metadata task that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO :
                // Fills views only while showingTrackInfo is true and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView infoTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (infoTitleText != null) {
                        // An empty title shows the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            infoTitleText.setText(trackInfoTitle);
                        } else {
                            infoTitleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist, album, year, statistics and description follow one pattern: heading,
                    // divider and text are shown together when the text is non-empty, otherwise
                    // all three are hidden.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoArtistText != null) {
                            infoArtistText.setText(trackInfoArtist);
                            infoArtistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoArtistText != null) {
                            infoArtistText.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView infoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoAlbumText != null) {
                            infoAlbumText.setText(trackInfoAlbum);
                            infoAlbumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoAlbumText != null) {
                            infoAlbumText.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView infoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoYearText != null) {
                            infoYearText.setText(trackInfoYear);
                            infoYearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoYearText != null) {
                            infoYearText.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView infoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoShoutcastText != null) {
                            infoShoutcastText.setText(trackInfoShoutcast);
                            infoShoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoShoutcastText != null) {
                            infoShoutcastText.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView infoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoDescriptionText != null) {
                            infoDescriptionText.setText(trackInfoDescription);
                            infoDescriptionText.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the dialog lays out its
                            // content, and only when the description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoDescriptionText != null) {
                            infoDescriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                // Without a pending item the else branch removes the dialog with a failure
                // message.
                if (pendingTrackItem != null) {
                    final AudioItem pendingItem = pendingTrackItem;
                    // Live streams get a network lookup unless their url equals lastBadHtml, in
                    // which case the item's own data is shown at once.
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewHtml(pendingItem.url)) {
                            pendingTrackItem = pendingItem;
                            // The callback holds the activity and the item; the task runs on the
                            // stream url.
                            MetadataLookupTask.PlaylistCallback metadataTaskCompleted = new Audio315763ItemLoadCallback(this, pendingItem);
                            MetadataLookupTask lookupTask = new MetadataLookupTask(metadataTaskCompleted);
                            trackInfoTask = lookupTask;
                            lookupTask.execute(pendingItem.url);
                        } else {
                            // This stream's metadata failed before, so show the item's own data
                            showTrackInfo(pendingItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = pendingItem;
                        InfoCallback metadataTaskCompleted = new Audio315763InfoCallback(this, pendingItem);
                        // Non-live items: assets are read from the app's assets through a file
                        // descriptor, other items by url through LocalMetadataTask.
                        if (pendingItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(metadataTaskCompleted);
                            trackInfoTask = assetTask;
                            try {
                                String assetName = pendingItem.url;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset name: folder
                                // "audio" and url "a.mp3" open "audio/a.mp3".
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetName = audioFolder + "/" + assetName;
                                }
                                assetTask.execute(getAssets().openFd(assetName));
                            } catch (IOException e) {
                                e.printStackTrace();

                                // If the asset cannot be opened, the task is dropped and the
                                // dialog shows the item's own title and description instead.
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable(){
                                        @Override
                                        public void run() {
                                            removeDialog(Audio315763.DIALOG_TRACK_INFO_PROGRESS);
                                            pendingTrackItem = null;
                                            trackInfoTitle = pendingItem.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = pendingItem.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(Audio315763.DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalMetadataTask localTask = new LocalMetadataTask(metadataTaskCompleted);
                            trackInfoTask = localTask;
                            localTask.execute(pendingItem.url);
                        }
                    }
                } else {
                    // Without a pending item there is no track info to get: the progress dialog
                    // is removed and a toast says so.
                    if (handler != null) {
                        // Posted, so the dialog removal runs after onPrepareDialog returns.
                        handler.post(new Audio315763InfoFailedRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu item matching the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the current shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = R.id.shuffle_mode_off;
                ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                if (shuffleMode != null && shuffleMode != ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Show the current repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                // A mode not listed keeps repeat_mode_off checked.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ones checkPermissionThenSet used; a grant sets the stored index
     * with the matching type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request was cancelled, the results array is empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the pendingItemIndex stored before the prompt; code 2 with index 4, for
                    // example, sets track 4 as notification sound.
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request was cancelled, the results array is empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request was cancelled, the results array is empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after any result, granted or not, including codes handed to the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists resync with the manager on restart: EXPANDED expands again,
        // SAVED reloads with a one-day max age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio315763_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        // Marks that state is being retained across a configuration change; onPause clears it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog and refresh state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only when a lookup was pending, so onCreate's getParcelable returns null
        // otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog is open; otherwise the key
        // is not written and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the playback service unless bound or binding, registers the
     * three receivers once each, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 0; with BIND_AUTO_CREATE the service is created if
            // it is not running.
            Intent playIntent = new Intent("com.obratix.sirinebulanramadhan.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.obratix.sirinebulanramadhan.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback events: state, now-playing text, position, track change and error.
        if (audioServiceReceiver == null) {   // Create a broadcast receiver to listen for playback events
            IntentFilter filter = new IntentFilter("com.obratix.sirinebulanramadhan.broadcast.STATE_CHANGED");
            filter.addAction("com.obratix.sirinebulanramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obratix.sirinebulanramadhan.broadcast.POSITION_CHANGED");
            filter.addAction("com.obratix.sirinebulanramadhan.broadcast.TRACK_CHANGED");
            filter.addAction("com.obratix.sirinebulanramadhan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone results from SetRingtoneService.
        if (setRingtoneReceiver == null) {   // Create a broadcast receiver to listen for ringtone results
            IntentFilter filter = new IntentFilter("com.obratix.sirinebulanramadhan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obratix.sirinebulanramadhan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Manager results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {   // Create a broadcast receiver to listen for changes to the playlist
            IntentFilter filter = new IntentFilter("com.obratix.sirinebulanramadhan.Audio315763.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obratix.sirinebulanramadhan.Audio315763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obratix.sirinebulanramadhan.Audio315763.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obratix.sirinebulanramadhan.Audio315763.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obratix.sirinebulanramadhan.Audio315763.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // onServiceConnected calls it again once the connection arrives.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds, unregisters the receivers, drops cached views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio315763_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancelling stops its loop at the next track check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = null;

        // Unbind the playback service
        if (serviceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(playbackServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so both views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int adjustedToolbarColor) {
        // -1 means no palette colour, so the panel background is left as it is; toolbar colours
        // are applied either way.
        if (paletteColor != -1) {
            swatchColor = paletteColor;

            LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(adjustedToolbarColor);
    }

    /**
     * Background pass that reconciles every playlist track with the cache service's records:
     * clears stale downloaded flags, starts queued downloads, stops rows wrongly marked playing
     * and copies the current track's state from the service; it returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read; the task reaches them through this
         * field, not through the enclosing instance.
         */
        Audio315763 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // autoPurge is CachePrefs.isEnabled() and autoQueue is
                // CachePrefs.isAutoDownloadEnabled().
                boolean autoPurge = CachePrefs.isEnabled();
                boolean autoQueue = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item is used as current
                    // so no row matches it.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // isCancelled is checked before each track, so the cancel in onStop ends the
                    // loop early.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A downloaded flag survives only when autoPurge is on and the
                                // file exists; with autoPurge off every downloaded flag is
                                // cleared.
                                if (cacheItem.downloaded && !(autoPurge && activity.hasCachedFile(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    modified = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                // Queued rows start downloading when auto download is on;
                                // otherwise rows in PLAYING or STREAMING that are not the
                                // service's current track go to STOPPED.
                                if (autoQueue && cacheState == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.url, false, false);
                                    }
                                } else {
                                    if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                        activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The current track's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; a stopped service leaves it as it
                            // is.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only check that downloaded files still exist
                    int trackCount = activity.playlist.size();
                    // Without the service only the downloaded flags are checked, by the same rule
                    // as above.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
                                    && !(autoPurge && activity.hasCachedFile(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            // Boxed for the untyped AsyncTask result.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the list only if something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean modified = (Boolean) result;
            if (!isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Turns manager broadcasts into a new playlist: LOADED and EXPANDED adopt the manager's
     * playlist, NOT_LOADED falls back to expansion, and an error while expanding hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obratix.sirinebulanramadhan.Audio315763.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service exists and holds
                // no playlist or one matching the old local playlist.
                boolean sameFiles = audioService != null;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.matches(playlist)) {
                            sameFiles = false;
                        }
                    }
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the playlist over through a static getter; the saved modes
                // then overwrite whatever the file held.
                Playlist managerPlaylist = Audio315763_PlaylistManager.getPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // After syncServicePlaylist come the list, the indicators and a local save.
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save a local copy of the playlist
                    savePlaylist();

                    // Set the service's playlist
                    if (sameFiles) {
                        // A service that held the old playlist, or none, gets the new one.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Restarts blinking if this playlist sits paused in the service.
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("com.obratix.sirinebulanramadhan.Audio315763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Not there, so go load it
                expandPlaylist();
            } else if ("com.obratix.sirinebulanramadhan.Audio315763.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED except the save, which expandPlaylist already requested,
                // and the spinner is hidden at the end.
                boolean sameFiles = audioService != null;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.matches(playlist)) {
                            sameFiles = false;
                        }
                    }
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio315763_PlaylistManager.getPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Set the service's playlist
                    if (sameFiles) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.obratix.sirinebulanramadhan.Audio315763.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist has been saved
            } else if ("com.obratix.sirinebulanramadhan.Audio315763.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the panel from playback broadcasts, but only while the service holds this activity's
     * playlist; all others are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isCurrentPlaylistPlaying()) {
                if ("com.obratix.sirinebulanramadhan.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra holds a PlaybackState name.
                    String stateName = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.STATE");
                    intent.getIntExtra("com.obratix.sirinebulanramadhan.extra.PLAYER_TYPE", 0);
                    switch (PlaybackState.valueOf(stateName)) {
                        // Stopped resets bar and label, shows play, stops blinking with the label
                        // visible, and blanks the title unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkHandler != null && timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;

                        // Playing refreshes the whole bar, which restarts polling, and shows
                        // pause.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkHandler != null && timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Preparing shows the new track's title and pause, and zeroes the bar.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkHandler != null && timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;

                        // Paused shows play and starts blinking the time label.
                        case Paused:
                            updatePlayPauseButtons(false);

                            // Start blinking
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                            break;
                    }

                    // Rows redraw after any state change so the current row reflects it.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obratix.sirinebulanramadhan.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates apply only while the bar is cached.
                    if (seekBar != null) {
                        // Get the playback position
                        int position = intent.getIntExtra("com.obratix.sirinebulanramadhan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setTimeCurrent(TimeFormatter.format(position));
                    }
                } else if ("com.obratix.sirinebulanramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                    String nowPlayingText = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; non-empty text while stopped is blanked unless
                    // the title already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.obratix.sirinebulanramadhan.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.obratix.sirinebulanramadhan.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title.
                    String error = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obratix.sirinebulanramadhan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obratix.sirinebulanramadhan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
