/*
 * Runs a screen that lists audio tracks in a RecyclerView above a bar of playback controls, and
 * drives playback through a bound AudioService. The playlist is either built straight from
 * resource arrays or, when it has expandable tracks, loaded, expanded and saved by
 * Audio315765_PlaylistManager, which answers through broadcasts. The shared `playlist` and
 * `audioService` fields link everything: when the service holds a playlist that matches, clicks,
 * context menu actions, the seek bar and incoming service broadcasts all act on that playlist.
 * onCreate picks or requests the playlist, onStart binds the service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them. Per-track actions
 * (caching, track info dialogs, sharing, setting a system sound) start from the row context menu,
 * and setting a sound first steps through permission prompts.
 */
package com.obratix.sirinebulanramadhan;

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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control bar and as both item listeners of its
 * TrackListAdapter. refreshAdapter passes `this` for the context and for each listener role, so
 * row taps come back to onItemClick and row long-presses to onCreateItemContextMenu.
 */
public class Audio315765 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ItemContextMenuListener {

  /**
   * Static, so one checker is shared by every instance of the screen. It is only read by
   * isParentReachable, which always asks about the "material" key.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  @Override
  protected String getActivityTitleForAnalytics() { return getString(R.string.Audio315765_activity_title); }
  @Override
  protected String getActivityTypeForAnalytics() { return "Audio"; }
  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

  private static boolean sEnabled = true;

  @Override
  protected boolean isDetailActivity() { return false; }
  @Override
  protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
  @Override
  protected boolean isToolbarEnabled() { return true; }
  /**
   * The empty body does not call super, so the inherited implementation of this callback never
   * runs for this screen.
   */
  @Override
  protected void onUserLeaveHint() {}
  private int toolbarColor;

  /**
   * The text most recently passed to setTrackTitle. It is kept even when the title view is
   * missing, and it is written to and read back from the instance state bundle so the bar shows
   * the same text after the screen is recreated.
   */
  private String statusText;
  /**
   * The list shown in the RecyclerView. It is replaced when the playlist manager broadcasts a
   * loaded or expanded list, and by the service's own instance when the two match on connect, so
   * that index changes show on both sides.
   */
  private Playlist playlist;

  // Themes
  int appNameResId = -1;

  // Permissions
  private int pendingPermissionType = -1;
  private int pendingItemIndex = -1;

  // Track info dialog
  private View trackInfoView;
  /**
   * Non-null while a metadata lookup is running. The progress dialog's cancel listener cancels it,
   * and showTrackInfo and onDestroy clear it.
   */
  TrackInfoLoader trackInfoTask;
  /**
   * The track whose info is being fetched. It must be set before the progress dialog is shown,
   * because onPrepareDialog reads it to choose and start the lookup. It is parcelled into the
   * saved state so the lookup can be shown again after recreation.
   */
  AudioItem trackInfoItem;
  /**
   * Compared against a track URL by isNewErrorHtml to choose between a live-stream lookup and
   * empty metadata. It is marked volatile, and it is saved and restored under its own bundle key.
   */
  volatile String lastErrorHtml;
  /**
   * True while the track info dialog is open. The dialog's OK and cancel handlers set it back to
   * false, and onCreate uses it to load the cached playlist with a max age of zero.
   */
  boolean showingTrackInfo;
  /**
   * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it only
   * while the dialog is open, onPrepareDialog scrolls back to it, and showTrackInfo resets it to
   * zero for each new lookup.
   */
  int trackInfoScrollY;

  /**
   * Filled by applyTrackInfo, shown by onPrepareDialog and kept in the saved state. An empty or
   * null value hides that section of the dialog, except the title, which falls back to a "no
   * title" string.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  // Refresh
  private boolean playlistExpandable;
  /**
   * The refresh action from the last options menu build. It is null when the menu has not been
   * built yet or when the item was removed, and in both cases the refresh animation is recorded in
   * refreshAnimating and shown later.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when a refresh animation was asked for before the menu item existed. onCreateOptionsMenu
   * starts the animation when it finds this set.
   */
  private boolean refreshAnimating;
  /**
   * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
   */
  private boolean needRefresh;

  // Playlist
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * When set, the next service connection or adapter refresh starts track 0. onCreate sets it to
   * false.
   */
  private boolean resumePending;
  /**
   * True from onRetainCustomNonConfigurationInstance until the following onPause resets it.
   */
  private boolean retainingInstance;

  /**
   * Replaced in every onStart by the player type stored in the podcast preferences.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * A single toast is reused, so quick mode changes replace the shown text and don't queue several
   * toasts.
   */
  private Toast toast = null;

  private TextView currentTimeView;
  private TextView totalTimeView;

  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Both colors are recomputed by applyColors from the toolbar theme or from a swatch color. The
   * shuffle and repeat icons use the active color when a mode is on and the inactive color when it
   * is off.
   */
  private int activeIconColor = 0xdfffffff;
  private int inactiveIconColor = 0xdfffffff;

  // Audio service
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  /**
   * Taken from the binder in onServiceConnected and set to null in onDestroy. Every use checks it
   * for null first, because clicks can arrive before the bind completes.
   */
  private AudioService audioService;

  // Cache service
  private boolean cacheServiceBound;
  /**
   * Set when cacheConnection connects. Where it is null, the download and delete actions start
   * AudioCacheService with an intent instead, while cancel and size reset do nothing.
   */
  private AudioCacheService cacheService;

  // Set ringtone service
  private SetRingtoneReceiver ringtoneReceiver;

  // Playlist manager service
  private PlaylistManagerReceiver playlistManagerReceiver;

  private AudioServiceReceiver audioServiceReceiver;

  // Options menu
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  // Orientation change
  private int displayRotation = -1;

  // Cache stuff
  private AudioCacheHandle playbackMonitor;
  /**
   * Background reconciliation of cache records. onStop cancels it and sets it to null.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Order matters here: the control bar is inflated before its buttons are looked up, and the
   * RecyclerView and its layout manager must exist before refreshAdapter or any restored state can
   * use them. Only then is the playlist chosen.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio315765_activity_title);

    // Set up our music control bar
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // The stub is present only while it has not been inflated. With the inflated id set to NO_ID,
    // the inflated layout keeps the id from its own layout file.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      // If inflation was unsuccessful
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Set click listeners
    if (playButton == null) {
      // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
      // their visibility later. The other control buttons only need a click listener.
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
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // The layout is expected to provide this view, because it is dereferenced right away with no
    // null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Get theme index
    if (appNameResId == -1) {
      appNameResId = ResourceHelper.getAppNameResId(this);
    }

    // True when the saved state shows a track info lookup in progress or the info dialog open.
    // Either case makes the cached playlist load with a max age of zero.
    boolean resumed = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastErrorHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      resumed = trackInfoItem != null || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // Restoring the status text puts it straight back into the track title view.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    resumePending = false;

    // If playlist is not loading
    if (!Audio315765_PlaylistManager.isLoading(this)) {
      // Check if playlist is expandable
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio315765_track_types, R.array.Audio315765_track_files);
      // If playlist contains expandable tracks
      if (playlistExpandable) {
        // Refresh button should be enabled
        needRefresh = true;
        // Load playlist from file if available
        loadPlaylistFromCache(showingTrackInfo || resumed ? 0L : 86400L * 1000L);
      }
      else {
        // Create new playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same key is given to the expander in expandPlaylist, so both paths build playlists
        // under one identity.
        expander.key = "Audio315765/playlist_796297_245788_315765";
        // Expand track names and descriptions
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio315765_track_files,
            R.array.Audio315765_track_titles, R.array.Audio315765_track_descriptions, R.array.Audio315765_track_types);
        resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        // The stored shuffle and repeat modes go into the new playlist, so the modes chosen
        // earlier still apply after a restart.
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.className = getClass().getName();
        playlist = resourceExpander.build();
        // Display playlist
        refreshAdapter();
      }
    }
    else { // Playlist is loading
      // With a saved state, playlistExpandable and needRefresh were already restored from the
      // bundle, so they are recomputed only on a first start.
      if (savedInstanceState == null) {
        // Check if playlist is expandable
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio315765_track_types, R.array.Audio315765_track_files);
        // Set flags
        needRefresh = playlistExpandable;
      }
      // startRefreshAnimation only records the request if the menu isn't built yet, and
      // onCreateOptionsMenu picks it up later.
      if (Audio315765_PlaylistManager.isExpanding(this)) {
        // Activate progress animation
        startRefreshAnimation();
      }
    }

    // The volume keys then change the music stream while this screen is in the foreground.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Set up ads
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Remember rotation to detect whether the screen was rotated
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyColors take the active icon color from the toolbar theme, until
    // onToolbarSwatchReady provides a real color.
    applyColors(-1);

  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // The playlist is handed over before the play intent is sent, so the TRACK_INDEX extra
          // refers to this list. Without a playlist, index 0 is sent.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("com.obratix.sirinebulanramadhan.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
          playIntent.putExtra("com.obratix.sirinebulanramadhan.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getEventKey();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        // If the play adapter is loaded into a service
        if (isServiceOnPlaylist()) {
          Intent previousIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(previousIntent);
        }
        else { // Play adapter is not in a service
            if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
      } else if (id == R.id.next) {
        // If the play adapter is loaded into a service
        if (isServiceOnPlaylist()) {
            Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        }
        else { // Play adapter is not in a service
            if (playlist != null) {
              playlist.advance(Playlist.AddTrigger.MANUAL);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between the two modes. The check is against the stored preference, not the
        // playlist field.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
          // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. For example, tapping while ONE_TRACK is
          // stored saves ALL_TRACKS, updates the icon and toasts the "repeating all" text.
          Playlist.RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      // Group 12 and group 11 download only tracks that are cacheable and not live streams. The
      // two differ only in the autoplay flag, false here and true in group 11. Each calls the
      // bound cache service directly, or starts it with a DOWNLOAD intent when it is not bound.
      case 12:
        if (playlist != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.startDownload(track.url, false, false);
            }
            else {
              Intent intent = new Intent("com.obratix.sirinebulanramadhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI", track.url);
              intent.putExtra("com.obratix.sirinebulanramadhan.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
      break;
      case 11:
        if (playlist != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.startDownload(track.url, false, true);
            }
            else {
              Intent intent = new Intent("com.obratix.sirinebulanramadhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI", track.url);
              intent.putExtra("com.obratix.sirinebulanramadhan.extra.AUTOPLAY", true);
              startService(intent);
            }
            getEventKey();
            getActivityTitleForAnalytics();
          }
        }
      break;
      // Cancelling needs the bound cache service. There is no intent fallback, so nothing happens
      // while the service is unbound.
      case 13:
        if (playlist != null && cacheService != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null) {
            cacheService.cancel(track.url);
          }
        }
      break;
      case 19:
        if (playlist != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null) {
            if (cacheService != null) {
              cacheService.delete(track.url);
            }
            else {
              Intent intent = new Intent("com.obratix.sirinebulanramadhan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI", track.url);
              startService(intent);
            }
          }
        }
      break;
      // If the row is the service's current track, it is rewound to 0 without autoplay and its
      // cached size reset. For any other row, only the cached size is reset, and only when the
      // cache service is bound. The list is redrawn only if one of those actions ran.
      case 18:
        if (audioService != null && playlist != null) {
          boolean changed = false;
          // If the selected item is current in the play list managed by the service
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            // Rewind the track
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setSize(playlist.getUrl(index), 0);
            }
            changed = true;
          }
          else {
            if (cacheService != null) {
              cacheService.setSize(playlist.getUrl(index), 0);
              changed = true;
            }
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      break;
      // Pause (group 16) and stop (group 17) act only when the row is the service's current track
      // in a matching playlist. Both clear the start position and autoplay before sending the
      // command.
      case 16:
        if (audioService != null && playlist != null) {
          // If the selected item is current in the play list managed by the service
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            // Tell the service to pause
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
          }
        }
      break;
      case 17:
        if (audioService != null && playlist != null) {
          // If the selected item is current in the play list managed by the service
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            // Tell the service to stop
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
      break;
      // Play
      case 14:
        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
      break;
      case 15:
        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
      break;
      // Only records the target and shows the progress dialog. The lookup itself starts in
      // onPrepareDialog, which is why trackInfoItem has to be assigned first.
      case ContextMenuGroup.TRACK_INFO:
        if (playlist != null) {
          AudioItem track = playlist.getItem(index);
          if (track != null) {
            track.type.isLiveStream();
            trackInfoItem = track;
            showDialog(DIALOG_TRACK_INFO_PROGRESS);
          }
        }
      break;
      // The three "set as sound" groups share one flow. If the app may already write system
      // settings, it goes straight to the storage permission step. Otherwise it first sends the
      // user to the write-settings screen, with the type and index kept in the pending fields.
      case ContextMenuGroup.NOTIFICATION_SOUND:
        if (notificationMenuEnabled) {
          if (hasWriteSettingsPermission()) {
            requestStorageAndSet(PERMISSION_SET_NOTIFICATION_SOUND, index);
          }
          else {
            requestWriteSettingsAndSet(PERMISSION_SET_NOTIFICATION_SOUND, index);
          }
        }
        break;
      case ContextMenuGroup.ALARM_SOUND:
        if (alarmMenuEnabled) {
          if (hasWriteSettingsPermission()) {
            requestStorageAndSet(PERMISSION_SET_ALARM_SOUND, index);
          }
          else {
            requestWriteSettingsAndSet(PERMISSION_SET_ALARM_SOUND, index);
          }
        }
        break;
      case ContextMenuGroup.RINGTONE:
        if (ringtoneMenuEnabled) {
          if (hasWriteSettingsPermission()) {
            requestStorageAndSet(PERMISSION_SET_RINGTONE, index);
          }
          else {
            requestWriteSettingsAndSet(PERMISSION_SET_RINGTONE, index);
          }
        }
        break;
      case ContextMenuGroup.SHARE:
        // describeItem wraps its text in the "listening to" string. The app-name fallback applies
        // when that result is empty.
        if (shareMenuEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
              String trackText = describeItem(track);
              if (trackText.length() == 0) {
                trackText = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, trackText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
              startActivity(intent);
          }
        }
        break;
      default:
        handled = super.onContextItemSelected(item);
      break;
    }
    return handled;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView because onPrepareDialog and
        // onSaveInstanceState look up its child views.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                showingTrackInfo = false;
              }
            })
            // If the dialog is cancelled (touched outside).
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      break;
      case DIALOG_TRACK_INFO_PROGRESS:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops the running lookup and removes the dialog, so the next showDialog
        // builds a fresh one. The dialog is only removed when a task is still running.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

  /**
   * Called to create the content view for this Activity.
   */
  @Override
  protected void setContentView() { setContentView(R.layout.audio_main); }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // If the refresh action is in progress
      if (refreshAnimating) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    blinker.stop();
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();
    if (itemId == R.id.stop) {
      if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
      handled = true;
    }
    else if(itemId == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
    }
    else if (itemId == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
    }
    else if(itemId == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
    }
    else if(itemId == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
    }
    else if(itemId == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
    }
    else if (itemId == R.id.share) {
        String trackText = "";
      if (audioService != null && audioService.hasTrack()) {
        String title = audioService.getTrackTitle();
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
          trackText = getString(R.string.listening_to, title);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.hasSharableUrl()) {
          if (trackText.length() > 0) {
            trackText += " ";
          }
          trackText += currentItem.url;
        }
      }
      else {
        if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          trackText = describeItem(currentItem);
        }
      }
      if (trackText.length() == 0) {
        trackText = getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, trackText);
      startActivity(intent);
      handled = true;
    }
    else if(itemId == R.id.goto_current_track) {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
    }
    else if(itemId == R.id.refresh) {
      savePlaybackState();
      expandPlaylist();
      getEventKey();
      getActivityTitleForAnalytics();
      handled = true;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  // Handle dialogs here
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleTextView.setText(trackInfoTitle);
          }
          else {
            titleTextView.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearTextView != null) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);

              // The scroll is posted so it runs after the dialog has been laid out. Before that,
              // the scroll view cannot scroll to the restored offset.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
          }
        }
        else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == DIALOG_TRACK_INFO_PROGRESS) {
      final AudioItem trackAudioItem = trackInfoItem;
      if (trackAudioItem != null) {
        // If it is a live stream
        if (trackAudioItem.type.isLiveStream()) {
          if (isNewErrorHtml(trackAudioItem.url)) {
            trackInfoItem = trackAudioItem;
            MetadataLookupTask.PlaylistCallback callback = new Audio315765ItemLoadCallback(this, trackAudioItem);

            MetadataLookupTask lookupTask = new MetadataLookupTask(callback);
            trackInfoTask = lookupTask;
            lookupTask.execute(new String[]{trackAudioItem.url});
          }
          else {
            showTrackInfo(trackAudioItem, TrackMetadata.empty());
          }
        }
        else {
          // Record the item for which we are using the info task
          trackInfoItem = trackAudioItem;
          InfoCallback callback = new Audio315765InfoCallback(this, trackAudioItem);

          if (trackAudioItem.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
            trackInfoTask = assetTask;
            try {
              // Asset URLs are relative to the playlist folder when one is set. For example,
              // folder "audio" and URL "a.mp3" open "audio/a.mp3". A null or empty folder leaves
              // the URL as it is.
              String assetPath = trackAudioItem.url;
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
              }
              AssetFileDescriptor file = getAssets().openFd(assetPath);
              assetTask.execute(new AssetFileDescriptor[]{file});
            }
            catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    applyTrackInfo(trackAudioItem, null);
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
            }
          }
          else {
            LocalMetadataTask localTask = new LocalMetadataTask(callback);
            trackInfoTask = localTask;
            localTask.execute(new String[]{trackAudioItem.url});
          }
        }
      }
      else {
        // No item to load means there is no track info to get, so the progress dialog is closed
        // and a toast says so. It is posted so that it runs after this prepare call returns.
        if (handler != null) {
          handler.post(new Audio315765InfoFailedRunnable(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem subItem = subMenu.findItem(id);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            id = R.id.repeat_mode_off;
          break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
          break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
          break;
        }
        MenuItem subItem = subMenu.findItem(id);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_SET_RINGTONE: {
        // If request is cancelled, the result arrays are empty
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setMediaAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;
      case PERMISSION_SET_NOTIFICATION_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setMediaAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;
      case PERMISSION_SET_ALARM_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setMediaAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
      }
      break;
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      break;
    }
    pendingPermissionType = -1;
    pendingItemIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS: {
        if (hasWriteSettingsPermission()) {
          if (pendingPermissionType != -1 && pendingItemIndex != -1) {
            requestStorageAndSet(pendingPermissionType, pendingItemIndex);
          }
        }
        else {
          pendingPermissionType = -1;
          pendingItemIndex = -1;
        }
      }
      break;
      default:
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio315765_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylistFromCache(86400L * 1000L);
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
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastErrorHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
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
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
        Intent intent = new Intent("com.obratix.sirinebulanramadhan.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.obratix.sirinebulanramadhan.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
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

    // Register for playlist manager broadcasts
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.obratix.sirinebulanramadhan.Audio315765.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.obratix.sirinebulanramadhan.Audio315765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.obratix.sirinebulanramadhan.Audio315765.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.obratix.sirinebulanramadhan.Audio315765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.obratix.sirinebulanramadhan.Audio315765.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // Refreshes the seek bar and buttons at once. If the service isn't bound yet, this only
    // disables the bar, and onServiceConnected calls it again.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Audio315765_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
        cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(playbackConnection);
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
    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Clearing the cached title view makes the next updateSeekBar look it up again and rewrite the
    // title from the service. updateSeekBar writes the title only when this reference is null.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int primary, int accent) {
    // If we have a color to apply
    if (primary != -1) {
      // Apply that color
      toolbarColor = primary;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(accent);
  }

  /**
   * Builds "title (artist, album, year)" from whichever parts are non-empty, then appends the URL
   * when it can be shared, and wraps the result in the "listening to" string. For example, title
   * "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". With no title only the
   * URL is used, and a null item gives empty inner text.
   */
  private String describeItem(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        if (haveArtist || haveAlbum || haveYear) {
          text = title + " (";
          if (haveArtist) {
            text += artist;
            if (haveAlbum) {
              text += ", " + album;
            }
            if (haveYear) {
              text += ", " + year;
            }
          }
          else if (haveAlbum) {
            text += album;
            if (haveYear) {
              text += ", " + year;
            }
          }
          else if (haveYear) {
            text += year;
          }
          text += ")";
        }
        else {
          text = title;
        }
        if (item.hasSharableUrl()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.url;
        }
      }
      else if (item.url != null && item.url.length() > 0) {
          text += item.url;
      }
    }
    text = getString(R.string.listening_to, text);
    return text;
  }

  /**
   * Maps a RingtoneManager type to its display label for toast messages. Any other value throws
   * IllegalArgumentException, so callers must pass one of the three types.
   */
  private String getMediaLabel(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        return getString(R.string.ringtone);
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        return getString(R.string.notification_sound);
      }
      case RingtoneManager.TYPE_ALARM: {
        return getString(R.string.alarm_sound);
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
  }

  /**
   * Defaults to true when no TelephonyManager is returned. Otherwise a device counts as having
   * telephony when its phone type is not PHONE_TYPE_NONE.
   */
  private boolean hasTelephony() {
    boolean hasTelephony = true;
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
        hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    return hasTelephony;
  }


  /**
   * Stores the request, then asks for confirmation. On OK the system write-settings screen opens
   * for this package, and its result comes back to onActivityResult under REQUEST_WRITE_SETTINGS.
   * Any other button or a cancel drops the pending request.
   */
  private void requestWriteSettingsAndSet(final int permissionType, int itemIndex) {
    pendingPermissionType = permissionType;
    pendingItemIndex = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
    new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int button) {
        switch (button) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + "com.obratix.sirinebulanramadhan"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;
          default:
            pendingPermissionType = -1;
            pendingItemIndex = -1;
          break;
        }
      }
    },
    new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingPermissionType = -1;
          pendingItemIndex = -1;
        }
    });
  }

  /**
   * Below API level 23 (M) the permission is granted at install time, so the check is only made
   * from M onwards.
   */
  private boolean hasWriteSettingsPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * There are three outcomes. If storage is not granted and a rationale should be shown, a confirm
   * dialog runs first. If it is not granted and no rationale is needed, the permission is
   * requested right away, with permissionType as the request code so onRequestPermissionsResult
   * can tell which sound to set. If it is already granted, the sound is set now and the pending
   * fields are cleared.
   */
  private void requestStorageAndSet(int permissionType, int itemIndex) {
    pendingPermissionType = permissionType;
    pendingItemIndex = itemIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
        != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
              switch (button) {
                case DialogInterface.BUTTON_POSITIVE: {
                    ActivityCompat.requestPermissions(Audio315765.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                }
                break;
                default:
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                break;
              }
            }
          },
          // Called when the dialog is cancelled (touched outside)
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingPermissionType = -1;
              pendingItemIndex = -1;
            }
          });
      }
      else {
          ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
      }
    }
    else {
      // Do whatever we were going to do next after getting permission
      switch (permissionType) {
        case PERMISSION_SET_NOTIFICATION_SOUND: {
          setMediaAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
        case PERMISSION_SET_ALARM_SOUND: {
          setMediaAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
        case PERMISSION_SET_RINGTONE: {
          setMediaAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      pendingPermissionType = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * The checks run in order: external storage mounted, playlist present, valid index, not a live
   * stream, and telephony when a ringtone is asked for. Each failure shows its own toast. If all
   * pass, SetRingtoneService receives the item, the playlist folder and the sound type.
   */
  private void setMediaAsSound(int itemPosition, int type) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
          if (playlist != null) {
              AudioItem item = null;
              if (playlist.isValidIndex(itemPosition)) {
                  item = playlist.getItem(itemPosition);
              }
              if (item != null) {
                  if (item.type.isLiveStream()) {
                      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaLabel(type)), Toast.LENGTH_LONG).show();
                  }
                  else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
                  else {
                      Intent setRingIntent = new Intent(this, SetRingtoneService.class);
                      setRingIntent.putExtra("com.obratix.sirinebulanramadhan.SetRingtoneService.AUDIO_ITEM", item);
                      setRingIntent.putExtra("com.obratix.sirinebulanramadhan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                      setRingIntent.putExtra("com.obratix.sirinebulanramadhan.SetRingtoneService.RINGTONE_TYPE", type);
                      startService(setRingIntent);
                  }
              }
              else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
          }
          else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
      }
      else {
          Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaLabel(type)), Toast.LENGTH_LONG).show();
      }
  }

  @Override
  public void onItemClick(int position) {
    if (position >= 0) {
      playTrack(position);
      getEventKey();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int targetPosition) {
    if (playlist != null && playlist.isValidIndex(targetPosition)) {
      AudioItem trackItem = playlist.getItem(targetPosition);
      if (trackItem != null) {
        menu.setHeaderTitle(trackItem.title);
        menu.add(ContextMenuGroup.TRACK_INFO, targetPosition, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(ContextMenuGroup.RINGTONE, targetPosition, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(ContextMenuGroup.NOTIFICATION_SOUND, targetPosition, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(ContextMenuGroup.ALARM_SOUND, targetPosition, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(ContextMenuGroup.SHARE, targetPosition, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The receiver turns a
   * NOT_LOADED reply into an expansion.
   */
  private void loadPlaylistFromCache(long maxAge) {
      Intent intent = new Intent("com.obratix.sirinebulanramadhan.Audio315765.PlaylistManager.action.LOAD", null, this, Audio315765_PlaylistManager.class);
    intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME", "Audio315765_playlist.json");
    intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * With real metadata, the title gets two line breaks and the stream's song title appended, if
   * there is one, and the status block has five lines: online state, current and unique listeners,
   * peak, maximum and bitrate. The shared TrackMetadata.empty() instance is treated like null,
   * which leaves the status block empty. Artist, album and year are always cleared.
   */
  private void applyTrackInfo(AudioItem item, TrackMetadata metadata) {
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String lineSep = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
      }
      else {
        trackInfoTitle = item.title;
      }
      trackInfoShoutcast = (metadata.online != 0
          ? getString(R.string.metadata_status_online)
          : getString(R.string.metadata_status_offline))
          + lineSep
          + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
          + lineSep
          + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
          + lineSep
          + getString(R.string.metadata_max_listeners, metadata.maxListeners)
          + lineSep
          + getString(R.string.metadata_bitrate, metadata.bitrate);
    }
    else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * The task and item fields are cleared right away. The dialog swap is posted to the handler, so
   * the progress dialog is replaced on the handler's thread, with the scroll offset reset for the
   * new content.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_TRACK_INFO_PROGRESS);
          applyTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewErrorHtml(item.url);
        }
      });
    }
  }

  /**
   * In SHUFFLE mode only the tint changes, so the drawable that is already set stays.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch(shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        break;
        case SHUFFLE:
          button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * The mode goes to both the activity's playlist and the service's playlist. The service copy is
   * shuffled again only when its order differs from the activity's list, or when the activity has
   * no list. The mode name is stored under PLAYLIST_MODE, and a toast is shown only when text is
   * given, which the options menu never does.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist serviceList = null;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }
    if (serviceList != null) {
      serviceList.shuffleMode = mode;
      // If the playlist needs shuffling
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // Only shuffle if the playlists are different
        if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
          serviceList.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences options = getSharedPreferences("com.obratix.sirinebulanramadhan.AudioActivity", MODE_PRIVATE);
    if (options != null) {
      SharedPreferences.Editor editor = options.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
        showToast(text);
    }
  }

  /**
   * Same flow as setShuffleMode: the service and the local playlist get the mode, the icon is
   * updated, and the name is stored under REPEAT_MODE for getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String text) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
        playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences options = getSharedPreferences("com.obratix.sirinebulanramadhan.AudioActivity", MODE_PRIVATE);
    if (options != null) {
      SharedPreferences.Editor editor = options.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
        showToast(text);
    }
  }

  /**
   * ONE_TRACK is the only mode with its own drawable. OFF and ALL_TRACKS share the repeat icon and
   * differ only in tint. In ALL_TRACKS, the second setColorFilter replaces the first, so the icon
   * ends up tinted with activeIconColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
        switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
            }
            break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }
  }

  /**
   * The same click listener is used for OK and Cancel, and callers tell the two apart by checking
   * for BUTTON_POSITIVE. The cancel listener covers dismissal by back or by touching outside.
   */
  private void showConfirmDialog(String text,
      DialogInterface.OnClickListener yesListener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(text)
        .setPositiveButton(android.R.string.ok, yesListener)
        .setNegativeButton(android.R.string.cancel, yesListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * The pause button shows only while the service is playing this screen's playlist. In every
   * other case the play button shows.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean mine = playing && isServiceOnPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (mine) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (mine) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True for any non-null string that differs from lastErrorHtml. Null always gives false.
   */
  private boolean isNewErrorHtml(String html) {
    return html != null && !html.equals(lastErrorHtml);
  }

  // Whether the cache service holds a file for the given URL
  private boolean hasCachedFile(String url) {
    // Needs the bound cache service. A null or empty URL, or a path with no file on disk, gives
    // false.
    return cacheService != null && url != null && url.length() > 0
        && new File(cacheService.getFilePath(url)).exists();
  }

  // Display toast with the specified text
  private void showToast(String text) {
    // Null or empty text shows nothing.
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
   * The stored preference decides. When nothing is stored, the default is OFF's name, and valueOf
   * throws IllegalArgumentException for a stored name that is not a constant. The fallback to the
   * playlist or the service is used only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences options = getSharedPreferences("com.obratix.sirinebulanramadhan.AudioActivity", MODE_PRIVATE);
    if (options != null) {
      String repeatString = options.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatString);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else  if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences options = getSharedPreferences("com.obratix.sirinebulanramadhan.AudioActivity", MODE_PRIVATE);
    if (options != null) {
      String shuffleString = options.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleString);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Moves the service onto newPlaylist without losing its place. If the service holds a list that
   * is not the same as the activity's but matches the new one, the current index is carried over.
   * If the service's index no longer points at its current item, the item is looked up in the new
   * list first by item and then by URL. For example, service index 3 with a different current item
   * found at 5 gives a new current index of 5.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist checkPlaylist = audioService.getPlaylist();
      if (checkPlaylist != null) {
        Playlist.prepare();
        if (!checkPlaylist.isSame(playlist)) {
          // If the service currently references a different playlist other than
          // the browse menu's playlist, don't change it.
          if (!checkPlaylist.matches(newPlaylist)) {
            // A service list that doesn't match the new list belongs to another playlist and is
            // left alone.
            return;
          }
          int index = checkPlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.isSameTrack(checkPlaylist.getItem(index), audioService.getCurrentItem())) {
            index = -1;
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOf(item.url);
              }
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * The text is stored before the view lookup, so statusText stays current even when the control
   * bar is not inflated.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private static String getEventKey() { return "Audio".toLowerCase() + "_event"; }

  /**
   * Walks the playlist in the background and brings each cache record in line with the files on
   * disk and the service's current state. The result says whether anything changed, and only then
   * does onPostExecute redraw the list. The activity field has to be assigned before execute,
   * because doInBackground dereferences it right away.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio315765 activity;
    @Override
    protected final void onCancelled() {}

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean removeDownloaded = CachePrefs.isEnabled();
        boolean downloadQueued = CachePrefs.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean tracksMatch = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another playlist, an empty item is used in place of its current
          // track for the comparisons below.
          AudioItem serviceTrackInfo = (tracksMatch ? activity.audioService.getCurrentItem() : AudioItem.empty());
          int count = activity.playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String playlistTrackUrl = item.url;
              boolean isServiceTrack = item.isSameAs(serviceTrackInfo);
              if (activity.cacheService.contains(playlistTrackUrl)) {
                CacheItem cacheInfo = activity.cacheService.getItem(playlistTrackUrl);
                // The downloaded flag is kept only when caching is enabled and the file exists.
                // For example, with caching disabled the flag is cleared even if the file is still
                // on disk.
                if (cacheInfo.downloaded) {
                  // If there is no local file backing the downloaded track caching metadata
                  if (!(removeDownloaded && activity.hasCachedFile(playlistTrackUrl))) {
                    // Remove the caching metadata
                    activity.cacheService.setDownloaded(playlistTrackUrl, false);
                    changed = true;
                  }
                }
                CacheItem.CacheState state = cacheInfo.state;
                // Queued records are downloaded only with auto-download on, and only for cacheable
                // tracks that are not live streams. Records marked playing or streaming that
                // aren't the service's current track are set back to STOPPED.
                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                  // If the track is remote and not a live stream
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    // Queued track needs to be downloaded
                    activity.cacheService.startDownload(item.url, false, false);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!tracksMatch || !isServiceTrack) {
                    activity.cacheService.setStatus(playlistTrackUrl, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The service's current track then gets STREAMING, PLAYING or PAUSED to match the
              // service. changed is set each time, so the list is redrawn on every run while that
              // track is playing or paused.
              if (tracksMatch) {
                if (isServiceTrack) {
                  if (activity.audioService.isPlaying()) {
                    if (activity.audioService.isStreaming()) {
                      activity.cacheService.setStatus(playlistTrackUrl, CacheItem.CacheState.STREAMING);
                      changed = true;
                    }
                    else {
                      activity.cacheService.setStatus(playlistTrackUrl, CacheItem.CacheState.PLAYING);
                      changed = true;
                    }
                  }
                  else if (activity.audioService.isPaused()) {
                    activity.cacheService.setStatus(playlistTrackUrl, CacheItem.CacheState.PAUSED);
                    changed = true;
                  }
                }
              }
            }
          }
        }
        else {
          int count = activity.playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String playlistTrackUrl = item.url;
              if (activity.cacheService.contains(playlistTrackUrl)) {
                CacheItem cacheInfo = activity.cacheService.getItem(playlistTrackUrl);
                if (cacheInfo.downloaded) {
                  // If there is no local file backing the downloaded track caching metadata
                  if (!(removeDownloaded && activity.hasCachedFile(playlistTrackUrl))) {
                    // Remove the caching metadata
                    activity.cacheService.setDownloaded(playlistTrackUrl, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
      // The Boolean built at the end of doInBackground is unboxed here. A cancelled task never
      // redraws.
      boolean changed = (Boolean)result;
      if (!isCancelled() && changed) {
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
   * Handles replies from the playlist manager. A loaded or expanded list takes the place of the
   * current one, and NOT_LOADED starts an expansion. Errors only matter when they report a failed
   * expansion, which stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.obratix.sirinebulanramadhan.Audio315765.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Measured before the playlist field is replaced, because matches compares against the old
        // list. A service with no list counts as managing this playlist.
        boolean servicePlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        // Keep the modes since they are also stored preferences.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist list = Audio315765_PlaylistManager.getCurrentPlaylist();
        if (list != null) {
          playlist = list;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          refreshModeIcons();
          // A loaded list is saved again here. The expanded case below doesn't save, because
          // expandPlaylist asks the manager to save after expanding.
          savePlaylist();
          // If the playlist is being managed by the service
          if (servicePlaylist) {
            // Tell the service to use the new playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateSeekBar();
          // A paused service on this playlist starts the time readout blinking again.
          if (audioService != null && isServiceOnPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      }
      else if ("com.obratix.sirinebulanramadhan.Audio315765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.obratix.sirinebulanramadhan.Audio315765.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean servicePlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        // Keep the modes since they are also stored preferences.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist list = Audio315765_PlaylistManager.getCurrentPlaylist();
        if (list != null) {
          playlist = list;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          refreshModeIcons();
          // If the playlist is being managed by the service
          if (servicePlaylist) {
            // Tell the service to use the new playlist
            audioService.setPlaylist(playlist);
              audioService.startPosition = 0;
          }
        }
        stopRefreshAnimation();
      }
      else if ("com.obratix.sirinebulanramadhan.Audio315765.PlaylistManager.broadcast.ERROR".equals(action)) {
          String statusStr = intent.getStringExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.STATUS");
          if (statusStr != null) {
          // valueOf throws IllegalArgumentException if the status string is not a PlaylistStatus
          // constant. A missing status is skipped by the null check.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
            break;
            default:
            break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.obratix.sirinebulanramadhan.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.obratix.sirinebulanramadhan.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * The manager's static current playlist is set before the service starts, so the SAVE action
   * writes this list to the JSON file.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.obratix.sirinebulanramadhan.Audio315765.PlaylistManager.action.SAVE", null, this, Audio315765_PlaylistManager.class);
    intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME", "Audio315765_playlist.json");
    Audio315765_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * On connect, the service instance comes from the binder's serviceRef. If the service has no
   * list, or an empty one, it gets this screen's playlist without autoplay. If its list matches,
   * the screen adopts the service's instance and hands it to the adapter, so both sides share one
   * object.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;
      updateSeekBar();
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList == null || serviceList.size() == 0) {
          // Provide the list for service
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.matches(serviceList)) {
          // Sync up the comparison copy with the service's copy
          playlist = serviceList;
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(serviceList);
          }
        }
        // A pending resume starts track 0 now that the service is available.
        if (resumePending) {
          playTrack(0);
          resumePending = false;
        }
      }
      refreshModeIcons();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Once connected, the cache service is switched to this screen's cache file before it is used.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheServiceBound = true;
      cacheService.switchCache("Audio315765_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      playbackMonitor = null;
    }
  };

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Broadcasts are ignored unless the service is playing this screen's playlist, so another
   * screen's playback never changes these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean myService = isServiceOnPlaylist();
      // If the play adapter is loaded into a service
      if (myService) {
        if ("com.obratix.sirinebulanramadhan.broadcast.STATE_CHANGED".equals(action)) {
          String stateString = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.STATE");
          intent.getIntExtra("com.obratix.sirinebulanramadhan.extra.PLAYER_TYPE", 0);
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
          switch (state) {
            // Preparing resets the seek bar and time to zero and shows the pause button early.
            // Playing restarts progress polling. Paused starts the time readout blinking. Every
            // state change redraws the list.
            case Preparing: {
                if (audioService != null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
              updatePlayPauseButtons(true);
              stopBlinking();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
            }
            break;
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;
            case Paused:
              updatePlayPauseButtons(false);
              startBlinking();
            break;
            case Stopped:
              resetSeekBar();
              updatePlayPauseButtons(false);
              stopBlinking();
              // Stopped clears the title, unless it already shows the no-track text.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle("");
              }
            break;
            default:
            break;
          }
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.obratix.sirinebulanramadhan.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int position = intent.getIntExtra("com.obratix.sirinebulanramadhan.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        }
        else if ("com.obratix.sirinebulanramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlaying = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no-track string. While the service is stopped, any text other
          // than no-track becomes an empty string.
          if (nowPlaying == null || nowPlaying.length() == 0) {
              nowPlaying = getString(R.string.no_track);
          }
          else if (audioService != null) {
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                nowPlaying = "";
              }
            }
          }
          setTrackTitle(nowPlaying);
        }
        else if ("com.obratix.sirinebulanramadhan.broadcast.ERROR".equals(action)) {
          String text = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.ERROR_MESSAGE");
          if (text != null) {
            setTrackTitle(text);
          }
        }
      }
    }
  }

  /**
   * Polls the service position once per second, rescheduling itself only while playing. A position
   * of -1 is passed to the seek bar as it is and shown as "0:00".
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
        if (audioService != null && seekBar != null) {
            int position = audioService.getPosition();
            if (position != -1) {
	        seekBar.setProgress(position);
	        setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            // If currently playing
            if (audioService.isPlaying()) {
	        // Keep updating the seek bar
	        seekBar.postDelayed(this, 1000);
            }
        }
    }
  };

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Blinking stops only when both the blinker and the time view exist, and the time view is made
   * visible again so it isn't left hidden half-way through a blink.
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Looks the seek bar up again each time, because onStop clears it. The bar is enabled only while
   * the service plays this playlist. If the service has a track, the maximum is set to the track
   * duration, and a -1 position or duration shows as "0:00". Progress polling is scheduled while
   * playing.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isServiceOnPlaylist()) {
        seekBar.setEnabled(true);
        // If the service has a track
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            if (trackTitleView == null) {
                setTrackTitle(audioService.getTrackTitle());
            }
	  int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          }
          else {
            setTotalTimeText("0:00");
          }
          // If currently playing
          if (audioService.isPlaying()) {
            // Keep updating the seek bar
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
            // Only user drags seek. Progress set by polling or broadcasts comes with fromTouch
            // false and is ignored.
            if (fromTouch) {
              // If we have a track from the service
              if (audioService != null) {
                if (isServiceOnPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
            // no op
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            // no op
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Each tick flips the current time view between visible and invisible, which gives the paused
   * readout its blink. blinkVisible holds the state for the next tick.
   */
  private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * The current index is set first, so the playlist handed to the service already points at the
   * track. Nothing is sent unless the adapter has an item at that index and the service is bound.
   * Clearing trackTitleView lets the next updateSeekBar rewrite the title. If the service is not
   * bound, the play intent is also used to bind it.
   */
  private void playTrack(int index) {
    // Sync the current index so that play can start with it
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioItem trackItem = null;
    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    if (adapter != null) {
        trackItem = adapter.getItem(index);
    }
    if (trackItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.obratix.sirinebulanramadhan.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound) {
        serviceStarting = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateSeekBar();
      }
    }
  }

  private SeekBar seekBar;

  private boolean blinkVisible = false;

  /**
   * The manager gets a fresh playlist built from the same key, expansion mode and stored modes as
   * onCreate uses, plus the resource ids of the track arrays. It expands them, saves to the JSON
   * file because SAVE_AFTER_EXPANDING is true, and broadcasts PLAYLIST_EXPANDED, which stops the
   * animation started here.
   */
  private void expandPlaylist() {
      Intent intent = new Intent("com.obratix.sirinebulanramadhan.Audio315765.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio315765_PlaylistManager.class);
    // Create the expander and initialize its parameters
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio315765/playlist_796297_245788_315765";
    expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    // Set the new playlist as current
    Audio315765_PlaylistManager.setCurrentPlaylist(expander.build());
    // Tell the service to expand the playlist
    intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio315765_track_files);
    intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio315765_track_titles);
    intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio315765_track_descriptions);
    intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio315765_track_types);
    intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME", "Audio315765_playlist.json");
    intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Start the refresh animation
    startRefreshAnimation();
  }

  /**
   * The adapter is created once and afterwards only gets the new playlist. The scroll position
   * comes back from the listIndex preference that savePlaybackState writes.
   */
  private void refreshAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
          recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio315765));
      }
      else {
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int firstVisibleItem = prefs.getInt("listIndex", 0);
          if (layoutManager != null) {
              layoutManager.scrollToPosition(firstVisibleItem);
          }
      }
      // If playback should resume and a playlist has been configured
      if (resumePending && playlist != null && audioService != null) {
        // A pending resume starts track 0 only when the service is stopped, or paused on another
        // playlist. It is cleared either way.
        boolean playlistEquals = playlist.matches(audioService.getPlaylist());
        // If the service is stopped, or paused on another playlist
        if (audioService.isStopped() || (audioService.isPaused() && !playlistEquals)) {
          playTrack(0);
        }
        resumePending = false;
      }
    }
  }

  private void refreshModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  // Save the current list index and playback position
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listPosition == RecyclerView.NO_POSITION) {
        listPosition = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listPosition);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * With the menu item present, the progress view is attached at once and the flag cleared.
   * Otherwise the flag makes onCreateOptionsMenu start the animation once the item exists.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
        refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      refreshAnimating = false;
    }
    else {
      // Refresh later when the menu is created
      refreshAnimating = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    refreshAnimating = false;
  }

  /**
   * True only when both objects exist and the service's playlist matches this screen's list. Most
   * UI updates from the service depend on this.
   */
  private boolean isServiceOnPlaylist() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * These values are used as request codes for runtime permissions and stored in
   * pendingPermissionType, so none of them may be -1, the "nothing pending" value.
   */
  private static final int PERMISSION_SET_RINGTONE = 1;
  private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
  private static final int PERMISSION_SET_ALARM_SOUND = 3;

  /**
   * Request code for the system write-settings screen, checked in onActivityResult.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

  /**
   * Group ids for the entries built by onCreateItemContextMenu. The cache and playback groups in
   * onContextItemSelected are matched by literal numbers instead, which don't overlap these
   * values.
   */
  private interface ContextMenuGroup {
    public static final int RINGTONE = 1;
    public static final int NOTIFICATION_SOUND = 2;
    public static final int ALARM_SOUND = 3;
    public static final int SHARE = 4;
    public static final int TRACK_INFO = 6;
  }

  /**
   * Created while the activity is constructed, so posted runnables run on that thread's looper.
   * The dialog changes in showTrackInfo and the failure paths are posted through it.
   */
  private final Handler handler = new Handler();

  /**
   * -1 takes the active color from the toolbar theme. Any other value is used as it is. The
   * inactive color starts equal to the active one and is then derived from the theme when a
   * toolbar theme is found. Play, pause, prev, next and the time and title text use the active
   * color, while shuffle and repeat start in the inactive color until their mode icons are
   * refreshed.
   */
  private void applyColors(int primaryDarkColor) {
    if (primaryDarkColor == -1) {
      int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (attr != 0) {
        activeIconColor = ThemeUtils.getThemeColor(ThemeUtils.obtainTheme(this, attr));
      }
    }
    else {
      activeIconColor = primaryDarkColor;
    }
    inactiveIconColor = activeIconColor;
    int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (attr != 0) {
      inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, attr), activeIconColor);
    }
    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeIconColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeIconColor);
    }
    view = (ImageView) findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeIconColor);
    }
  }

}
