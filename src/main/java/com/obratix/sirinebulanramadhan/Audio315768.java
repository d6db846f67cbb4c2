/*
 * Drives a list-based audio player screen: it gets a playlist, shows it in a RecyclerView, and
 * forwards play, pause, seek, shuffle and repeat actions to a bound AudioService. Loading and
 * expanding the playlist are handed to Audio315768_PlaylistManager through startService intents,
 * and the results come back as broadcasts to PlaylistManagerReceiver, which swaps in the new
 * playlist and rebinds the adapter. Playback state comes back the same way: AudioServiceReceiver
 * updates the title, seek bar, play/pause buttons and the blinking time label, but only while this
 * screen's playlist matches the service's. The service is bound and the receivers are registered
 * in onStart, then released in onStop, so the handlers check audioService for null before using
 * it. Long-press menus set ringtone, notification or alarm sounds through a two-step permission
 * path, share tracks, manage cached downloads and open a track info dialog filled by background
 * metadata tasks.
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

public class Audio315768 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ItemContextMenuListener {

	/*
	 * Member variables
	 */

	int appNameResId = 0xFFFFFFFF;

	/**
	 * True while the track info dialog is open. showTrackInfo sets it and the dialog's OK and
	 * cancel handlers clear it. It is saved so that onCreate can ask for a fresh playlist and
	 * onPrepareDialog can refill the dialog after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it, a posted
	 * scrollTo in onPrepareDialog applies it again, and showTrackInfo resets it to 0 for each new
	 * track.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track info dialog, filled by populateTrackInfo. A null or empty value hides the
	 * matching heading, divider and text in onPrepareDialog. All of these are saved and restored
	 * across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. While it is non-null, onSaveInstanceState stores it as a
	 * Parcelable, and onCreate treats a restored value as a lookup that was still in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Background metadata task now running. It is cancelled when the progress dialog is cancelled
	 * or the activity is destroyed, and showTrackInfo clears it once a result is shown.
	 */
	TrackInfoLoader trackInfoTask;
	private View trackInfoView;
	/**
	 * URL compared by isDifferentFromLastBad, so a live stream with this URL skips the lookup and
	 * shows empty metadata. Because it is volatile, a write on one thread is seen by the next read
	 * on another; it is saved across recreation.
	 */
	volatile String lastBadHtml;

	// Whether the options menu shows the refresh action
	private boolean needRefreshAction;
	/**
	 * Whether the track arrays need expanding. When true, the playlist comes from the manager's
	 * saved file or from an expansion rather than being built directly in onCreate, and onStop
	 * asks the manager to save it.
	 */
	private boolean playlistExpandable;

	// Used to trigger playTrackAt when playlist completes loading
	private boolean pendingAutoPlay;

	/**
	 * Refresh action from the options menu. It is null before the menu exists and when refresh is
	 * hidden. startRefreshAnimation puts a progress view on it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation is requested before refreshMenuItem exists, so that
	 * onCreateOptionsMenu can start it later. It is saved across recreation, so an expansion still
	 * running gets its spinner back.
	 */
	private boolean startProgressWhenReady;
	private boolean retainingInstance;

	/*
	 * Static member variables
	 */

	private static boolean enabled = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it about
	 * the "material" style.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Managed dialog ids for showDialog: the filled track info dialog, and the indeterminate
	 * progress dialog shown while metadata loads.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. Each long-press item uses one of these as its group and the playlist
	 * position as its item id. For the three sound types, the same value also serves as the
	 * permission request code.
	 */
	private static final int MENU_AUDIO_RINGTONE = 1;
	private static final int MENU_AUDIO_NOTIFICATION = 2;
	private static final int MENU_AUDIO_ALARM = 3;
	private static final int MENU_AUDIO_SHARE = 4;
	private static final int MENU_AUDIO_TRACK_INFO = 6;

	/*
	 * Menu state variables
	 */

	private boolean ringtoneMenuEnabled = true;
	/**
	 * Flags that decide which long-press items are added and whether a chosen item still acts. All
	 * of them start enabled.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/*
	 * Permission handling variables
	 */

	private int pendingSoundType = -1;
	/**
	 * Sound type and playlist position waiting for a permission grant; -1 means nothing is
	 * pending. They live in fields because the answer arrives later, in onRequestPermissionsResult
	 * or onActivityResult. The grant, denial and cancel paths reset both to -1.
	 */
	private int pendingItemPosition = -1;

	/*
	 * Defaults
	 */

	private PlayerType playerType = PlayerType.STREAM;

	/*
	 * UI state variables
	 */

	private String statusText;
	/**
	 * One reused toast, so rapid shuffle or repeat changes replace the text instead of stacking up
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * Playlist shown in the list. Once the service connection adopts a matching service playlist,
	 * this may be the very object the service holds, so index or mode changes made here are seen
	 * on both sides.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/*
	 * Theme color
	 */

	private int activeColor = 0xDFFFFFFF;
	/**
	 * Tints for the controls. applyThemeColors derives both from the toolbar theme or from the
	 * swatch text color. Shuffle and repeat use the inactive tint when off.
	 */
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;

	/*
	 * Audio & Cache service objects and variables
	 */

	private AudioCacheService cacheService;
	/**
	 * Bound services, taken from the binder's serviceRef in the connection callbacks. Both are
	 * null until those callbacks run, and audioService is dropped in onDestroy.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	private boolean serviceBound = false;
	/**
	 * Keeps onStart from binding twice while a bind is still pending. onStop clears it together
	 * with serviceBound after unbinding.
	 */
	private boolean bindRequested = false;

	/*
	 * Broadcast receivers
	 */

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private CacheListener cacheHandle;

	/*
	 * List/list adapter objects and variables
	 */

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/*
	 * Other long-running objects and variables
	 */

	private CacheSyncTask cacheSyncTask;

	/*
	 * Blink timer
	 */

	private boolean blinkOn = false;

	/**
	 * Created with the activity, so runnables posted here run on the main thread that built it.
	 * showTrackInfo and the dialog fallbacks use it to change dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate; -1 means it has not been read yet.
	 */
	private int lastRotation = -1;

	/*
	 * Service connections
	 */

	private ServiceConnection audioConnection = new ServiceConnection() {

		// Runs when the bind from onStart or playTrackAt completes, and reconciles the playlists.
		// A service with no tracks gets this screen's playlist without autoplay. A service holding
		// the same tracks is adopted, so both sides share one object. A service playing something
		// else is left alone.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder typedBinder = (ServiceBinder)binder;
			audioService = (AudioService)typedBinder.serviceRef.get();
			serviceBound = true;

			// Refresh the bar first, because until now audioService may have been null and the bar
			// disabled.
			updateSeekBar();

			// Blink the time, if the service is paused
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Sync up the current activity with the playlist in the service
			if (playlist != null && audioService != null) {
				// An empty service playlist is treated like a null one: there is nothing to keep,
				// so the service gets this playlist parked at start position 0.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					// If the service playlist has the same contents as the current activity playlist, take over the service's playlist
					// Otherwise, leave it alone
					if (playlist.matches(servicePlaylist)) {
						// Adopting the service's object means later index changes on either side
						// are seen by both, and the adapter is pointed at the same object.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Autoplay waits until the service is known, because playTrackAt needs
				// audioService to send the play intent; the flag is then cleared so it fires once.
				if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			// Synchronize shuffle and repeat modes
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag changes here; audioService itself is cleared in onDestroy.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Selects the cache file named after this screen, so the cache service keeps its
			// records for this playlist in that file.
			ServiceBinder typedBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)typedBinder.serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("Audio315768_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/*
	 * Blink timer
	 */

	private PeriodicRunner blinkTimer = new PeriodicRunner(new Runnable() {
		// Each tick flips the current-time label between visible and invisible. Since blinkOn
		// starts false, the first tick hides the label. stopBlinking stops the ticks and leaves
		// the label visible.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/*
	 * Progress updater
	 */

	private Runnable progressUpdater = new Runnable() {
		// Refreshes the position once a second during playback. Each run posts itself again with a
		// 1000 ms delay only if the service still reports playing, so pausing or stopping ends the
		// loop at the next tick. A position of -1 is shown as 0:00.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/*
	 * Context menu utility functions and classes
	 */

	private String describeItem(AudioItem audioItem) {
		// Builds the share text: the title, then artist, album and year in parentheses joined by
		// commas, then the URL if it is sharable. For example, title "Song", no artist, album
		// "Live", year "1999" and a sharable URL "u" give "Song (Live, 1999) u", wrapped in the
		// listening_to string. Without a title only the URL is used. With neither, an empty
		// description is still passed to listening_to.
		String description = "";
		String title = (audioItem != null) ? audioItem.title : "";
		if (title != null && title.length() > 0) {
			description = title;
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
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
				} else {
					if (hasAlbum) {
						description += album;
						if (hasYear) {
							description += ", " + year;
						}
					} else {
						if (hasYear) {
							description += year;
						}
					}
				}
				description += ")";
			}
			if (audioItem.hasSharableUrl()) {
				if (description.length() > 0) {
					description += " ";
				}
				description += audioItem.url;
			}
		} else if (audioItem != null) {
			String uri = audioItem.url;
			if (uri != null && uri.length() > 0) {
				description = audioItem.url;
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * First half of the storage-permission path; the request is first kept in the pending fields.
	 * If the permission is missing and a rationale is due, a confirm dialog asks first. If it is
	 * missing with no rationale, the system request goes out at once. If it is granted, the sound
	 * is set now. The sound type is used as the request code, so onRequestPermissionsResult knows
	 * which type to set.
	 */
	private void setSoundWithPermission(int soundType, int position) {
		pendingSoundType = soundType;
		pendingItemPosition = position;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user, then request the permission if the user agrees.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The click comes later, so the pending field is read here; it
								// still holds the sound type set above.
								ActivityCompat.requestPermissions(Audio315768.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingSoundType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingSoundType = -1;
								pendingItemPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingItemPosition = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						clickListener, cancelListener);
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType);
			}
		} else {
			// Maps menu group ids to RingtoneManager types. Any other value sets nothing but still
			// clears the pending request.
			switch (soundType) {
				case MENU_AUDIO_RINGTONE: {
					setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case MENU_AUDIO_NOTIFICATION: {
					setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case MENU_AUDIO_ALARM: {
					setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingSoundType = -1;
			pendingItemPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillisecs
	 * along unchanged. onCreate passes 0 or one day (86400000 ms) and onRestart passes one day.
	 * The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.obratix.sirinebulanramadhan.Audio315768.PlaylistManager.action.LOAD",
				null, Audio315768.this, Audio315768_PlaylistManager.class);
		intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME", "Audio315768_playlist.json");
		intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/*
	 * Track metadata
	 */

	private void populateTrackInfo(AudioItem track, TrackMetadata result) {
		// A null result, or the instance returned by TrackMetadata.empty(), gives just the
		// playlist title and no stream section. Otherwise a non-empty stream song title is added
		// after a blank line: "Radio" and "Artist - Song" become "Radio", an empty line, then
		// "Artist - Song". The stream section then lists online status, listeners, peak, max and
		// bitrate, one per line.
		if (result == null || result == TrackMetadata.empty()) {
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
		} else {
			String newLine = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = track.title + newLine + newLine + result.getSongTitle();
			} else {
				trackInfoTitle = track.title;
			}
			trackInfoShoutcast = ((result.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
					getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
					getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
					getString(R.string.metadata_bitrate, result.bitrate);
		}

		// Artist, album and year are always blanked, so onPrepareDialog hides those three
		// sections; only the title, stream details and the item's description can appear.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/*
	 * Inner classes
	 */

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Handles playback broadcasts from the audio service. Everything is ignored unless the
		 * service is playing this screen's playlist, so playback from another screen does not
		 * rewrite these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isCurrentPlaylistActive()) {
				// Ignore messages intended for a different playlist
				return;
			}
			String action = intent.getAction();
			if ("com.obratix.sirinebulanramadhan.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.STATE");
				intent.getIntExtra("com.obratix.sirinebulanramadhan.extra.PLAYER_TYPE", 0);
				// valueOf throws for an unknown name and also for a missing STATE extra, so every
				// STATE_CHANGED broadcast must carry a valid PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseVisibility(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseVisibility(false);
						stopBlinking();
						// The "no track" text is kept; any other title is cleared on stop, and a
						// null statusText leaves the title as it is.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseVisibility(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
				}
				// Every state change ends by redrawing the list, so the rows reflect the new
				// playback state.
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.obratix.sirinebulanramadhan.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position comes with the broadcast, so the bar and label move without
					// asking the service; a missing extra means 0.
					int pos = intent.getIntExtra("com.obratix.sirinebulanramadhan.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.obratix.sirinebulanramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.NOW_PLAYING_TEXT");
				// Null or empty text becomes the "no track" string before the stopped-state check,
				// so that string is never blanked by it.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// While stopped, clear the title unless it already shows the "no track" text
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {

						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.obratix.sirinebulanramadhan.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.obratix.sirinebulanramadhan.broadcast.ERROR".equals(action)) {
				// The error message replaces the title; a broadcast with no message changes
				// nothing.
				String errorText = intent.getStringExtra("com.obratix.sirinebulanramadhan.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}

		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obratix.sirinebulanramadhan.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Do nothing for now
			} else if ("com.obratix.sirinebulanramadhan.SetRingtoneService.ERROR".equals(action)) {
				// Do nothing for now
			}
		}

	}

	/**
	 * Handles the playlist manager's results. A failed load starts an expansion, a finished load
	 * or expansion adopts the manager's playlist, and an expansion error only stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obratix.sirinebulanramadhan.Audio315768.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// matches is worked out before playlist is replaced, so it compares the service
				// with the playlist this screen was showing; a service with no playlist counts as
				// matching. If the service was on that old playlist, it gets the new one below.
				boolean matches = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().matches(playlist));

				// Retrieve current shuffle and repeat mode settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The stored shuffle and repeat preferences are applied to the incoming playlist,
				// so the user's last choice wins over the playlist's own settings.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the playlist from the PlaylistManager.
				Playlist pl = Audio315768_PlaylistManager.getPlaylist();
				// A null means the manager holds no playlist, and nothing on screen changes.
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist carries the service's current track and state into the new
					// playlist and hands it over, unless the service holds a different playlist.
					// savePlaylist then writes it back through the manager.
					syncPlaylist(playlist);
					bindListAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();

					// Hand the playlist to the service when it is in sync with this activity
					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// If the service is paused on this playlist, the time label starts blinking
					// again.
					if ((audioService != null) && isCurrentPlaylistActive() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.obratix.sirinebulanramadhan.Audio315768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// File could not be loaded. Expand the playlist from the source files.
				expandPlaylist();
			} else if ("com.obratix.sirinebulanramadhan.Audio315768.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same adoption as PLAYLIST_LOADED but with no save here, because
				// expandPlaylist already asked the manager to save after expanding. The spinner
				// stops whether or not a playlist was delivered.
				boolean matches = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().matches(playlist));

				// Retrieve current shuffle and repeat mode settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the playlist from the PlaylistManager.
				Playlist pl = Audio315768_PlaylistManager.getPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					bindListAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.obratix.sirinebulanramadhan.Audio315768.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.obratix.sirinebulanramadhan.Audio315768.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws on an unknown status name; only ERROR_EXPANDING has a visible
					// effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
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

	/**
	 * Brings the cache service's records in line with the playlist, off the main thread. For each
	 * item with a cache entry, it clears the downloaded flag when the copy cannot be confirmed,
	 * starts queued downloads when auto-download is on, and sets the playing, streaming, paused or
	 * stopped status from the audio service. It returns true if any record changed, and
	 * onPostExecute then redraws the list once.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Owning screen. It must be set before execute, because every step reads its playlist and
		 * services.
		 */
		Audio315768 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean listChanged = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both preferences are read once per run, so the whole loop works with one
				// consistent pair of settings.
				boolean deletionEnabled = CachePrefs.isEnabled();
				boolean downloadOnMobileEnabled = CachePrefs.isAutoDownloadEnabled();
				// Check the cache state without updating the UI.
				// Notify the adapter only in onPostExecute.
				if (activity.audioService != null) {
					// matches decides whether this playlist is the one playing. If it is not,
					// currentItem is the empty item, so no row counts as current.
					boolean matches = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String id = item.url;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.contains(id)) {
								CacheItem cacheItem = activity.cacheService.getItem(id);
								boolean downloaded = cacheItem.downloaded;
								if (downloaded) {
									// deletableCopy is true only when the deletion preference is
									// on, the URL is non-empty and the cached file exists. Any
									// downloaded entry that fails one of these is marked not
									// downloaded, so with the preference off every downloaded
									// entry gets cleared.
									boolean deletableCopy = deletionEnabled &&
											(activity.cacheService != null) &&
											(id != null) &&
											(id.length() > 0) &&
											(new File(activity.cacheService.getFilePath(id)).exists());
									if (!deletableCopy) {
										// The downloaded copy is gone, so mark the item as not downloaded.
										activity.cacheService.setDownloaded(id, false);
										listChanged = true;
									}
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued entries start a download only when auto-download is on,
								// and only for cacheable items that are not live streams.
								if (downloadOnMobileEnabled && (status == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item.url, false, false);
									}
								} else if (((status == CacheItem.CacheState.PLAYING) ||
										(status == CacheItem.CacheState.STREAMING)) &&
										(!matches || !isCurrentItem)) {
									// Clear the "playing" and "streaming" status of items that are no longer playing.
									activity.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
									listChanged = true;
								}
							}
							// The current item's status is rewritten from the service on each run,
							// even when it is already right. So listChanged is true whenever this
							// playlist's track is playing or paused, and the list redraws.
							if (matches && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(id, CacheItem.CacheState.STREAMING);
										listChanged = true;
									} else {
										activity.cacheService.setStatus(id, CacheItem.CacheState.PLAYING);
										listChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(id, CacheItem.CacheState.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				} else {
					// With no audio service, only stale download flags are fixed; playback
					// statuses are left as they are.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String id = item.url;
							if (activity.cacheService.contains(id)) {
								CacheItem cacheItem = activity.cacheService.getItem(id);
								boolean downloaded = cacheItem.downloaded;
								if (downloaded) {
									boolean deletableCopy = deletionEnabled &&
											(activity.cacheService != null) &&
											(id != null) &&
											(id.length() > 0) &&
											(new File(activity.cacheService.getFilePath(id)).exists());
									if (!deletableCopy) {
										// The downloaded copy is gone, so mark the item as not downloaded.
										activity.cacheService.setDownloaded(id, false);
										listChanged = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(listChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// A cancelled task leaves the adapter alone, since onStop cancels it while the views
			// are being released.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

	}

	/*
	 * Listener implementations
	 */

	@Override
	public void onItemClick(int position) {
		// Positions below 0 are ignored; playTrackAt looks the track up through the adapter.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu for one row. The group id picks the action, and the item id
	 * carries the row position back to onContextItemSelected. Track info is offered only when the
	 * row has an item, and the ringtone entry only when hasCellularService reports phone service.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_AUDIO_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				// Do not show the ringtone menu when there is no cellular phone service,
				// i.e., when the device is a tablet in WiFi-only configuration.
				boolean hasCellularService = hasCellularService();
				if (hasCellularService) {
					menu.add(MENU_AUDIO_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(MENU_AUDIO_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(MENU_AUDIO_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(MENU_AUDIO_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/*
	 * AndromoActivity override methods
	 */

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio315768_activity_title);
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
		// parentChecker is static, so reachability checks share one instance across all instances
		// of this screen.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * 50 is the request code setSoundWithSettingsPermission uses when it opens the system
	 * write-settings screen. On return, if writing settings is now allowed and a request is
	 * pending, the storage-permission step runs next; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Play sound, if the user has returned from granting WRITE_SETTINGS permission.
		if (requestCode == 50) {
			if (canWriteSystemSettings()) {
				if ((pendingSoundType != -1) && (pendingItemPosition != -1)) {
					setSoundWithPermission(pendingSoundType, pendingItemPosition);
				}
			} else {
				pendingSoundType = -1;
				pendingItemPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the music controls. Play hands this playlist to the service and starts the current
	 * index, while pause and stop go straight to the service. Prev and next go to the service only
	 * when it is playing this playlist; otherwise they just move this playlist's cursor and redraw
	 * the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					// Play always sends the current index (0 if there is no playlist) and replaces
					// whatever playlist the service held.
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio315768.this, audioService.getClass());
					intent.putExtra("com.obratix.sirinebulanramadhan.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.obratix.sirinebulanramadhan.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Audio315768.this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio315768.this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistActive()) {
					startService(new Intent(audioService.getPrevAction(), null, Audio315768.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio315768.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, Audio315768.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AddTrigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio315768.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes; any mode other than SEQUENTIAL counts as
				// on and turns it off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// each new mode.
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
					default:
						break;
				}
			}
		}
	}

	/**
	 * Dispatches long-press choices by group id, with the item id as the playlist position. Sound
	 * items first check write-settings permission and detour through the system settings screen
	 * when it is missing. Groups 11 to 19 act on the cache and on playback as their comments say.
	 * An unknown group, or an item id of -1, goes to the superclass; any other group returns true
	 * even if it did nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1) {
			switch (item.getGroupId()) {
				case MENU_AUDIO_RINGTONE:
					if (ringtoneMenuEnabled) {
						if (canWriteSystemSettings()) {
							setSoundWithPermission(MENU_AUDIO_RINGTONE, itemId);
						} else {
							setSoundWithSettingsPermission(MENU_AUDIO_RINGTONE, itemId);
						}
					}
					break;
				case MENU_AUDIO_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSystemSettings()) {
							setSoundWithPermission(MENU_AUDIO_NOTIFICATION, itemId);
						} else {
							setSoundWithSettingsPermission(MENU_AUDIO_NOTIFICATION, itemId);
						}
					}
					break;
				case MENU_AUDIO_ALARM:
					if (alarmMenuEnabled) {
						if (canWriteSystemSettings()) {
							setSoundWithPermission(MENU_AUDIO_ALARM, itemId);
						} else {
							setSoundWithSettingsPermission(MENU_AUDIO_ALARM, itemId);
						}
					}
					break;
				case MENU_AUDIO_SHARE:
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String description = describeItem(audioItem);
								if (description.length() == 0) {
									description = getString(R.string.listening_to,
											ResourceHelper.getAppName(this, appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(Audio315768.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio315768.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case MENU_AUDIO_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// The item is parked in pendingTrackItem; when the progress dialog is
							// prepared, onPrepareDialog starts the lookup from it.
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case 11:
					// Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						// Live streams and non-cacheable items are never downloaded. With the
						// cache service bound, the download starts directly; otherwise a DOWNLOAD
						// intent starts the service and carries the autoplay flag.
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.url, false, true);
							} else {
								Intent intent = new Intent("com.obratix.sirinebulanramadhan.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.obratix.sirinebulanramadhan.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					// Download only
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.url, false, false);
							} else {
								Intent intent = new Intent("com.obratix.sirinebulanramadhan.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.obratix.sirinebulanramadhan.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if ((playlist != null) && (cacheService != null)) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							cacheService.cancel(audioItem.url);
						}
					}
					break;
				case 14:
				case 15:
					// Groups 14 and 15 both start playback at the row's position.
					playTrackAt(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause
					if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, Audio315768.this, audioService.getClass()));
					}
					break;
				case 17:
					// Stop
					if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, Audio315768.this, audioService.getClass()));
					}
					break;
				case 18:
					// Restart from the beginning
					if ((audioService != null) && (playlist != null)) {
						boolean changed;
						// For the current track of the playing playlist, the service also seeks to
						// 0. In both branches that change something, the cache record's size for
						// the URL is set to 0. With no cache service and another row chosen,
						// nothing changes and the list is not redrawn.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setSize(playlist.getUrl(itemId), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setSize(playlist.getUrl(itemId), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete the cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.delete(audioItem.url);
							} else {
								Intent intent = new Intent("com.obratix.sirinebulanramadhan.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.obratix.sirinebulanramadhan.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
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

	/*
	 * Activity lifecycle overrides
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen in order: controls and listeners, then the list, then saved UI state,
		// then a playlist. An expandable playlist is requested from the manager's saved file, and
		// a fixed one is built from resource arrays on the spot. If the manager is already busy,
		// nothing new is requested, and the spinner comes back if it is expanding.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio315768_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout instead
			// of taking the stub's id.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// Prev, next, shuffle and repeat are not kept in fields; they are looked up by id when
		// needed.
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// appNameResId starts as 0xFFFFFFFF, which is -1 as an int, so the app name resource is
		// resolved here once.
		if (appNameResId == -1) appNameResId = ResourceHelper.getAppNameResId(this);

		// Restore state, if there is a saved instance state object.
		boolean gettingTrackInfo = false;
		// The keys match those written in onSaveInstanceState, and the saved status text goes back
		// into the title at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingTrackItem means a lookup was in progress, which below makes the load
			// ask for max age 0.
			gettingTrackInfo = (pendingTrackItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingAutoPlay = false;

		// Unless the manager is already at work, load the local, previously expanded playlist.
		if (!Audio315768_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is worked out again from the track type and file arrays, not taken
			// from the bundle.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio315768_track_types, R.array.Audio315768_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean needRefreshedPlaylist = (showingTrackInfo || gettingTrackInfo);
				// A dialog that was showing or loading asks for max age 0; otherwise a playlist
				// saved within the last day (86400000 ms) is accepted.
				long expiryInterval = needRefreshedPlaylist ? 0L : 86400000L;
				loadPlaylist(expiryInterval);
			} else {
				// A fixed playlist is built at once from the resource arrays, under a stable key
				// and with the stored shuffle and repeat modes, and bound to the list right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio315768/playlist_796297_245788_315768";
				expander = expander.withResources(this, R.array.Audio315768_track_files,
						R.array.Audio315768_track_titles, R.array.Audio315768_track_descriptions, R.array.Audio315768_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = this.getClass().getName();
				playlist = expander.build();
				bindListAdapter();
			}
		} else {
			// Only on a fresh start, because after recreation both flags were already restored
			// from the bundle.
			if (savedInstanceState == null) {
				// The manager is already loading, so enable the refresh action if the playlist can be expanded.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio315768_track_types, R.array.Audio315768_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio315768_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the active color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Refreshes managed dialogs each time they are shown. The track info dialog fills its title,
	 * artist, album, year, stream and description sections and hides any section whose value is
	 * null or empty; a missing title shows the "no title" string instead. The progress dialog
	 * starts the metadata lookup for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	if (id == DIALOG_TRACK_INFO) {
    		// Skipped unless trackInfoView exists; onCreateDialog sets it when it inflates the
    		// layout.
    		if (showingTrackInfo && (trackInfoView != null)) {
    			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
    			if (textView != null) {
    				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
    					textView.setText(trackInfoTitle);
    				} else {
    					textView.setText(getString(R.string.track_has_no_title));
    				}
    			}

				View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    				if (trackInfoArtistHeading != null) { trackInfoArtistHeading.setVisibility(View.VISIBLE); }
    				if (trackInfoArtistLine != null) { trackInfoArtistLine.setVisibility(View.VISIBLE); }
    				if (textView != null) {
    					textView.setText(trackInfoArtist);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (trackInfoArtistHeading != null) { trackInfoArtistHeading.setVisibility(View.GONE); }
    				if (trackInfoArtistLine != null) { trackInfoArtistLine.setVisibility(View.GONE); }
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}

				View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
				View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    				if (trackInfoAlbumHeading != null) { trackInfoAlbumHeading.setVisibility(View.VISIBLE); }
    				if (trackInfoAlbumLine != null) { trackInfoAlbumLine.setVisibility(View.VISIBLE); }
    				if (textView != null) {
    					textView.setText(trackInfoAlbum);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (trackInfoAlbumHeading != null) { trackInfoAlbumHeading.setVisibility(View.GONE); }
    				if (trackInfoAlbumLine != null) { trackInfoAlbumLine.setVisibility(View.GONE); }
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}

				View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
				View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
    				if (trackInfoYearHeading != null) { trackInfoYearHeading.setVisibility(View.VISIBLE); }
    				if (trackInfoYearLine != null) { trackInfoYearLine.setVisibility(View.VISIBLE); }
    				if (textView != null) {
    					textView.setText(trackInfoYear);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (trackInfoYearHeading != null) { trackInfoYearHeading.setVisibility(View.GONE); }
    				if (trackInfoYearLine != null) { trackInfoYearLine.setVisibility(View.GONE); }
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}

				View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    				if (trackInfoShoutcastHeading != null) { trackInfoShoutcastHeading.setVisibility(View.VISIBLE); }
    				if (trackInfoShoutcastLine != null) { trackInfoShoutcastLine.setVisibility(View.VISIBLE); }
    				if (textView != null) {
    					textView.setText(trackInfoShoutcast);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (trackInfoShoutcastHeading != null) { trackInfoShoutcastHeading.setVisibility(View.GONE); }
    				if (trackInfoShoutcastLine != null) { trackInfoShoutcastLine.setVisibility(View.GONE); }
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}

				View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    				if (trackInfoDescriptionHeading != null) { trackInfoDescriptionHeading.setVisibility(View.VISIBLE); }
    				if (trackInfoDescriptionLine != null) { trackInfoDescriptionLine.setVisibility(View.VISIBLE); }
    				if (textView != null) {
    					textView.setText(trackInfoDescription);
    					textView.setVisibility(View.VISIBLE);
    					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
    					if (scrollView != null) {
	    					// Deferred with post, so the saved offset is applied after the new
	    					// description text has been set and laid out.
	    					scrollView.post(new Runnable() {
	    						@Override
	    						public void run() {
	    							scrollView.scrollTo(0, trackInfoScrollY);
	    						}
	    					});
    					}
    				}
    			} else {
    				if (trackInfoDescriptionHeading != null) { trackInfoDescriptionHeading.setVisibility(View.GONE); }
    				if (trackInfoDescriptionLine != null) { trackInfoDescriptionLine.setVisibility(View.GONE); }
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}
    		}
    	} else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				// A live stream's stream metadata is looked up unless its URL equals lastBadHtml,
				// in which case an empty result is shown at once. Other tracks read their embedded
				// tags: assets through an AssetFileDescriptor, everything else by URL.
				if (trackItem.type.isLiveStream()) {
					boolean scanMetadata = isDifferentFromLastBad(trackItem.url);
					if (scanMetadata) {
						pendingTrackItem = trackItem;
						MetadataLookupTask task = new MetadataLookupTask(new TrackInfoFetchCallback(this, trackItem));
						trackInfoTask = task;
						task.execute(new String[]{trackItem.url});
					} else {
						// The target page is known to be missing metadata. Don't bother retrieving it.
						TrackMetadata result = TrackMetadata.empty();
						showTrackInfo(trackItem, result);
					}
				} else {
					pendingTrackItem = trackItem;
					InfoCallback callback = new TrackInfoReadyCallback(this, trackItem);
					if (trackItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;
						try {
							String uri = trackItem.url;
							String preset = playlist != null ? playlist.folder : null;
							// Asset paths are prefixed with the playlist folder when one is set.
							// For example, folder "sounds" and URI "a.mp3" give "sounds/a.mp3".
							// Without a playlist (still loading after a rotation) the URI is used alone.
							String assetPath = ((preset != null) && !"".equals(preset)) ? preset + "/" + uri : uri;
							// If openFd throws, the task and pending item are cleared and
							// ShowTrackInfoRunnable is posted, so the dialog still appears for
							// this track.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException ioe) {
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, trackItem));
							}
						}
					} else {
						LocalMetadataTask task = new LocalMetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{trackItem.url});
					}
				}
			} else {
				// No track to look up.
				if (handler != null) {
					// Posted rather than run directly, so it runs after this preparation returns.
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
    }

	/**
	 * The share item is pinned to the toolbar when sharing is enabled, and the refresh item is
	 * kept only for expandable playlists. A refresh requested before the menu existed starts its
	 * animation here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		boolean handled = false;
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return handled | super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running metadata task, forgets the pending track, stops the blink timer and
	 * drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		blinkTimer.stop();
		audioService = null;
	}

	/**
	 * Refresh saves the scroll position, then expands again from the sources. Stop goes to the
	 * service. Share builds its text from the service's track when there is one, else from this
	 * playlist's current item, else from the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
	        /*
	         * Refresh
	         */
			case R.id.refresh: {
				// The scroll position is saved first, so bindListAdapter can restore it when the
				// expanded playlist arrives.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
	        }
	        /*
	         * Stop
	         */
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio315768.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
	        /*
	         * Go To Current Track
	         */
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
	        }
	        /*
	         * Shuffle mode on/off
	         */
			case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
            }
			case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
            }
	        /*
	         * Repeat mode on/off/single/all
	         */
			case R.id.repeat_mode_off: {
				if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
            }
			case R.id.repeat_mode_single: {
				if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
            }
			case R.id.repeat_mode_all: {
				if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
            }
			/*
			 * Share
			 */
			case R.id.share: {
				String description = "";
	        	// The service's own title and URL are used when it holds a track, even if it is
	        	// playing another playlist; the "no track" placeholder is never shared.
	        	if ((audioService != null) && audioService.hasTrack()) {
		        	String title = audioService.getTrackTitle();
		        	if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
		        		description = getString(R.string.listening_to, title);
		        	}
		        	AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.hasSharableUrl())) {
						if (description.length() > 0) {
							description += " ";
						}
						description += audioItem.url;
					}
	        	} else {
					int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : -1;
					if (currentIndex != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						description = describeItem(audioItem);
					}
	        	}
	        	if (description.length() == 0) {
					description = getString(R.string.listening_to,
							ResourceHelper.getAppName(this, appNameResId));
	        	}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				handled = true;
				break;
			}
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() {
		// The first fully visible row and the playlist position are saved each time the screen
		// pauses.
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Each time the menu opens, the submenu items for the stored shuffle and repeat modes are
	 * checked; an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId;
				switch (repeatMode) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound type from setSoundWithPermission, so a grant sets that type
	 * for pendingItemPosition. A denial sets nothing, and the pending state is cleared for every
	 * code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MENU_AUDIO_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSoundFromItem(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_AUDIO_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSoundFromItem(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_AUDIO_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSoundFromItem(pendingItemPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingSoundType = -1;
		pendingItemPosition = -1;
	}

	/**
	 * For expandable playlists, the manager's saved status decides what happens: EXPANDED starts a
	 * new expansion, SAVED reloads a file up to one day old, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio315768_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is read from the live view only
	 * while the dialog is showing; otherwise no offset is written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player preference, binds the audio service once, and registers the three
	 * receivers, each only if it is not already registered. The seek bar is refreshed last.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Get the user's playback preference
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the audio service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.obratix.sirinebulanramadhan.audio.action.START", null, Audio315768.this, AudioService.class);
			intent.putExtra("com.obratix.sirinebulanramadhan.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; audioConnection's
			// callback then finishes the setup.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

        /*
         * Receivers are unregistered in onStop()
         */
		// Register the broadcast receiver for playback state and position change notifications
		if (audioServiceReceiver == null) {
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obratix.sirinebulanramadhan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obratix.sirinebulanramadhan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obratix.sirinebulanramadhan.Audio315768.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obratix.sirinebulanramadhan.Audio315768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obratix.sirinebulanramadhan.Audio315768.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obratix.sirinebulanramadhan.Audio315768.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obratix.sirinebulanramadhan.Audio315768.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update the seek bar
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cache syncing, unbinds, and unregisters the receivers. It also drops the title and seek bar
	 * views, so they are looked up again on the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        if (playlistExpandable) {
			if (!Audio315768_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
        }

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the audio service
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister notification receivers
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

		/*
		 * Remove references to transient objects
		 */
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/*
	 * AndromoActivity callback overrides
	 */

	@Override
	protected void onToolbarSwatchReady(int windowColor, int textColor) {
		// -1 means no window color was given. The text color is still passed on and becomes the
		// active tint, unless it is also -1, in which case the theme color is used.
		if (windowColor != -1) {
			toolbarColor = windowColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/*
	 * Protected methods
	 */

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Managed dialogs are created once and reused through onPrepareDialog. Closing the info dialog
	 * with OK or cancel clears showingTrackInfo. Cancelling the progress dialog while a task runs
	 * cancels it and removes the dialog, so the next request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	        	dialog = new android.support.v7.app.AlertDialog.Builder(this)
	        			.setCancelable(true)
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
	        			})
	        			.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/*
	 * Private methods
	 */

	private Playlist.RepeatMode getRepeatMode() {
		// Reads the stored repeat mode name and defaults to OFF. valueOf throws for an unknown
		// name rather than returning null, so the playlist and service fallbacks apply only when
		// the preferences object is null.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.obratix.sirinebulanramadhan.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			String stringDefault = Playlist.RepeatMode.OFF.name();
			String repeatModeName = preferences.getString("REPEAT_MODE", stringDefault);
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.obratix.sirinebulanramadhan.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			String stringDefault = Playlist.ShuffleMode.SEQUENTIAL.name();
			String shuffleModeName = preferences.getString("PLAYLIST_MODE", stringDefault);
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Gives the fixed analytics event name "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label for error toasts. Any other value throws
	 * IllegalArgumentException, so callers pass only the three types.
	 */
	private String getSoundTypeLabel(int soundType) {
		String label;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				label = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				label = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				label = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return label;
	}

	/**
	 * A missing telephony service counts as having cellular service; only PHONE_TYPE_NONE gives
	 * false.
	 */
	private boolean hasCellularService() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * A null URL counts as not different, so a track without a URL never starts a stream lookup.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * Takes the active color from the toolbar theme when newActiveColor is -1, and otherwise uses
	 * the given color. The inactive tint is then derived from the theme when the theme resolves.
	 * Play, pause, prev, next, the title and both time texts get the active tint; shuffle and
	 * repeat start with the inactive tint until their icons update.
	 */
	private void applyThemeColors(int newActiveColor) {
		if (newActiveColor == -1) {
			int toolbarAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarAttr != 0) {
				activeColor = ThemeUtils.getThemeColor(ThemeUtils.obtainTheme(this, toolbarAttr));
			}
		} else {
			activeColor = newActiveColor;
		}
		inactiveColor = activeColor;
		int toolbarAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarAttr != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarAttr), activeColor);
		}
		ImageView imageView;
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Creates the adapter on first use, or gives the existing one the current playlist, then
	 * scrolls to the saved row. Pending autoplay starts track 0 when the service is stopped, or
	 * paused on a different playlist; either way the flag is cleared so it fires once.
	 */
	private void bindListAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio315768));
			} else {
				TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

	        // Restore the saved list position, if present
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// Start pending autoplay once both the playlist and the service are available
			if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean sameTracks = playlist.matches(servicePlaylist);
				// For example, a service paused on the same tracks is left alone, while one paused
				// on a different playlist starts this one from track 0.
				boolean startPlaying = audioService.isStopped() || (audioService.isPaused() && (!sameTracks));
				if (startPlaying) {
					playTrackAt(0);
				}
				pendingAutoPlay = false;
			}

		}
	}

	/**
	 * Expands the playlist again from its resource arrays. A fresh shell playlist with the key,
	 * modes and class name goes to the manager first. The EXPAND intent then passes the array ids
	 * and file name and asks for a save afterwards. The result arrives as PLAYLIST_EXPANDED or as
	 * an ERROR broadcast.
	 */
	private void expandPlaylist() {
		// Expand the playlist from the original source.
		Intent intent = new Intent("com.obratix.sirinebulanramadhan.Audio315768.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio315768_PlaylistManager.class);

		// Hand a preliminary version of the playlist to the PlaylistManager.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio315768.this);
		expander.key = "Audio315768/playlist_796297_245788_315768";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();
		Audio315768_PlaylistManager.setPlaylist(expander.build());

		intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio315768_track_files);
		intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio315768_track_titles);
		intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio315768_track_descriptions);
		intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio315768_track_types);
		intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME", "Audio315768_playlist.json");
		intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * True only when both objects exist and the service's playlist matches this one. Broadcasts,
	 * controls and the seek bar use it to decide whether playback applies to this screen.
	 */
	private boolean isCurrentPlaylistActive() {
		return (audioService != null) &&
				(playlist != null) &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Moves this playlist to position and looks the track up through the adapter. If a track is
	 * found, the playlist goes to the service and a play intent carries TRACK_INDEX. Clearing
	 * trackTitleView makes updateSeekBar refresh the title from the service. If the service is not
	 * bound, the same intent is used to bind it.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem track = (adapter != null) ? adapter.getItem(position) : null;
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio315768.this, audioService.getClass());
				intent.putExtra("com.obratix.sirinebulanramadhan.extra.TRACK_INDEX", position);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Looks the seek bar up lazily, since onStop drops the cached view.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The playlist object reaches the manager through its static setter, not through the intent,
	 * which only names the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.obratix.sirinebulanramadhan.Audio315768.PlaylistManager.action.SAVE",
				null, Audio315768.this, Audio315768_PlaylistManager.class);
		intent.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME", "Audio315768_playlist.json");
		Audio315768_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Uses getPreferences, which is private to this activity, unlike the shared preferences for
	 * the modes. commit writes synchronously, so the values are stored before the pause finishes.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, so the top is saved instead.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Before Android 6.0 there is no runtime grant for writing system settings, so true is
	 * returned.
	 */
	private boolean canWriteSystemSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Applies the mode to this playlist, reshuffling on SHUFFLE, and then to the service's
	 * playlist. The service's copy is shuffled only when its order differs from this playlist's,
	 * so a shared object shuffled above is not shuffled a second time. The mode is stored under
	 * PLAYLIST_MODE, and a non-empty message is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameTracks = (playlist != null) && servicePlaylist.hasSameOrder(playlist);
				if (!sameTracks) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences preferences = getSharedPreferences("com.obratix.sirinebulanramadhan.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the mode on the service and on this playlist, updates the icon, and stores it under
	 * REPEAT_MODE, where getRepeatMode reads it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getSharedPreferences("com.obratix.sirinebulanramadhan.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Last step of setting a sound. It needs mounted external storage, a valid position and an
	 * item that is not a live stream, and it refuses ringtones without cellular service. On
	 * success, SetRingtoneService gets the item, the playlist folder and the RingtoneManager type;
	 * each failure shows its own toast.
	 */
	private void setSoundFromItem(int position, int soundType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						String ringtoneSetterMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType));
						Toast.makeText(Audio315768.this, ringtoneSetterMessage, Toast.LENGTH_LONG).show();
					} else {
						// Allow setting alarm and notification sounds from WiFi-only tablets,
						// but block ringtone setting on devices without cellular phone service.
						boolean hasCellularService = hasCellularService();
						if (!hasCellularService && (soundType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(Audio315768.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(Audio315768.this, SetRingtoneService.class);
							intent.putExtra("com.obratix.sirinebulanramadhan.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.obratix.sirinebulanramadhan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.obratix.sirinebulanramadhan.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Audio315768.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio315768.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneSetterMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
			Toast.makeText(Audio315768.this, ringtoneSetterMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Remembers the request, then asks the user to allow writing system settings. OK opens the
	 * system screen for this package with request code 50, which onActivityResult handles; cancel
	 * or dismissal drops the request.
	 */
	private void setSoundWithSettingsPermission(int soundType, int position) {
		pendingSoundType = soundType;
		pendingItemPosition = position;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.obratix.sirinebulanramadhan"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingSoundType = -1;
						pendingItemPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingSoundType = -1;
				pendingItemPosition = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				clickListener, cancelListener);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio315768.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Takes a track and its metadata, which may be empty. The lookup state is cleared at once,
	 * while the dialog change is posted to the main-thread handler: the progress dialog is
	 * removed, the info fields are filled, the scroll is reset and the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem track, final TrackMetadata result) {
		pendingTrackItem = null;
		trackInfoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					populateTrackInfo(track, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(track.url);
				}
			});
		}
	}

	/**
	 * Shows the progress view on the refresh item when the menu exists; otherwise it records the
	 * request so onCreateOptionsMenu can start it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Leaves the time label visible; nothing happens if the label was never looked up.
	 */
	private void stopBlinking() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Hands the activity's playlist to the service. When the service holds a matching playlist,
	 * the current track position and player state are carried over first.
	 */
	private void syncPlaylist(Playlist activityPlaylist) {
		// When the service holds a playlist that isSame rejects but matches accepts, the service's
		// current track is found in activityPlaylist. Its index is used while it still points at
		// the loaded item; otherwise the search goes by item, then by URL. A service playlist that
		// does not match returns early with no handover. Otherwise the playback state is copied
		// and the service gets activityPlaylist at start position 0.
		if (audioService != null && activityPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isSame(playlist)) {
					if (!servicePlaylist.matches(activityPlaylist)) {
						return;
					}

		        	int position = servicePlaylist.getCurrentIndex();

		        	// Determine which item in the playlist is currently loaded in the service.
	        		if ((position == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
	        			AudioItem currentItem = audioService.getCurrentItem();
	        			if (currentItem != null) {
	        				position = activityPlaylist.indexOf(currentItem);
	        				if (position == -1) {
	        					// Fall back to a matching URI.
	        					position = activityPlaylist.indexOf(currentItem.url);
	        				}
	        			} else {
	        				position = -1;
	        			}
	        		}
	        		if (activityPlaylist.isValidIndex(position)) {
						activityPlaylist.setCurrentIndex(position);
	        		}
				}
				// The service's playback state is copied even when no position was found.
				activityPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(activityPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * The text is stored in statusText even when there is no view, so it is saved, restored and
	 * put back in onCreate.
	 */
	private void setTrackTitle(String message) {
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Pause shows and play hides only when isPlaying and this playlist is active; any other case
	 * shows play, so playback from another screen never shows a pause button here.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying) {
		// Only show the pause button if this is the current playlist
		boolean doPlayPause = isPlaying && isCurrentPlaylistActive();
		View view = null;
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		view = playButton;
		if (view != null) {
			if (doPlayPause) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		view = pauseButton;
		if (view != null) {
			if (doPlayPause) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * OFF uses the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
	 * active tint, and ALL_TRACKS the plain icon in the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(colorPrimary);
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle icon in the inactive tint; SHUFFLE keeps the current icon and
	 * only switches to the active tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	// Refresh the seek bar and time labels from the service
	private void updateSeekBar() {
		// Looks the seek bar up every time, since onStop drops it. When this playlist is active
		// and has a track, the range, position and total time come from the service (-1 shows as
		// 0:00), and the once-a-second updater starts if playing. An inactive screen only disables
		// the bar. A user drag seeks only while this playlist is active, but the label always
		// follows the finger.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean isActive = (audioService != null) && isCurrentPlaylistActive();
			if (isActive) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed from the service only when the cached view is null,
					// which playTrackAt and onStop arrange.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isCurrentPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

}
