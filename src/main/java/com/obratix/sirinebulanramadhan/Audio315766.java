/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService. The playlist comes from one of two places. It is
 * either built at once from resource arrays, or loaded and expanded by a playlist manager service;
 * in that case the manager's broadcasts return the list through a static slot to a receiver that
 * applies it to the list view and the player. onStart binds the player and registers three
 * receivers, and onStop undoes both. Track info runs from a progress dialog through a background
 * lookup to a detail dialog.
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
import android.content.res.AssetManager;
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

import com.obratix.sirinebulanramadhan.AudioService.PlaybackState;
import com.obratix.sirinebulanramadhan.Playlist.RepeatMode;
import com.obratix.sirinebulanramadhan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio315766 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ItemContextMenuListener {
	/** Name of the shared preferences that hold the shuffle and repeat modes */
	private static final String AUDIO_PREFS_NAME = "com.obratix.sirinebulanramadhan.AudioActivity";

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). It is passed as the maximum age
	 * of the saved playlist when it is loaded on a fresh create and on restart.
	 */
	private static final long DAY_MILLISECS = 86400000L;

	/**
	 * Group ids for context menu items. onContextItemSelected switches on the group id while the
	 * item id carries the track index, so every group value here must stay distinct from the
	 * others.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume the
	 * sound request that was waiting for that permission.
	 */
	private static final int REQUEST_ENABLE_WRITE_SETTINGS = 50; 
	
	/**
	 * Storage permission request codes, also kept in pendingRequestCode. Each one maps to a
	 * RingtoneManager type in onRequestPermissionsResult and in ensureStoragePermissionThenSet.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
	private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;

	/**
	 * Context menu groups for playback actions on a single row. Pause and stop act only when the
	 * row is the current track of the playlist the service is playing.
	 */
	private static final int MENU_GROUP_CONTEXT_PLAY = 14;
	private static final int MENU_GROUP_CONTEXT_PAUSE = 16;
	private static final int MENU_GROUP_CONTEXT_STOP = 17;
	private static final int MENU_GROUP_CONTEXT_RESET = 18;
	
	/**
	 * Context menu groups for the download cache: queue a download with or without autoplay, play,
	 * cancel, or delete the cached copy of a track.
	 */
	private static final int MENU_GROUP_CONTEXT_CACHE_ITEM = 11;
	private static final int MENU_GROUP_CONTEXT_CACHE_ITEM_NO_AUTOPLAY = 12;
	private static final int MENU_GROUP_CONTEXT_CACHE_ITEM_PLAY = 15;
	private static final int MENU_GROUP_CONTEXT_CACHE_ITEM_CANCEL = 13;
	private static final int MENU_GROUP_CONTEXT_CACHE_ITEM_DELETE = 19;
	
	/**
	 * Group for the Track Info entry, which opens the progress dialog (id 3); that dialog's
	 * preparation starts the metadata lookup.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;

	private static boolean initialized = true;
	
	/**
	 * Background color taken from the toolbar swatch and applied to the music controls bar.
	 */
	private int toolbarColor;
	
	/**
	 * Resource id of the app name. The app name is used as the fallback share text when neither
	 * the player nor the playlist gives any.
	 */
	int appNameResId = -1;

	/** Request code of the pending ringtone, notification or alarm request */
	private int pendingRequestCode = -1;
	
	/**
	 * Index of the track waiting for a permission or settings result, or -1 when nothing is
	 * pending. It is always cleared together with pendingRequestCode once a request finishes or is
	 * declined.
	 */
	private int pendingTrackIndex = -1;
	
	/**
	 * Shared by all instances; isParentReachable asks it whether a parent screen can be navigated
	 * to.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/** Name of the event used for this activity type */
	private static String getActivityEventName() {
		// Builds the name from the lower-cased type, giving "audio_event".
		return ( "Audio".toLowerCase() ) + "_event";
	}

	/** The track whose info is being loaded */
	AudioItem pendingTrackInfoItem;
	
	/** The task currently loading track info */
	TrackInfoLoader trackInfoTask;

	/* The URL that last failed, so we don't keep requesting track info for it */
	volatile String lastBadHtml;

	/** Title text to display in Track Info dialog */
	String trackInfoTitle;
	
	/** Album text to display in Track Info dialog */
	String trackInfoAlbum;
	
	/** Artist text to display in Track Info dialog */
	String trackInfoArtist;
	
	/**
	 * Year text to display in the Track Info dialog. It is filled from file metadata and cleared
	 * for streams.
	 */
	String trackInfoYear;
	
	/** Shoutcast status text to display in Track Info dialog */
	String trackInfoShoutcast;
	
	/** Description text to display in Track Info dialog */
	String trackInfoDescription;

	/** Whether we are showing the Track Info dialog */
	boolean showingTrackInfo;
	
	/** The Y position of the scrollview in the track info dialog */
	int trackInfoScrollY;
	
	/** The View for the Track Info dialog */
	private View trackInfoView;

	/**
	 * Whether the options menu keeps its refresh item. It is set for expandable playlists and
	 * restored from saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
	 * then starts it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * The refresh menu item, or null if the menu is not built yet or the item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the playlist manager builds the list from resource arrays rather than onCreate
	 * building it directly. It controls saving on stop and reloading on restart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean configChanging;
	/**
	 * List of tracks, assigned in onCreate. Receivers, clicks and playTrackAt read it directly, so
	 * it must be set before any of them run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * When true, the next list refresh or service connection starts playing track 0. onCreate
	 * resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Registered in onStart and set back to null in onStop, so the next start registers a fresh
	 * receiver.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from bindService until onStop unbinds. It stops onStart from binding a second time
	 * while a connection is still in progress.
	 */
	private boolean serviceBinding = false;
	/**
	 * True while cacheConnection is connected.
	 */
	private boolean cacheBound;
	/**
	 * Registered in onStart for the ringtone service results and released in onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Registered in onStart for playlist manager results and released in onStop.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The playlist this screen shows. It may be replaced by the service's own matching instance on
	 * connection, or by a list the playlist manager loaded or expanded.
	 */
	private Playlist playlist;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy; it is null until the first
	 * connection.
	 */
	private AudioService audioService;
	/**
	 * Set only when cacheConnection connects. When it is null, the cache menu items start
	 * AudioCacheService with an intent instead.
	 */
	private AudioCacheService cacheService;
	/**
	 * Last text passed to setTrackTitle. It is saved with the instance state and compared against
	 * the no-track string to decide whether a stop blanks the title.
	 */
	private String statusText;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheHandle cacheLoader;
	
	/**
	 * Control views looked up lazily. seekBar and trackTitleView are cleared in onStop, so they
	 * are found again after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	
	/* Which source preference to use when playing this playlist. */
	private PlayerType streamType = PlayerType.STREAM;
	
	/**  Keep this handy so we don't create new ones unless we need them (which could be frequently if we show messages rapidly) */
	private Toast toast = null;

	/**
	 * Tint for active controls and texts, replaced in applyToolbarTheme with a color from the
	 * theme or the toolbar swatch.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Tint for the shuffle and repeat indicators when they are off. applyToolbarTheme derives it
	 * from accentColor.
	 */
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects.
	 */
	private boolean serviceBound = false;

	/* Specifies which menu items (contextual and otherwise) should appear */
	private boolean ringtoneEnabled = true;
	/**
	 * Each flag adds its entry to the track context menu and also gates the matching action in
	 * onContextItemSelected.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Controls the share action in the options menu, separately from the per-track share entry.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Visibility the blinker applies to the current time text on its next tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so runnables posted to it update dialogs and views on the thread
	 * that owns them.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int rotation = -1;

	/** A periodic task that runs to make the current time text appear to blink */
	private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
		// Each tick shows the time text when blinkVisible is set and hides it otherwise, then
		// flips the flag. Two ticks therefore make one on-off cycle.
		public final void run() {
			if ( currentTimeView != null ) {
				if ( blinkVisible ) {
					currentTimeView.setVisibility( View.VISIBLE );
				} else {
					currentTimeView.setVisibility( View.INVISIBLE );
				}
				blinkVisible = ! blinkVisible;
			}
		}
	});

	/**
	 * Copies the player position into the seek bar and the time text. It reposts itself every
	 * second while the player is playing, so it ends by itself once playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if ( audioService != null ) {
				
				if ( seekBar != null ) {
					int seekPosition = audioService.getPosition();
					// -1 means the player reports no position. The text then falls back to 0:00.
					if ( seekPosition != -1 ) {
						seekBar.setProgress( seekPosition );
						setCurrentTimeText ( TimeFormatter.format( seekPosition ) );
					} else {
						seekBar.setProgress( seekPosition );
						setCurrentTimeText ( "0:00" );
					}

					// If the player is playing, run again in one second
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( this, 1000 );
					}
					
				}
			}
		}
	};

	/**
	 * Receives broadcast messages from the SetRingtoneService, which gets called when
	 * the user sets a specific track as the ringtone, notification, or alarm sound
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both ringtone service results arrive here. The broadcasts have to be received for
			// the filter to be registered, but they change nothing on screen.
			String action = intent.getAction();
			
			// Neither result needs any handling here
			if ( "com.obratix.sirinebulanramadhan.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
				
			} else if ( "com.obratix.sirinebulanramadhan.SetRingtoneService.ERROR".equals( action ) ) {
				
			}
		}
	}

	/**
	 * Handles received broadcasts from the playlist manager, which can fire for various
	 * reasons (playlist loaded, playlist expanded, playlist saved, error, etc.).
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ( "com.obratix.sirinebulanramadhan.Audio315766.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				// The playlist was loaded. If the service has no playlist or the same playlist,
				// hand the loaded playlist to the AudioService.
				boolean useNewPlaylist = true;
				
				// useNewPlaylist stays true only when the service is bound and holds either no
				// playlist or one matching the current list. A service already playing a different
				// list keeps it. The check reads the field, because the local variable declared
				// below does not exist yet.
				if ( audioService == null
					 || audioService.getPlaylist() != null && ! audioService.getPlaylist().matches( playlist ) ) {
					useNewPlaylist = false;
				}
		        
		        // The modes come from the preferences, so the user's saved choice overrides
		        // whatever the loaded file holds.
		        RepeatMode repeat = getRepeatMode();
		        ShuffleMode shuffle = getShuffleMode();
		        // The manager hands back the list through its static slot rather than the intent.
		        // A null list leaves the screen unchanged.
		        Playlist playlist = Audio315766_PlaylistManager.getCurrentPlaylist();
		        
		        if ( playlist != null ) {
			        Audio315766.this.playlist = playlist;
			        Audio315766.this.playlist.repeatMode = repeat;
			        Audio315766.this.playlist.shuffleMode = shuffle;
			        
			        // applyPlaylist may already give the list to the service, keeping the
			        // service's current index when the lists match.
			        applyPlaylist( Audio315766.this.playlist );
			        
			        refreshList();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );
			        
			        // Writes the loaded list back through the manager with the preference modes
			        // applied.
			        savePlaylist();
			        
					// useNewPlaylist is only true when audioService was non-null at the check
					// above, so this call needs no further guard. startPosition goes back to 0
					// whenever the service is handed a list, as everywhere else in this class.
					if ( useNewPlaylist ) {
						audioService.setPlaylist( Audio315766.this.playlist );
						audioService.startPosition = 0;
					}
					
					// Re-reads position and duration, since the service may now be playing this
					// list.
					updateSeekBarState();
					
					// Restarts the blink for a list that was paused before the reload.
					if ( audioService != null
						 && isPlayingThisPlaylist()
						 && audioService.getPlaybackState() == PlaybackState.Paused
						 ) {
						startBlinking();
					}
		        }
		        
			} else if ( "com.obratix.sirinebulanramadhan.Audio315766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				// The playlist wasn't loaded, so expand it instead and save it
				expandPlaylist();
		        
			} else if ( "com.obratix.sirinebulanramadhan.Audio315766.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				// The playlist was expanded. If the service has no playlist or the same playlist,
				// hand the expanded playlist to the AudioService.
				boolean useNewPlaylist = true;
				
				// Same check as for a loaded playlist. Unlike that branch, this one does not save,
				// because the expand request already asks the manager to save afterwards.
				if ( audioService == null
					 || audioService.getPlaylist() != null && ! audioService.getPlaylist().matches( playlist ) ) {
					useNewPlaylist = false;
				}
		        
		        RepeatMode repeat = getRepeatMode();
		        ShuffleMode shuffle = getShuffleMode();
		        Playlist playlist = Audio315766_PlaylistManager.getCurrentPlaylist();
		        
		        if ( playlist != null ) {
			        Audio315766.this.playlist = playlist;
			        Audio315766.this.playlist.repeatMode = repeat;
			        Audio315766.this.playlist.shuffleMode = shuffle;
			        
			        applyPlaylist( Audio315766.this.playlist );
			        
			        refreshList();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					if ( useNewPlaylist ) {
						audioService.setPlaylist( Audio315766.this.playlist );
						audioService.startPosition = 0;
					}
		        }
		        
		        // Stops the spinner that expandPlaylist started, even when no playlist came back.
		        hideRefreshAction();
		        
			} else if ( "com.obratix.sirinebulanramadhan.Audio315766.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
				// The playlist file was saved; nothing to update.
				
			} else if ( "com.obratix.sirinebulanramadhan.Audio315766.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				// There was an error loading or expanding the playlist.
				String statusValue = intent.getStringExtra( "com.obratix.sirinebulanramadhan.PlaylistManager.extra.STATUS" );
				
				// A missing status leaves the spinner alone; only an expansion error stops it
				// here. PlaylistStatus.valueOf throws for any name that is not one of its
				// constants.
				if ( statusValue != null ) {
					PlaylistStatus status = PlaylistStatus.valueOf( statusValue );
					
					switch ( status ) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
							
						default:
							break;
					}
				}
			}		
		}
	}

	/** Receives broadcasts from the audio cache service */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles AudioService broadcast events, e.g. when the player enters the "playing" state,
	 * "stopped" state, "now playing" text changes, etc.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Only respond to actions if this playlist is playing
			if ( isPlayingThisPlaylist() ) {
				if ( "com.obratix.sirinebulanramadhan.broadcast.STATE_CHANGED".equals( action ) ) {
					// PlaybackState.valueOf throws if the state extra is missing or is not a
					// PlaybackState name, so every state broadcast must carry one.
					String stateName = intent.getStringExtra( "com.obratix.sirinebulanramadhan.extra.STATE" );
					int playerTypeValue = intent.getIntExtra( "com.obratix.sirinebulanramadhan.extra.PLAYER_TYPE", 0 );
					PlaybackState state = PlaybackState.valueOf( stateName );
					
					switch ( state ) {
						
						// A track is starting: show its title and the pause button, stop blinking,
						// and reset the position to 0:00.
						case Preparing:
							if ( audioService != null ) {
								setTrackTitle( audioService.getTrackTitle() );
							}
							updatePlayPauseButtons( true );
							stopBlinking();
							if ( seekBar != null ) {
								seekBar.setProgress( 0 );
							}
							setCurrentTimeText( "0:00" );
							break;
							
						// Blanks the title unless it already shows the no-track text, so a stopped
						// player does not keep showing the last track name.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons( false );
							stopBlinking();
							if ( statusText != null
								 && ! statusText.equals( getString( R.string.no_track ) )
								 ) {
								setTrackTitle( "" );
							}
							break;
							
						// Re-reads the duration and, through updateSeekBarState, restarts the
						// one-second progress updates.
						case Playing:
							updateSeekBarState();
							updatePlayPauseButtons( true );
							stopBlinking();
							break;
							
						// A pause shows the play button and starts the blinking time text.
						case Paused:
							updatePlayPauseButtons( false );
							startBlinking();
							break;
							
						default:
							break;
					}
					
					// Update the list UI if the state changed
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}

				} else if ( "com.obratix.sirinebulanramadhan.broadcast.POSITION_CHANGED".equals( action ) ) {
					// The seek position changed, so update the seek bar here
					if ( seekBar != null ) {
						// The position is in the same units as the seek bar maximum, which
						// updateSeekBarState sets from getDuration.
						int position = intent.getIntExtra( "com.obratix.sirinebulanramadhan.extra.SEEK_POSITION", 0 );
						seekBar.setProgress( position );
						setCurrentTimeText( TimeFormatter.format( position ) );
					}
					
				} else if ( "com.obratix.sirinebulanramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
					// The "now playing" text changed, so update the title here
					String trackTitle = intent.getStringExtra( "com.obratix.sirinebulanramadhan.extra.NOW_PLAYING_TEXT" );
					
					// An empty title becomes the no-track text. Otherwise a stopped player blanks
					// it under the same rule as the Stopped state; for example, a title that
					// arrives after a stop shows as empty.
					if ( trackTitle == null
						 || trackTitle.length() == 0
						 ) {
						trackTitle = getString( R.string.no_track );
						
					} else if ( audioService != null
							    && audioService.getPlaybackState() == PlaybackState.Stopped
							    ) {
						if ( statusText != null
							 && ! statusText.equals( getString( R.string.no_track ) )
							 ) {
							trackTitle = "";
						}
					}
					
					setTrackTitle( trackTitle );

				} else if ( "com.obratix.sirinebulanramadhan.broadcast.TRACK_CHANGED".equals( action ) ) {
					// The current track was changed; nothing to update.
					
				} else if ( "com.obratix.sirinebulanramadhan.broadcast.ERROR".equals( action ) ) {
					String errorMessage = intent.getStringExtra( "com.obratix.sirinebulanramadhan.extra.ERROR_MESSAGE" );
					
					// The error text replaces the title and is kept in statusText like any other
					// title.
					if ( errorMessage != null ) {
						setTrackTitle( errorMessage );
					}
				}
			}
		}
	}

	/** Brings the cache states of the playlist's tracks in line with the files and the player */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Activity whose playlist and services the task reads. There is no constructor, so this
		 * must be assigned before execute.
		 */
		Audio315766 host;

		@Override
		protected Object doInBackground( Object... params ) {
			// Walks every track and returns whether any cache entry changed, so onPostExecute
			// knows whether to redraw the list.
			boolean cacheUpdated = false;
			
			if ( host.playlist != null && host.cacheService != null ) {
				// A DOWNLOADED flag survives only when CachePrefs.isEnabled() is true and the file
				// exists. For example, with it false every downloaded flag is cleared, even for
				// files that are present.
				boolean deleteOldFiles = CachePrefs.isEnabled();
				boolean resumeDownload = CachePrefs.isAutoDownloadEnabled();
				
				if ( host.audioService != null ) {
					boolean playlistIsPlaying = host.playlist.matches( host.audioService.getPlaylist() );
					
					// When this playlist is not the one playing, each row is compared against
					// AudioItem.empty() rather than against the service's current item.
					AudioItem nowPlaying = playlistIsPlaying ? host.audioService.getCurrentItem() : AudioItem.empty();
					
					int trackCount = host.playlist.size();
					
					for ( int i = 0; i < trackCount; i++ ) {
						if ( isCancelled() ) {
							break;
							
						} else {
							AudioItem trackInfo = host.playlist.getItem( i );
											
							if ( trackInfo != null ) {
								String url = trackInfo.url;
								boolean playingNow = trackInfo.isSameAs( nowPlaying );
								
								// If it says DOWNLOADED but the file is missing, clear that. If it says PLAYING
								// or STREAMING but this track isn't playing right now, replace it with STOPPED.
								if ( host.cacheService.contains( url ) ) {
									CacheItem cacheItem = host.cacheService.getItem( url );
																	
									if ( cacheItem.downloaded
										 && ! ( deleteOldFiles && host.isCachedFileAvailable( url ) ) ) {
										host.cacheService.setDownloaded( url, false );
										
										cacheUpdated = true;
									}

									CacheItem.CacheState cacheState = cacheItem.state;
									
									// Queued entries restart only when auto-download is on, and
									// never for live streams or items that are not cacheable.
									if ( resumeDownload
										 && cacheState == CacheItem.CacheState.QUEUED
										 ) {
										if ( trackInfo.isCacheable() && ! trackInfo.type.isLiveStream() ) {
											host.cacheService.startDownload( trackInfo.url, false, false );
										}
										
									} else if ( ( cacheState == CacheItem.CacheState.PLAYING
											      || cacheState == CacheItem.CacheState.STREAMING )
												&& ( ! playlistIsPlaying
													 || ! playingNow )
												) {
										host.cacheService.setStatus( url, CacheItem.CacheState.STOPPED );
										cacheUpdated = true;
									}
								}
								
								// Tell the service to track the currently-playing item, if this is it
								if ( playlistIsPlaying ) {
									if ( playingNow ) {
										// The state written follows the player: STREAMING or
										// PLAYING while playing, PAUSED when paused. A stopped
										// player leaves the entry as it was set above.
										if ( host.audioService.isPlaying() ) {
											if ( host.audioService.isStreaming() ) {
												host.cacheService.setStatus( url, CacheItem.CacheState.STREAMING );
												cacheUpdated = true;
												
											} else {
												host.cacheService.setStatus( url, CacheItem.CacheState.PLAYING );
												cacheUpdated = true;
											}
											
										} else if ( host.audioService.isPaused() ) {
											host.cacheService.setStatus( url, CacheItem.CacheState.PAUSED );
											cacheUpdated = true;
										}
									}
								}
							}
						}
					}
					
				} else {
					// Without a player only the downloaded flags are checked; the playing states
					// are left as they are.
					int trackCount = host.playlist.size();
					
					for ( int i = 0; i < trackCount; i++ ) {
						if ( isCancelled() ) {
							break;
							
						} else {
							AudioItem trackInfo = host.playlist.getItem( i );
							
							if ( trackInfo != null ) {
								String url = trackInfo.url;
								
								if ( host.cacheService.contains( url )
									 && host.cacheService.getItem( url ).downloaded
									 && ! ( deleteOldFiles && host.isCachedFileAvailable( url ) ) ) {
									host.cacheService.setDownloaded( url, false );
									cacheUpdated = true;
								}
							}
						}
					}
				}
				
			} else {
				cacheUpdated = false;
			}
			
			// Boxed so the flag can pass through the untyped AsyncTask result.
			return new Boolean( cacheUpdated );
		}		

		@Override
		protected void onPostExecute( Object result ) {
			// A cancelled task skips the redraw; otherwise the list is redrawn only when an entry
			// changed.
			Boolean cacheUpdated = (Boolean) result;
			
			if ( isCancelled() ) {
				// no-op; just return
				
			} else if ( cacheUpdated
						&& host.recyclerView != null
						) {
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}		
		
		@Override
		protected void onCancelled() {}
	}

	/** Returns true if the cached file for the given URL exists */
	private boolean isCachedFileAvailable( String url ) {
		// Returns false for a missing service or an empty URL before any file lookup. Otherwise it
		// checks the path the cache service maps the URL to.
		return cacheService != null
				&& url != null
				&& url.length() > 0
				&& new File( cacheService.getFilePath( url ) ).exists();
	}

	/**
	 * Sets the shuffle mode on the local playlist and on the service's playlist,
	 * updates the indicator, stores the mode in the preferences and shows the
	 * announcement text, if any.
	 */
	private void setPlaylistMode( ShuffleMode shuffleMode, String announcementText ) {
		// The local list is reshuffled on every switch to SHUFFLE, not only the first. Choosing
		// shuffle on from the menu while already shuffled therefore reorders the list again.
		if ( playlist != null ) {
			playlist.shuffleMode = shuffleMode;
			
			if ( shuffleMode == ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist;
		if ( audioService != null ) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		
		// If the service holds the same object as the local playlist, that object was just
		// shuffled above, and hasSameOrder stops a second shuffle. With no local playlist, the
		// service's list is always shuffled.
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = shuffleMode;
			
			// Don't shuffle the same list twice
			if ( shuffleMode == ShuffleMode.SHUFFLE
				 && ( playlist != null ? ! servicePlaylist.hasSameOrder( playlist ) : true ) ) {
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator( shuffleMode );
		
		// Cache the shuffle mode setting for the next time the app is visible
		SharedPreferences prefs = getSharedPreferences( AUDIO_PREFS_NAME, MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				// Stored by enum name so that getShuffleMode can read it back with valueOf.
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}
		
		if ( announcementText != null && announcementText.length() > 0 ) {
			showToast( announcementText );
		}
	}

	/**
	 * Sets the repeat mode on the service and the local playlist, updates the indicator, saves the
	 * mode under REPEAT_MODE and shows any announcement. The service gets the mode through its
	 * setter rather than through a playlist field.
	 */
	private void setRepeatMode( RepeatMode repeatMode, String announcementText ) {
		if ( audioService != null ) {
			audioService.setRepeatMode( repeatMode );
		}
		
		if ( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator( repeatMode );
		
		// Cache the repeat mode setting for the next time the app is visible
		SharedPreferences prefs = getSharedPreferences( AUDIO_PREFS_NAME, MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}
		
		if ( announcementText != null && announcementText.length() > 0 ) {
			showToast( announcementText );
		}
	}

	/**
	 * When the playlist has been loaded, this hands it to the AudioService, keeping the
	 * current track position if the service is playing a matching playlist.
	 */
	private void applyPlaylist( Playlist playlist ) {
		// Does nothing until the service is bound. After that, the list goes to the service in
		// every case except when the service plays a different, non-matching list.
		if ( audioService != null && playlist != null ) {
			Playlist mpPlaylist = audioService.getPlaylist();
			
			if ( mpPlaylist != null ) {
				Playlist.prepare();
				
				// Compared with the field rather than the parameter. When the service already
				// holds that very object, no index needs copying, only the player state.
				if ( ! mpPlaylist.isSame( this.playlist ) ) {
					// A service playing some other list keeps it, and nothing is handed over.
					if ( ! mpPlaylist.matches( playlist ) ) {
						return;
					}
					
					// Try to get the current index, but first check to make sure it is still the same item.
					// The current index may be -1 if the Audio Service is stopped.
					int currentIndex = mpPlaylist.getCurrentIndex();
					// The index is trusted only if the service's item at it is still the track
					// being played. Otherwise the track is searched for in the new list, first as
					// an item and then by URL. For example, service index 4 with its track now at
					// position 2 in the loaded list gives 2.
					if ( currentIndex == -1
						 || ! AudioItem.isSameTrack( mpPlaylist.getItem( currentIndex ), audioService.getCurrentItem() )
						 ) {
						// Find the matching item by the currently-playing track or its URL instead.
						AudioItem currentTrack = audioService.getCurrentItem();
						if ( currentTrack != null ) {
							currentIndex = playlist.indexOf( currentTrack );
							if ( currentIndex == -1 ) {
								currentIndex = playlist.indexOf( currentTrack.url );
							}
						} else {
							currentIndex = -1;
						}
					}
					
					// An index still at -1, or out of range, leaves the new list's own current
					// index.
					if ( playlist.isValidIndex( currentIndex ) ) {
						playlist.setCurrentIndex( currentIndex );
					}
				}
				
				// Copies the player state so that savePlaybackState can store it.
				playlist.playerState = audioService.getPlaybackState();
			}
			
			// Pass the target playlist to the audio service
			audioService.setPlaylist( playlist );
			audioService.startPosition = 0;
		}
	}

	/**
	 * Tints the buttons and time texts with the accent color and the two indicators with a derived
	 * inactive color. -1 means the accent comes from the toolbar theme attribute; if that
	 * attribute is missing, the previous accentColor stays.
	 */
	private void applyToolbarTheme( int color ) {
		if ( color == -1 ) {
			// No color was given, so get the accent color from the toolbar theme
			int toolbarThemeRes = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );  
			
			if ( toolbarThemeRes != 0 ) {
				accentColor = ThemeUtils.getThemeColor( ThemeUtils.obtainTheme( this, toolbarThemeRes ) );
			}
		} else {
			accentColor = color;
		}
		
		// Starts equal to the accent, so a missing toolbar theme leaves both colors the same.
		inactiveColor = accentColor;

		int toolbarThemeRes = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );  
		
		if ( toolbarThemeRes != 0 ) {
			inactiveColor = ThemeUtils.getInactiveColor( ThemeUtils.obtainTheme( this, toolbarThemeRes ), accentColor );
		}
		
		ImageView playButton = (ImageView)findViewById( R.id.play );
		if ( playButton != null ) {
			playButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}
		
		ImageView pauseButton = (ImageView)findViewById( R.id.pause );
		if ( pauseButton != null ) {
			pauseButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}
		
		TextView titleText = (TextView) findViewById( R.id.track_title );
		if ( titleText != null ) {
			titleText.setTextColor( accentColor );
		}
		
		TextView currentTimeText = (TextView) findViewById( R.id.time_current );
		if ( currentTimeText != null ) {
			currentTimeText.setTextColor( accentColor );
		}
		
		ImageView prevButton = (ImageView)findViewById( R.id.prev );
		if ( prevButton != null ) {
			prevButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}
		
		ImageView nextButton = (ImageView)findViewById( R.id.next );
		if ( nextButton != null ) {
			nextButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}
		
		ImageView shuffleIndicator = (ImageView)findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator != null ) {
			shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView repeatIndicator = (ImageView)findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null ) {
			repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		}

		TextView totalTimeText = (TextView) findViewById( R.id.time_total );
		if ( totalTimeText != null ) {
			totalTimeText.setTextColor( accentColor );
		}
	}
		
	/**
	 * True for a URL other than the one whose metadata lookup last failed. A null URL is never
	 * counted as different, so no lookup starts for it.
	 */
	private boolean isDifferentFromLastHtml( String url ) {
		return url != null && ! url.equals( lastBadHtml );
	}
	
	/**
	 * Builds the share text for a track and wraps it in the listening_to string. The text is the
	 * title with artist, album and year in parentheses, followed by the URL when the item says it
	 * is sharable. When there is no title, the text is just the URL.
	 */
	private String buildNowPlayingText( AudioItem item ) {
		String trackTitle = "";
		
		if ( item != null ) {
			trackTitle =  item.title;
			
			if ( trackTitle != null
				&& trackTitle.length() > 0
			) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					// The "now playing" text will look like this:
					//
					// Title (Artist, Album, Year)
					//
					// Title (Artist, Album)
					//
					// Title (Artist, Year)
					//
					// Title (Artist)
					//
					// Title (Album, Year)
					//
					// Title (Album)
					//
					// Title (Year)
					
					trackTitle += " (";
					
					// The first present field needs no comma. For example, title "Intro", artist
					// "X" and album "Y" with no year give "Intro (X, Y)", and the album and year
					// alone give "Intro (Y, year)".
					if ( hasArtist ) {
						trackTitle += artist;
						
						if ( hasAlbum ) {
							trackTitle += ", " + album;
						}
						
						if ( hasYear ) {
							trackTitle += ", " + year;
						}
						
					} else if ( hasAlbum ) {
						trackTitle += album;
						
						if ( hasYear ) {
							trackTitle += ", " + year;
						}
						
					} else if ( hasYear ) {
						trackTitle += year;
					}
					
					trackTitle += ")";
				}
				
				// The URL is appended, after a space, only for items whose URL is sharable, and
				// only in the branch that has a title.
				if ( item.hasSharableUrl() ) {
					if ( trackTitle.length() > 0 ) {
						trackTitle += " ";
					}
					
					trackTitle += item.url;
				}
				
			} else {
				// Without a title the URL alone is used, or an empty string when there is no URL
				// either.
				String trackUrl = item.url;
				
				if ( trackUrl != null && trackUrl.length() > 0 ) {
					trackTitle = item.url;
				} else {
					trackTitle = "";
				}
			}
		}
		
		// The result always goes through the listening_to format string. A caller testing it for
		// length zero therefore sees the formatted text, not the bare title.
		return getString( R.string.listening_to, trackTitle );
	}

	/**
	 * Remembers which sound to set and for which track, then asks the user to open the system
	 * write-settings screen, where onActivityResult picks the pending pair up again. Declining,
	 * cancelling or any other button clears both values to -1.
	 */
	private void requestWriteSettingsPermission( int requestCode, int trackIndex ) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch ( which ) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.obratix.sirinebulanramadhan" ) );
						startActivityForResult( intent, REQUEST_ENABLE_WRITE_SETTINGS );
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}			
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel( DialogInterface dialog ) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	private void setCurrentTimeText( String text ) {
		// The view is looked up on first use, and the call does nothing if the layout has no such
		// view.
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText( text );
		}
	}
	
	private void setTotalTimeText( String text ) {
		if ( totalTimeView == null ) {
			totalTimeView = (TextView) findViewById( R.id.time_total );
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText( text );
		}
	}

	/** Starts blinking the current time text */
	private void startBlinking() {
		if ( blinker != null ) {
			blinker.start();
		}
	}

	/** Stops blinking and leaves the current time text visible */
	private void stopBlinking() {
		// Does nothing if the time view was never looked up. Once it has been found, the text is
		// left visible, so stopping never leaves it hidden mid-blink.
		if ( blinker != null && currentTimeView != null ) {
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/** Sets the seek bar to 0 and the current time to 0:00 */
	private void resetSeekBar() {
		if ( seekBar == null ) {
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}
		if ( seekBar != null ) {
			seekBar.setProgress( 0 );
		}
		setCurrentTimeText( "0:00" );
	}
	
	private void updatePlayPauseButtons( boolean isPlaying ) {
		// The pause button shows only when isPlaying is true and this screen's list is the one in
		// the service; every other case shows play. For example, another list playing in the
		// background still shows play here.
		boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
		
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		
		if ( playButton != null ) {
			if ( isPlayingThisPlaylist ) {
				playButton.setVisibility( View.GONE );
				
			} else {
				playButton.setVisibility( View.VISIBLE );
			}
		}

		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		
		if ( pauseButton != null ) {
			if ( isPlayingThisPlaylist ) {
				pauseButton.setVisibility( View.VISIBLE );
				
			} else {
				pauseButton.setVisibility( View.GONE );
				
			}
		}
	}
	
	/**
	 * Receives the result of the stream metadata lookup that onPrepareDialog starts for live
	 * streams, and passes it to showTrackInfo.
	 */
	public class TrackInfoPlaylistCallback implements MetadataLookupTask.PlaylistCallback {
		private Audio315766 parent;
		private AudioItem item;
		
		public TrackInfoPlaylistCallback( Audio315766 parent, AudioItem item ) {
			this.parent = parent;
			this.item = item;
		}
		
		public void onMetadataLoaded( TrackMetadata metadata ) {
			parent.showTrackInfo( item, metadata );
		}
		
		public void onLookupFailed( String url, int errorType ) {
			// Remember the failing URL and show what we have without stream metadata
			parent.lastBadHtml = item.url;
			parent.showTrackInfo( item, TrackMetadata.empty() );
		}
	}
	
	/**
	 * Receives file or asset metadata for tracks that are not streams. Both results clear the
	 * pending task and then, on the handler's thread, close the progress dialog (id 3).
	 */
	public class TrackInfoFileCallback implements InfoCallback {
		private Audio315766 parent;
		private AudioItem item;
		
		public TrackInfoFileCallback( Audio315766 parent, AudioItem item ) {
			this.parent = parent;
			this.item = item;
		}
		
		public void onTrackInfo( final TrackInfo metadata ) {
			parent.trackInfoTask = null;
			parent.pendingTrackInfoItem = null;
			
			if ( parent.handler != null ) {
				parent.handler.post( new Runnable() {
					public void run() {
						parent.removeDialog( 3 );
						
						String separator = System.getProperty( "line.separator" );
						
						if ( metadata != null ) {
							// A non-empty tag title is shown below the playlist title, separated
							// by a blank line: the item title, two line separators, then the tag
							// title.
							if ( metadata.title.length() > 0 ) {
								parent.trackInfoTitle = item.title 
										+ separator
										+ separator
										+ metadata.title;
							} else {
								parent.trackInfoTitle = item.title;
							}
							
							parent.trackInfoArtist = metadata.artist;
							parent.trackInfoAlbum = metadata.album;
							parent.trackInfoYear = metadata.year;
							
						} else {
							parent.trackInfoTitle = item.title;
							parent.trackInfoArtist = "";
							parent.trackInfoAlbum = "";
							parent.trackInfoYear = "";
						}
						
						// Files have no stream status, so that section stays hidden.
						parent.trackInfoShoutcast = "";
						parent.trackInfoDescription = item.description;
						
						// A fresh dialog starts scrolled to the top; a saved offset is used only
						// when restoring.
						parent.trackInfoScrollY = 0;
						parent.showingTrackInfo = true;
						
						parent.showDialog( 2 );
					}
				});
			}
		}
		
		public void error( final String errorMessage, boolean keepTrying ) {
			// Clears the pending lookup, then closes the progress dialog and shows the message as
			// a toast.
			parent.trackInfoTask = null;
			parent.pendingTrackInfoItem = null;
			
			if ( parent.handler != null ) {
				parent.handler.post( new Runnable() {
					public void run() {
						parent.removeDialog( 3 );
						parent.showToast( errorMessage );
					}
				});
			}
		}
	}
	
	/**
	 * Posted when an asset cannot be opened. It closes the progress dialog and names the URL in
	 * the toast.
	 */
	class TrackInfoFailureRunnable implements Runnable {
		private Audio315766 parent;
		private AudioItem item;

		public TrackInfoFailureRunnable( Audio315766 parent, AudioItem item ) {
			this.parent = parent;
			this.item = item;
		}
		
		public void run() { 
			parent.removeDialog( 3 );
			parent.showToast( parent.getString( R.string.error_could_not_access_file ) + " " + item.url );
		}
	}
	
	/**
	 * Posted when the progress dialog is prepared with no track pending; it closes the dialog with
	 * a toast instead of showing empty info.
	 */
	class NoTrackInfoRunnable implements Runnable {
		private Audio315766 parent;
		
		public NoTrackInfoRunnable( Audio315766 parent ) {
			this.parent = parent;
		}
		
		public void run() { 
			parent.removeDialog( 3 );
			parent.showToast( parent.getString( R.string.no_track_selected ) );
		}
	}
	
	/**
	 * Fills the dialog fields from stream metadata and shows dialog 2 through the handler. It
	 * first clears the pending lookup, so cancelling the progress dialog no longer finds a task to
	 * stop.
	 */
	void showTrackInfo( final AudioItem item, final TrackMetadata metadata ) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if ( handler != null ) {
			handler.post( new Runnable() {
				public void run() {
					removeDialog( 3 );
					
					String separator = System.getProperty( "line.separator" );
					
					// Compared by reference: only null, or the exact object that
					// TrackMetadata.empty() returns, counts as no metadata.
					if ( metadata == null 
						|| metadata == TrackMetadata.empty()
					) {
						trackInfoTitle = item.title;
						
						trackInfoShoutcast = "";
						
					} else {
						if ( metadata.getSongTitle().length() > 0 ) {
							trackInfoTitle = item.title 
									+ separator
									+ separator
									+ metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						String onlineLabel;
						// online is read as a flag, so any non-zero value shows as online.
						if ( metadata.online != 0 ) {
							onlineLabel = getString( R.string.metadata_status_online );
						} else {
							onlineLabel = getString( R.string.metadata_status_offline );
						}
						
						// The stream status shows one line each for the online state, current and
						// unique listeners, peak listeners, maximum listeners, and bitrate.
						trackInfoShoutcast = onlineLabel
									+ separator
									+ getString( R.string.metadata_current_listeners, metadata.currentListeners , metadata.uniqueListeners )
									+ separator
									+ getString( R.string.metadata_peak_listeners, metadata.peakListeners )
									+ separator
									+ getString( R.string.metadata_max_listeners, metadata.maxListeners )
									+ separator
									+ getString( R.string.metadata_bitrate, metadata.bitrate );
					}
					
					// Streams carry no tags, so artist, album and year are cleared and their
					// sections hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
					
					isDifferentFromLastHtml( item.url );
				}
			});
		}
	}

	/** Returns true if the currently-loaded playlist is playing, false otherwise */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.matches( audioService.getPlaylist() )
			;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio315766_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent screens' class names come from a string array resource.
		return getResources().getStringArray( R.array.activity_000_classes );
	}

    @Override
    protected boolean isParentReachable() {
    	return parentChecker.isReachable( this, "material" );
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
    
    /**
     * The group id picks the action and the item id is the track index set in
     * onCreateItemContextMenu. An id of -1 or an unknown group goes to the superclass. Every known
     * group reports the item handled, even when its action was skipped.
     */
    @Override
    public boolean onContextItemSelected( final MenuItem item ) {
    	boolean handled = true;
    	
    	int audioIndex = item.getItemId();
    	
    	if ( audioIndex != -1 ) {
	    	switch ( item.getGroupId() ) {
	    	
	    		// Only records the track and opens the progress dialog; onPrepareDialog for id 3
	    		// starts the lookup.
	    		case MENU_GROUP_TRACK_INFO:
	    			if ( playlist != null ) {
	    				AudioItem pendingItem = playlist.getItem( audioIndex );
	    				if ( pendingItem != null ) {
	    					boolean isStream = pendingItem.type.isLiveStream();
	    					
	    					pendingTrackInfoItem = pendingItem;
	    					showDialog( 3 );
	    				}
	    			}
	    			break;

	    		// Downloads with autoplay. Without a bound cache service, the same request goes to
	    		// AudioCacheService as an intent with URL and autoplay extras.
	    		case MENU_GROUP_CONTEXT_CACHE_ITEM:
	    			if ( playlist != null ) {
	    				AudioItem trackInfo = playlist.getItem( audioIndex );
	    				if ( trackInfo != null
	    					 && trackInfo.isCacheable()
	    					 && ! trackInfo.type.isLiveStream()
	    					 ) {
	    					if ( cacheService != null ) {
	    						cacheService.startDownload( trackInfo.url, false, true );
	    						
	    					} else {
	    						Intent intent = new Intent( "com.obratix.sirinebulanramadhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.obratix.sirinebulanramadhan.extra.FROM_URI", trackInfo.url );
								intent.putExtra( "com.obratix.sirinebulanramadhan.extra.AUTOPLAY", true );
	    						startService( intent );
	    					}
	    					
	    					getActivityEventName();
	    					getActivityTitleForAnalytics();
	    				}
	    			}
	    			break;
	
	    		// Same as the entry above, except the finished download does not start playback.
	    		case MENU_GROUP_CONTEXT_CACHE_ITEM_NO_AUTOPLAY:
	    			if ( playlist != null ) {
	    				AudioItem trackInfo = playlist.getItem( audioIndex );
	    				if ( trackInfo != null
	    					 && trackInfo.isCacheable()
	    					 && ! trackInfo.type.isLiveStream()
	    					 ) {
	    					if ( cacheService != null ) {
	    						cacheService.startDownload( trackInfo.url, false, false );
	    						
	    					} else {
	    						Intent intent = new Intent( "com.obratix.sirinebulanramadhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.obratix.sirinebulanramadhan.extra.FROM_URI", trackInfo.url );
								intent.putExtra( "com.obratix.sirinebulanramadhan.extra.AUTOPLAY", false );
	    						startService( intent );
	    					}
	    				}
	    			}
	    			break;
	    			
	    		// Cancelling needs the bound cache service; without it this choice does nothing.
	    		case MENU_GROUP_CONTEXT_CACHE_ITEM_CANCEL:
	    			if ( playlist != null && cacheService != null ) {
	    				AudioItem trackInfo = playlist.getItem( audioIndex );
	    				if ( trackInfo != null ) {
	    					cacheService.cancel( trackInfo.url );
	    				}
	    			}
	    			break;
	    			
	    		case MENU_GROUP_CONTEXT_PLAY:
	    			playTrackAt( audioIndex );

					getActivityEventName();
					getActivityTitleForAnalytics();
	    			break;
	    			
	    		// Pause acts only on the row that is current in the list the service is playing.
	    		// It sends the service's pause action as a started-service intent.
	    		case MENU_GROUP_CONTEXT_PAUSE:
	    			if ( audioService != null ) {
	    				if ( playlist != null ) {
	    					if ( playlist.matches( audioService.getPlaylist() ) ) {
	    						if ( playlist.isCurrentIndex( audioIndex ) ) {
		    						audioService.startPosition = 0;
		    						audioService.setAutoPlay( false );
		    						
		    						Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
		    						startService( intent );
	    						}
	    					}
	    				}
	    			}
	    			break;
	    			
	    		case MENU_GROUP_CONTEXT_STOP:
	    			if ( audioService != null ) {
	    				if ( playlist != null ) {
	    					if ( playlist.matches( audioService.getPlaylist() ) ) {
	    						if ( playlist.isCurrentIndex( audioIndex ) ) {
		    						audioService.startPosition = 0;
		    						audioService.setAutoPlay( false );
		    						
		    						Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
		    						startService( intent );
	    						}
	    					}   			
	    				}
	    			}
	    			break;
	    			
	    		// Rewinds the player to 0 when the row is the current track of the playing list.
	    		// The row's cached size is set to 0 whenever a cache service is bound, and the
	    		// list is redrawn only if one of these happened.
	    		case MENU_GROUP_CONTEXT_RESET:
	    			if ( audioService != null ) {
	    				if ( playlist != null ) {
	    					boolean updateUI = false;
	    					
	    					if ( playlist.matches( audioService.getPlaylist() )
	    						 && playlist.isCurrentIndex( audioIndex ) ) {
	    						audioService.startPosition = 0;
	    						audioService.setAutoPlay( false );
	    						audioService.seekTo( 0 );
	    						
	    						if ( cacheService != null ) {
	    							cacheService.setSize( playlist.getUrl( audioIndex ), 0 );
	    						}
	    						updateUI = true;
	    						
	    					} else if ( cacheService != null ) {
	    						cacheService.setSize( playlist.getUrl( audioIndex ), 0 );
	    						updateUI = true;
	    					}
	    						
	    					if ( updateUI ) {
	    						RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    						if ( adapter != null ) {
	    							adapter.notifyDataSetChanged();
	    						}
	    					}
		    			}
	    			}
	    			break;

	    		case MENU_GROUP_CONTEXT_CACHE_ITEM_PLAY:
	    			playTrackAt( audioIndex );

					getActivityEventName();
					getActivityTitleForAnalytics();
					break;
					
	    		case MENU_GROUP_CONTEXT_CACHE_ITEM_DELETE:
	    			if ( playlist != null ) {
		    			AudioItem trackInfo = playlist.getItem( audioIndex );
		
		    			if ( trackInfo != null ) {
		    				if ( cacheService != null ) {
		    					cacheService.delete( trackInfo.url );
		    					
		    				} else {
		    					Intent intent = new Intent( "com.obratix.sirinebulanramadhan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.obratix.sirinebulanramadhan.extra.FROM_URI", trackInfo.url );
		    					startService( intent );
		    				}
		    			}
	    			}
	    			
	    			break;

	    		// Each sound choice first needs permission to write system settings. With it, the
	    		// storage permission is checked next; without it, the user is sent to the settings
	    		// screen and the request resumes in onActivityResult.
	    		case MENU_GROUP_RINGTONE:
	    			if ( ringtoneEnabled ) {
	    				if ( canWriteSettings() ) {
	    					ensureStoragePermissionThenSet( REQUEST_RINGTONE_PERMISSION, audioIndex );
	    					
	    				} else {
	    					requestWriteSettingsPermission( REQUEST_RINGTONE_PERMISSION, audioIndex );
	    				}
	    			}
		    		break;
		    		
	    		case MENU_GROUP_NOTIFICATION_SOUND:
	    			if ( notificationEnabled ) {
	    				if ( canWriteSettings() ) {
	    					ensureStoragePermissionThenSet( REQUEST_NOTIFICATION_SOUND_PERMISSION, audioIndex );
	    					
	    				} else {
	    					requestWriteSettingsPermission( REQUEST_NOTIFICATION_SOUND_PERMISSION, audioIndex );
	    				}
	    			}
		    		break;
		    		
	    		case MENU_GROUP_ALARM_SOUND:
	    			if ( alarmEnabled ) {
	    				if ( canWriteSettings() ) {
	    					ensureStoragePermissionThenSet( REQUEST_ALARM_SOUND_PERMISSION, audioIndex );
	    					
	    				} else {
	    					requestWriteSettingsPermission( REQUEST_ALARM_SOUND_PERMISSION, audioIndex );
	    				}
	    			}
		    		break;

	    		// Shares the row's now-playing text. An empty text falls back to listening_to with
	    		// the app name, and a missing track or playlist shows an error toast instead.
	    		case MENU_GROUP_SHARE: {
	    			if ( shareEnabled ) {
	    				Intent intent;
	    				
	    				if ( playlist != null ) {
	    					AudioItem trackInfo = playlist.getItem( audioIndex );
	    					
	    					if ( trackInfo != null ) {
	    						String shareText = buildNowPlayingText( trackInfo );
	    						
	    						if ( shareText.length() == 0 ) {
	    							shareText = getString( R.string.listening_to, ResourceHelper.getAppName( this, appNameResId ) );
	    						}
	    						
	    						intent = new Intent( Intent.ACTION_SEND );
	    						intent.setType( "text/plain" );
	    						intent.putExtra( Intent.EXTRA_TEXT, shareText );
	    						
	    					} else {
	    						Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
	    						intent = null;
	    					}
	    					
	    				} else {
	    					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
	    					intent = null;
	    				}
	    				
	    				if ( intent != null ) {
	    					startActivity( intent );
	    				}
	    			}
	    			break;
	    		}
		    		
		    	default:
		    		handled = super.onContextItemSelected( item );
		    		break;
	    	}
	    	
    	} else {
    		handled = super.onContextItemSelected( item );
    	}
    	
    	return handled;
    }

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setToolbarTitle( R.string.Audio315766_activity_title );
		
		ViewStub musicControlsStub = (ViewStub) findViewById( R.id.music_controls );
		if ( musicControlsStub != null ) {
			musicControlsStub.setLayoutResource( R.layout.music_controls );
			// With NO_ID the inflated view keeps the id from its own layout.
			musicControlsStub.setInflatedId( View.NO_ID );
			
			if ( musicControlsStub.inflate() == null ) {
				musicControlsStub.setVisibility( View.GONE );
			}
		}
		
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null ) {
			playButton.setOnClickListener( this );
		}
		
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener( this );
		}
		
		ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
		if ( prevButton != null ) {
			prevButton.setOnClickListener( this );
		}
		
		ImageButton nextButton = (ImageButton) findViewById( R.id.next );
		if ( nextButton != null ) {
			nextButton.setOnClickListener( this );
		}
		
		ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null ) {
			shuffleButton.setOnClickListener( this );
		}
		
		ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( repeatButton != null ) {
			repeatButton.setOnClickListener( this );
		}
		
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );
		
		// -1 marks the app name resource as not yet resolved.
		if ( appNameResId == -1 ) {
			appNameResId = ResourceHelper.getAppNameResId( this );
		}
		
		boolean restoringTrackInfo;
		
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			// A lookup in progress counts as restoring too. Either a pending item or an open
			// dialog makes the load below pass a maximum age of 0 instead of one day.
			restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			
			// Shows the last title at once, before the service reconnects and sends fresh state.
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null ) {
				setTrackTitle( statusText );
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
			
		} else {
			restoringTrackInfo = false;
		}
		
		refreshPending = false;
		
		// When the manager is idle, the list is either handed to it (expandable) or built here
		// from the resource arrays with the saved modes. While the manager is busy, its pending
		// broadcast delivers the list instead.
		if ( ! Audio315766_PlaylistManager.isLoadingOrExpanding( this ) ) {
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio315766_track_types, R.array.Audio315766_track_files );
			
			if ( playlistExpandable ) {
				needRefreshAction = true;
				// A plain start loads with a one-day maximum age.
				loadPlaylistWithMaxAge( ! showingTrackInfo && ! restoringTrackInfo ? DAY_MILLISECS : 0L );
				
			} else {
				// Lists that are not expandable are built directly from the files, titles,
				// descriptions and types arrays, and shown at once without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.key = "Audio315766/playlist_796297_245788_315766";
				Playlist.PlaylistExpander loaded = expander.withResources( this,
						R.array.Audio315766_track_files,
						R.array.Audio315766_track_titles,
						R.array.Audio315766_track_descriptions,
						R.array.Audio315766_track_types );
				loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
			
		} else {
			// Only a cold start recomputes the flags; after a restore the saved values stay.
			if ( savedInstanceState == null ) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Audio315766_track_types, R.array.Audio315766_track_files );
			}
			
			// Restarts the spinner while an expansion is still running, for example after a
			// rotation during an expand.
			if ( Audio315766_PlaylistManager.isExpanding( this ) ) {
				showRefreshAction();
			}
		}
		
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
		AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
		
		Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null ) {
			rotation = display.getRotation();
		}
		
		applyToolbarTheme( -1 );
	}

	/**
	 * Id 2 is the track info view and id 3 the progress dialog shown while metadata loads. The
	 * view of dialog 2 is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
	 * reach its fields.
	 */
	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog;
		
		switch ( id ) {
			case 2:
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				dialog = new android.support.v7.app.AlertDialog.Builder( this )
					.setCancelable( true )
					.setView( trackInfoView )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialogInterface, int which ) {
							// Both OK and cancel clear showingTrackInfo, so a later save does not
							// mark the dialog as open.
							showingTrackInfo = false;
						}
					} )
					.setOnCancelListener( new DialogInterface.OnCancelListener() {
						public void onCancel( DialogInterface dialogInterface ) {
							showingTrackInfo = false;
						}
					} )
					.create();
				break;
				
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog( this );
				dialog = progressDialog;
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					// Cancelling stops the lookup and forgets the item. removeDialog drops the
					// stored instance, so the next showDialog(3) builds a new one.
					public void onCancel( DialogInterface dialogInterface ) {
						if ( trackInfoTask != null ) {
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog( 3 );
						}
					}
				} );
				break;
			}
				
			default:
				dialog = super.onCreateDialog( id );
				break;
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );
	
		// Share is pinned to the toolbar with its share icon when enabled, and removed from the
		// menu otherwise.
		if ( shareMenuEnabled ) {
			MenuItem mainMenuShareItem = menu.findItem( R.id.share );
			
			if ( mainMenuShareItem != null ) {
				mainMenuShareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
			}
			
			if ( mainMenuShareItem != null ) {
				mainMenuShareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				mainMenuShareItem.setIcon( R.drawable.ic_share_black_24dp );
			}
			
		} else {
			menu.removeItem( R.id.share );
		}
		
		// The refresh item is kept only for expandable lists. Its spinner starts here when it was
		// requested before the menu existed.
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			
			if ( startProgressWhenReady ) {
				showRefreshAction();
			}
						
		} else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancels any metadata lookup, forgets the pending item and stops the blinker as the
		// activity is destroyed.
		if ( trackInfoTask != null ) {
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		
		pendingTrackInfoItem = null;
		blinker.stop();
		audioService = null;
	}
	
	/** Hands the current playlist to the playlist manager to be saved */
	private void savePlaylist() {
		Intent intent = new Intent( "com.obratix.sirinebulanramadhan.Audio315766.PlaylistManager.action.SAVE", null, this, Audio315766_PlaylistManager.class );
		intent.putExtra( "com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME", "Audio315766_playlist.json" );
		// The list travels through the manager's static slot, which must be filled before the SAVE
		// intent is started.
		Audio315766_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
	}

	/** Called when a recyclerView item is selected */
	@Override
	public final void onItemClick( int index ) {
		// Negative indexes are ignored.
		if ( index >= 0 ) {
			playTrackAt( index );
    		
			getActivityEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/** Called when a list item is long-clicked */
	@Override
    public final void onCreateItemContextMenu( ContextMenu menu, int index ) {
    	
    	// Builds the long-press menu with the row index as every item's id, which
    	// onContextItemSelected decodes. An invalid index gives an empty menu.
    	if ( playlist != null
    		 && playlist.isValidIndex( index )
    	) {
    		AudioItem item = playlist.getItem( index );

    		if ( item != null ) {
    			menu.setHeaderTitle( item.title );
    			menu.add( MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info );
    		} else {
    			menu.setHeaderTitle( R.string.audio_context_menu_title );
    		}

    		// The ringtone entry appears only on devices with a phone type; a missing telephony
    		// service counts as having one.
    		if ( ringtoneEnabled
    			 && isPhoneAvailable()
    			 ) {
   				menu.add( MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone );
    		}

    		if ( notificationEnabled ) {
   				menu.add( MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound );
    		}
    		
    		if ( alarmEnabled ) {
   				menu.add( MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound );
    		}

			if ( shareEnabled ) {
				menu.add( MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share );
    		}
    	}
    }
	
	/** Toggles the refresh action to the "refresh" state */
	private void showRefreshAction() {
	    // With no menu item yet, only the flag is set, and onCreateOptionsMenu shows the spinner
	    // later.
	    if ( refreshMenuItem != null ) {
			refreshMenuItem.setActionView( R.layout.actionbar_indeterminate_progress );
			startProgressWhenReady = false;
	    } else {
		    startProgressWhenReady = true;
	    }
	}

	/** Cancels and resets the refresh action */
	private void hideRefreshAction() {
	    // Clears the spinner and the pending request, so a rebuilt menu does not start it again.
	    if ( refreshMenuItem != null ) {
			refreshMenuItem.setActionView( null );
	    }
	    
	    startProgressWhenReady = false;
	}
	
	/** Asks the playlist manager to load the saved playlist */
	private void loadPlaylistWithMaxAge( long maxAgeMilliSecs ) {
		// The file name and maximum age travel as extras. The manager runs as a started service,
		// so this returns at once and the result comes back as a broadcast.
		Intent intent = new Intent( "com.obratix.sirinebulanramadhan.Audio315766.PlaylistManager.action.LOAD", null, this, Audio315766_PlaylistManager.class );
		intent.putExtra( "com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME", "Audio315766_playlist.json" );
		intent.putExtra( "com.obratix.sirinebulanramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs );
        startService( intent );
	}

	/** Starts playing the track at the specified position */
	private void playTrackAt( int playlistIndex ) {
		
		// Marks the index current. Then, if the adapter has a row there and the service is bound,
		// it hands this list to the service and sends a play intent for that index. While the
		// service is unbound nothing plays, but the index is still set.
		if ( playlist != null ) {
			playlist.setCurrentIndex( playlistIndex );
		}
		
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		
		if ( adapter != null ) {
			item = adapter.getItem( playlistIndex );
		}
		
		if ( item != null ) {
			if ( audioService != null ) {
				audioService.setPlaylist( playlist );
				audioService.startPosition = 0;
				audioService.setAutoPlay( false );
	    		
	    		Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
	    		intent.putExtra( "com.obratix.sirinebulanramadhan.extra.TRACK_INDEX", playlistIndex );
	    		
	    		startService( intent );
	    		
	    		// Cleared so that the next updateSeekBarState writes the title from the service
	    		// again.
	    		trackTitleView = null;
	    		
	    		// Rebind to it to get the latest data
	    		if ( ! serviceBound ) {
	    			serviceBinding = true;
	    			bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );

				} else {
					updateSeekBarState();
				}
			}
		}
	}	
	
	/** Returns the name of the specified RingtoneManager ringtone type */
	private String getSoundTypeName( int soundType ) {
		// Maps a RingtoneManager type to its display name. Any other value throws, for example
		// RingtoneManager.TYPE_ALL.
		String soundTypeName = null;
		
	    switch ( soundType ) {
	        case RingtoneManager.TYPE_RINGTONE:
	        	soundTypeName = getString( R.string.ringtone );
	            break;
	        case RingtoneManager.TYPE_NOTIFICATION:
	        	soundTypeName = getString( R.string.notification_sound );
	            break;
	        case RingtoneManager.TYPE_ALARM:
	        	soundTypeName = getString( R.string.alarm_sound );
	            break;
	    }
	    
	    if ( soundTypeName == null ) {
    		throw new IllegalArgumentException( "Invalid type: " + soundType );
	    }
		
		return soundTypeName;
	}
	
    /**
     * Asks the SetRingtoneService to set the track as the ringtone, notification, or alarm sound.
	 * @param playlistIndex Index of the track in the playlist
	 * @param ringtoneType One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     */
    private void setTrackAsSound( int playlistIndex, int ringtoneType ) {
    	// External storage must be mounted. After that, the toasts report a missing playlist, a
    	// missing or out-of-range track, or a live stream, in that order of checking.
    	if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
        	
            if ( playlist != null ) {
            	
            	AudioItem item = null;
            	
            	if ( playlist.isValidIndex( playlistIndex ) ) {
	            	item = playlist.getItem( playlistIndex );
            	}
            	
        		if ( item == null ) {
        			Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
        			
            	} else if ( item.type.isLiveStream() ) {
            		Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
            		
        		} else {     
        			// Only the ringtone needs a phone; notification and alarm sounds can be set on
        			// any device.
        			if ( isPhoneAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE ) {
	            		Intent intent = new Intent( this, SetRingtoneService.class );
	            		intent.putExtra( "com.obratix.sirinebulanramadhan.SetRingtoneService.AUDIO_ITEM", item );
	            		intent.putExtra( "com.obratix.sirinebulanramadhan.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
	            		intent.putExtra( "com.obratix.sirinebulanramadhan.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
	
	            		startService( intent );

        			} else {
	            		Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
        			}
        		}
        		
        	} else {
        		Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        	}

    	} else {
    		Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
    	}
    }
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/** Shows a Toast as long as the message is longer than 0 characters. */		
	private void showToast( String message ) {
		// One Toast is reused, so a new message replaces the text of the toast already on screen
		// rather than queueing another.
		if ( message != null && message.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			
			if ( toast != null ) {
				toast.setText( message );
				toast.show();
			}
		}
	}

    /**
     * Shuffle items leave handled false and so also reach the superclass. Repeat items do so only
     * when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
    	boolean handled = false;
    	
        // Handle item selection
        switch ( item.getItemId() ) {
        	case R.id.refresh:
        		// Stores the list position before the refresh replaces the list, so that
        		// refreshList can scroll back to it.
        		savePlaybackState();
        		
        		expandPlaylist();
        		
        		getActivityEventName();
        		getActivityTitleForAnalytics();
				handled = true;
        		break;
        		
        	// Only shows a toast; the list is not scrolled.
        	case R.id.goto_current_track:
        		Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
        		
				handled = true;
        		break;
        		
        	case R.id.shuffle_mode_on:
        		setPlaylistMode( ShuffleMode.SHUFFLE, null );
        		break;
        		
        	case R.id.shuffle_mode_off:
        		setPlaylistMode( ShuffleMode.SEQUENTIAL, null );
        		break;
        		
        	case R.id.repeat_mode_single:
        		if ( playlist != null ) {
        			setRepeatMode( RepeatMode.ONE_TRACK, null );
					handled = true;
        		}
        		break;
        		
        	case R.id.repeat_mode_all:
        		if ( playlist != null ) {
        			setRepeatMode( RepeatMode.ALL_TRACKS, null );
					handled = true;
        		}
        		break;
        		
        	case R.id.repeat_mode_off:
        		if ( playlist != null ) {
        			setRepeatMode( RepeatMode.OFF, null );
					handled = true;
        		}
        		break;
        		
        	case R.id.stop:
	            // Stop the player, if it's running. 
        		if ( audioService != null ) {
		    		startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
        		}
        		
				handled = true;
        		break;
        		
        	// Prefers the service's current title and sharable URL, even when its track belongs to
        	// another list. Otherwise the local current track's text is used, and if neither gives
        	// anything, the app name.
        	case R.id.share: {
        		String shareText = "";

        		if ( audioService != null
        			 && audioService.hasTrack()
        			 ) {
					String title = audioService.getTrackTitle();
					
					// The no-track text is never shared as a title.
					if ( title != null
						 && title.length() > 0
						 && ! title.equals( getString( R.string.no_track ) )
						 ) {
						shareText = getString( R.string.listening_to, title );
					}
					
					AudioItem nowPlaying = audioService.getCurrentItem();
					if ( nowPlaying != null ) {
						if ( nowPlaying.hasSharableUrl() ) {
							if ( shareText.length() > 0 ) {
								shareText += " ";
							}
							
							shareText += nowPlaying.url;
						}
					}
					
				} else if ( playlist != null
						 && playlist.getCurrentIndex() != -1
						 ) {
					AudioItem nowPlaying = playlist.getCurrentItem();
					shareText = buildNowPlayingText( nowPlaying );
					
				}
				
				// An empty text falls back to listening_to with the app name.
				if ( shareText.length() == 0 ) {
					shareText = getString( R.string.listening_to, ResourceHelper.getAppName( this, appNameResId ) );
				}
				
				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, shareText );
				
				startActivity( intent );
        		
				handled = true;
				break;
        	}
				
        	default:
        		break;
        }
        
        return handled || super.onOptionsItemSelected( item );
    }   

    /**
     * Runs each time a dialog is shown. For id 2 it copies the stored texts into the view and
     * hides every section whose text is empty. For id 3 it starts the lookup that suits the
     * pending track.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
    	super.onPrepareDialog( id, dialog );
    	
    	switch ( id ) {
	    	case 2:
				if ( showingTrackInfo
					 && trackInfoView != null 
				) {
				  
					TextView trackInfoTitleView = (TextView) trackInfoView.findViewById( R.id.title_text );
					
					if ( trackInfoTitleView != null ) {
						// An empty title shows the track_has_no_title text instead of a blank
						// line.
						if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
							trackInfoTitleView.setText( trackInfoTitle );
						} else {
							trackInfoTitleView.setText( getString( R.string.track_has_no_title ) );
						}
					}
					
					View trackInfoArtistHeaderView = trackInfoView.findViewById( R.id.artist_heading );
					View trackInfoArtistValueUnderlineView = trackInfoView.findViewById( R.id.artist_line );
					TextView trackInfoArtistTextView = (TextView) trackInfoView.findViewById( R.id.artist_text );
					
					// A section's heading, underline and value are shown or hidden together. The
					// same pattern repeats for album, year, stream status and description.
					if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
						if ( trackInfoArtistHeaderView != null ) {
							trackInfoArtistHeaderView.setVisibility( View.VISIBLE );
						}
						if ( trackInfoArtistValueUnderlineView != null ) {
							trackInfoArtistValueUnderlineView.setVisibility( View.VISIBLE );
						}
						if ( trackInfoArtistTextView != null ) {
							trackInfoArtistTextView.setText( trackInfoArtist );
							trackInfoArtistTextView.setVisibility( View.VISIBLE );
						}
					} else {
						if ( trackInfoArtistHeaderView != null ) {
							trackInfoArtistHeaderView.setVisibility( View.GONE );
						}
						if ( trackInfoArtistValueUnderlineView != null ) {
							trackInfoArtistValueUnderlineView.setVisibility( View.GONE );
						}
						if ( trackInfoArtistTextView != null ) {
							trackInfoArtistTextView.setVisibility( View.GONE );
						}
					}
					
					View trackInfoAlbumHeaderView = trackInfoView.findViewById( R.id.album_heading );
					View trackInfoAlbumValueUnderlineView = trackInfoView.findViewById( R.id.album_line );
					TextView trackInfoAlbumTextView = (TextView) trackInfoView.findViewById( R.id.album_text );
					
					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
						if ( trackInfoAlbumHeaderView != null ) {
							trackInfoAlbumHeaderView.setVisibility( View.VISIBLE );
						}
						if ( trackInfoAlbumValueUnderlineView != null ) {
							trackInfoAlbumValueUnderlineView.setVisibility( View.VISIBLE );
						}
						if ( trackInfoAlbumTextView != null ) {
							trackInfoAlbumTextView.setText( trackInfoAlbum );
							trackInfoAlbumTextView.setVisibility( View.VISIBLE );
						}
					} else {
						if ( trackInfoAlbumHeaderView != null ) {
							trackInfoAlbumHeaderView.setVisibility( View.GONE );
						}
						if ( trackInfoAlbumValueUnderlineView != null ) {
							trackInfoAlbumValueUnderlineView.setVisibility( View.GONE );
						}
						if ( trackInfoAlbumTextView != null ) {
							trackInfoAlbumTextView.setVisibility( View.GONE );
						}
					}
					
					View trackInfoYearHeaderView = trackInfoView.findViewById( R.id.year_heading );
					View trackInfoYearValueUnderlineView = trackInfoView.findViewById( R.id.year_line );
					TextView trackInfoYearTextView = (TextView) trackInfoView.findViewById( R.id.year_text );
					
					if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
						if ( trackInfoYearHeaderView != null ) {
							trackInfoYearHeaderView.setVisibility( View.VISIBLE );
						}
						if ( trackInfoYearValueUnderlineView != null ) {
							trackInfoYearValueUnderlineView.setVisibility( View.VISIBLE );
						}
						if ( trackInfoYearTextView != null ) {
							trackInfoYearTextView.setText( trackInfoYear );
							trackInfoYearTextView.setVisibility( View.VISIBLE );
						}
					} else {
						if ( trackInfoYearHeaderView != null ) {
							trackInfoYearHeaderView.setVisibility( View.GONE );
						}
						if ( trackInfoYearValueUnderlineView != null ) {
							trackInfoYearValueUnderlineView.setVisibility( View.GONE );
						}
						if ( trackInfoYearTextView != null ) {
							trackInfoYearTextView.setVisibility( View.GONE );
						}
					}
					
					View trackInfoShoutcastHeaderView = trackInfoView.findViewById( R.id.shoutcast_heading );
					View trackInfoShoutcastValueUnderlineView = trackInfoView.findViewById( R.id.shoutcast_line );
					TextView trackInfoShoutcastTextView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
					
					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
						if ( trackInfoShoutcastHeaderView != null ) {
							trackInfoShoutcastHeaderView.setVisibility( View.VISIBLE );
						}
						if ( trackInfoShoutcastValueUnderlineView != null ) {
							trackInfoShoutcastValueUnderlineView.setVisibility( View.VISIBLE );
						}
						if ( trackInfoShoutcastTextView != null ) {
							trackInfoShoutcastTextView.setText( trackInfoShoutcast );
							trackInfoShoutcastTextView.setVisibility( View.VISIBLE );
						}
					} else {
						if ( trackInfoShoutcastHeaderView != null ) {
							trackInfoShoutcastHeaderView.setVisibility( View.GONE );
						}
						if ( trackInfoShoutcastValueUnderlineView != null ) {
							trackInfoShoutcastValueUnderlineView.setVisibility( View.GONE );
						}
						if ( trackInfoShoutcastTextView != null ) {
							trackInfoShoutcastTextView.setVisibility( View.GONE );
						}
					}
					
					View trackInfoDescriptionHeaderView = trackInfoView.findViewById( R.id.description_heading );
					View trackInfoDescriptionValueUnderlineView = trackInfoView.findViewById( R.id.description_line );
					TextView trackInfoDescriptionTextView = (TextView) trackInfoView.findViewById( R.id.description_text );
					
					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
						if ( trackInfoDescriptionHeaderView != null ) {
							trackInfoDescriptionHeaderView.setVisibility( View.VISIBLE );
						}
						if ( trackInfoDescriptionValueUnderlineView != null ) {
							trackInfoDescriptionValueUnderlineView.setVisibility( View.VISIBLE );
						}
						if ( trackInfoDescriptionTextView != null ) {
							trackInfoDescriptionTextView.setText( trackInfoDescription );
							trackInfoDescriptionTextView.setVisibility( View.VISIBLE );
							
							// The scroll is restored only when the description is shown. It is
							// posted so that it runs after the view has been laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
							if ( scrollView != null ) {
								scrollView.post( new Runnable() {
							        public void run() { 
							            scrollView.scrollTo( 0, trackInfoScrollY );
							        }
							    } );
							}
						}
					} else {
						if ( trackInfoDescriptionHeaderView != null ) {
							trackInfoDescriptionHeaderView.setVisibility( View.GONE );
						}
						if ( trackInfoDescriptionValueUnderlineView != null ) {
							trackInfoDescriptionValueUnderlineView.setVisibility( View.GONE );
						}
						if ( trackInfoDescriptionTextView != null ) {
							trackInfoDescriptionTextView.setVisibility( View.GONE );
						}
					}
				}
				
				break;
				
			case 3:
	            // Live streams go to the network lookup unless their URL last failed; assets are
	            // read through the AssetManager; anything else is read as a local file. Each
	            // branch sets trackInfoTask, so cancelling the progress dialog can stop it.
	            if ( pendingTrackInfoItem != null ) {
	            	AudioItem item = pendingTrackInfoItem;
	            	
	            	if ( item.type.isLiveStream() ) {
	    				if ( isDifferentFromLastHtml( item.url ) ) {
	        				pendingTrackInfoItem = item;
	        				TrackInfoPlaylistCallback callback = new TrackInfoPlaylistCallback( this, item );
	        				MetadataLookupTask metadataTask = new MetadataLookupTask( callback );
	        				
	        				trackInfoTask = metadataTask;
							metadataTask.execute( new String[] { item.url } );
							
	        			} else {
	        				showTrackInfo( item, TrackMetadata.empty() );
	        			}
	    				
	            	} else {
	            		pendingTrackInfoItem = item;

	            		TrackInfoFileCallback callback = new TrackInfoFileCallback( this, item );

	            		if ( item.isAsset() ) {
	                		AssetMetadataTask assetTask = new AssetMetadataTask( callback );
	                		trackInfoTask = assetTask;
	                		
	                		try {
	                			String trackFile = item.url;
	                			String folder = playlist != null ? playlist.folder : null;
	                			
	                			// Assets sit under the playlist's folder when one is set. For
	                			// example, folder "audio" and url "a.mp3" open "audio/a.mp3".
	                			if ( folder != null && ! "".equals( folder ) ) {
	                				trackFile = folder + "/" + trackFile;
	                			}
	                			
			    				AssetManager assets = getAssets();
			    				assetTask.execute( new AssetFileDescriptor[] { assets.openFd( trackFile ) } );
			    				
							} catch ( IOException e ) {
								// A file that cannot be opened clears the pending state and posts
								// the failure toast, which also closes the progress dialog.
								e.printStackTrace();
								
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								
								if ( handler != null ) {
									handler.post( new TrackInfoFailureRunnable( this, item ) );
								}
							}
							
	                	} else {
	                		LocalMetadataTask localTask = new LocalMetadataTask( callback );
	                		trackInfoTask = localTask;
	                		localTask.execute( new String[] { item.url } );
	                	}
	                }
	                
	            } else {
	            	// With no track pending, the dialog closes with a toast instead of showing
	            	// empty info.
	            	if ( handler != null ) {
						handler.post( new NoTrackInfoRunnable( this ) );
	            	}
	            }
				
				break;
    	}
    }

	/**
	 * Each time the menu opens, checks the shuffle and repeat entries that match the modes stored
	 * in the preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		int currentShuffleResId = 0;
		
		MenuItem item = menu.findItem( R.id.shuffle_mode );
		
		if ( item != null ) {
			SubMenu subMenu = item.getSubMenu();
			if ( subMenu != null ) {
				
				ShuffleMode currentShuffle = getShuffleMode();
				
				if ( currentShuffle == ShuffleMode.SEQUENTIAL ) {
					currentShuffleResId = R.id.shuffle_mode_off;
					
				} else {
					currentShuffleResId = R.id.shuffle_mode_on;
				}
				
				MenuItem shuffleItem = subMenu.findItem( currentShuffleResId );
				if ( shuffleItem != null ) {
					shuffleItem.setChecked( true );
				}
			}
		}
		
		int currentRepeatResId = R.id.repeat_mode_off;
		
		MenuItem repeatItem = menu.findItem( R.id.repeat_mode );

		if ( repeatItem != null ) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			
			if ( repeatMenu != null ) {
				
				RepeatMode currentRepeat = getRepeatMode();
				
				switch ( currentRepeat ) {

					case ALL_TRACKS:
						currentRepeatResId = R.id.repeat_mode_all;
						break;
						
					case OFF:
						currentRepeatResId = R.id.repeat_mode_off;
						break;
						
					case ONE_TRACK:
						currentRepeatResId = R.id.repeat_mode_single;
						break;

					default:
						currentRepeatResId = R.id.repeat_mode_off;
						break;
				}
				
				MenuItem subMenuItem = repeatMenu.findItem( currentRepeatResId );
				if ( subMenuItem != null ) {
					subMenuItem.setChecked( true );
				}
			}
		}
		
		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Finishes the storage request from ensureStoragePermissionThenSet. A grant sets the pending
	 * track as the matching sound. In every case, including a denial and an unknown code, the
	 * pending pair is cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		switch ( requestCode ) {
	        case REQUEST_RINGTONE_PERMISSION: {
	            // If request is cancelled, the result arrays are empty.
	            if ( grantResults.length > 0
	                 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
	            	setTrackAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
	            }
	            
	            break;
	        }
	    
	        case REQUEST_NOTIFICATION_SOUND_PERMISSION: {
	            // If request is cancelled, the result arrays are empty.
	            if ( grantResults.length > 0
	                 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
	            	setTrackAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
	            }
	            
	            break;
	        }
	    
	        case REQUEST_ALARM_SOUND_PERMISSION: {
	            // If request is cancelled, the result arrays are empty.
	            if ( grantResults.length > 0
	                 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
	            	setTrackAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
	            }
	            
	            break;
	        }

	        default:
	        	super.onRequestPermissionsResult( requestCode, permissions, grantResults );
	        	break;
	    }
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable lists are refreshed on return. Status EXPANDED triggers a new expansion and
	 * SAVED a load with a one-day maximum age; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if ( playlistExpandable ) {
			AdManager.resume();
			
			PlaylistStatus status = Audio315766_PlaylistManager.getStatus( this );
			
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				
			} else if ( status == PlaylistStatus.SAVED ) {
				loadPlaylistWithMaxAge( DAY_MILLISECS );
			}
		}
	}

	/** Asks the playlist manager to expand the playlist from the resource arrays and save it */
	private void expandPlaylist() {
		Intent intent = new Intent( "com.obratix.sirinebulanramadhan.Audio315766.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio315766_PlaylistManager.class );
		
		// A template list with the saved modes goes into the manager's static slot before the
		// intent starts, together with the resource ids of the track arrays.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.key = "Audio315766/playlist_796297_245788_315766";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio315766_PlaylistManager.setCurrentPlaylist( expander.build() );

		intent.putExtra( "com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio315766_track_files );
		intent.putExtra( "com.obratix.sirinebulanramadhan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio315766_track_titles );
		intent.putExtra( "com.obratix.sirinebulanramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio315766_track_descriptions );
		intent.putExtra( "com.obratix.sirinebulanramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio315766_track_types );
		intent.putExtra( "com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME", "Audio315766_playlist.json" );
		intent.putExtra( "com.obratix.sirinebulanramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        
        // The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives, or until the
        // activity stops.
        showRefreshAction();
   }

	/**
	 * Updates the recyclerView with the current playlist and restores the list position.
	 */
	private void refreshList() {
		
		if ( recyclerView != null ) {
			// The adapter is created once, with this activity as its click and context menu
			// listener; later calls only swap the playlist.
			if ( recyclerView.getAdapter() == null ) {
				recyclerView.setAdapter( new TrackListAdapter( Audio315766.this, Audio315766.this, Audio315766.this, playlist, R.layout.audio_list_row_audio315766 ) );
	
			} else {
				TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
				
				if ( adapter != null ) {
					adapter.setPlaylist( playlist );
				}
			}
			
			// getPreferences is this activity's own store, the one savePlaybackState writes
			// listIndex to.
			SharedPreferences prefs = getPreferences( MODE_PRIVATE );			

			if ( prefs != null ) {
				int listIndex = prefs.getInt( "listIndex", 0 );
				
				if ( layoutManager != null ) {
					layoutManager.scrollToPosition( listIndex );
				}
			}
			
			// A pending refresh starts track 0 if the player is stopped, or paused on a different
			// list. A list that is playing keeps playing.
			if ( refreshPending
				 && playlist != null
				 && audioService != null
				 ) {
				boolean samePlaylist = playlist.matches( audioService.getPlaylist() );
				
				if ( audioService.isStopped() || ( audioService.isPaused() && ! samePlaylist ) ) {
					playTrackAt( 0 );
				}
				
				refreshPending = false;
			}
		}
	}	
	
	/** 
	 * Gets the repeat mode from the shared preferences, or else from the playlist or the AudioService.
	 * Defaults to RepeatMode.OFF.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getSharedPreferences( AUDIO_PREFS_NAME, MODE_PRIVATE );

		if ( prefs != null ) {
			// valueOf throws on an unknown stored name. Because a default is always given, the
			// fallbacks below run only if the preferences object is null.
			repeatMode = RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", RepeatMode.OFF.name() ) );
		}
		
		if ( repeatMode == null ) {
			if ( playlist != null ) {
				repeatMode = playlist.repeatMode;
				
			} else if ( audioService != null ) {
				repeatMode = audioService.getRepeatMode();
				
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}

	/** 
	 * Gets the shuffle mode from the shared preferences, or else from the playlist or the AudioService.
	 * Defaults to ShuffleMode.SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getSharedPreferences( AUDIO_PREFS_NAME, MODE_PRIVATE );

		if ( prefs != null ) {
			// Same rule as the repeat mode: the stored name must be a ShuffleMode constant, and
			// the fallbacks apply only without preferences.
			String shuffleModeName = prefs.getString( "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name() );
			shuffleMode = ShuffleMode.valueOf( shuffleModeName );
		}
		
		if ( shuffleMode == null ) {
			if ( playlist != null ) {
				shuffleMode = playlist.shuffleMode;
				
			} else if ( audioService != null ) {
				shuffleMode = audioService.getShuffleMode();
				
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * Stores the first fully visible row, the player state and the current index in this
	 * activity's preferences; refreshList reads listIndex back.
	 */
	private void savePlaybackState() {
		if ( layoutManager != null ) {
			// NO_POSITION when no row is fully visible, stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == RecyclerView.NO_POSITION ) {
				listIndex = 0;
			}
		
			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				
				if ( editor != null ) {
					editor.putInt( "listIndex", listIndex );
					
					if ( playlist != null ) {
						// Stored by enum name, so playlist.playerState must not be null here.
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		savePlaybackState();

		configChanging = false;
	}
	
	/**
	 * Marks a recreation for a configuration change; onPause resets the flag to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/** Saves the track info dialog state and the refresh action state */
	@Override
	public void onSaveInstanceState( Bundle outState ) {  
	    super.onSaveInstanceState( outState );
	    
	    // The item is saved only while a lookup is pending, so onCreate counts it as restoring
	    // track info.
	    if ( pendingTrackInfoItem != null ) {
			outState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
	    }
	    
		outState.putString( "LastBad7Html", lastBadHtml );

		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

		// The scroll offset is read from the live view only while the dialog is shown. Otherwise
		// the key is left out and onCreate falls back to 0.
		if ( showingTrackInfo
			 && trackInfoView != null
			 ) {
		    View scrollView = trackInfoView.findViewById( R.id.scrollview );
		    if ( scrollView != null ) {
		    	trackInfoScrollY = scrollView.getScrollY();
		    	
			    outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
		    }
		}
		
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		
		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		
		outState.putString( "StatusText", statusText );
	}      

	/**
	 * Binds the audio service and registers three receivers. Each step is guarded, so it is not
	 * repeated while its earlier binding or registration is still active. onStop releases all of
	 * them.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// Load the preference for which player type should be used for streaming
		streamType = PodcastPreferences.getPlayerType( this );
		
		if ( ! ( serviceBound || serviceBinding ) ) {
			// Start the service and bind to it
        	serviceBinding = true;
    		// The START action carries player type 0, the same value the play button sends.
    		Intent intent = new Intent( "com.obratix.sirinebulanramadhan.audio.action.START", null, this, AudioService.class );
    		intent.putExtra( "com.obratix.sirinebulanramadhan.extra.PLAYER_TYPE", 0 );

    		bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
		}
		
		if ( audioServiceReceiver == null ) {
	        IntentFilter filter = new IntentFilter();
	        filter.addAction( "com.obratix.sirinebulanramadhan.broadcast.STATE_CHANGED" );	// Fired every time the player's state changes
	        filter.addAction( "com.obratix.sirinebulanramadhan.broadcast.NOW_PLAYING_TEXT_CHANGED" );	// Fired every time the "now playing" text changes
	        filter.addAction( "com.obratix.sirinebulanramadhan.broadcast.POSITION_CHANGED" );	// Fired every time the player's seek position changes
	        filter.addAction( "com.obratix.sirinebulanramadhan.broadcast.TRACK_CHANGED" );	// Fired every time the current track changes
	        filter.addAction( "com.obratix.sirinebulanramadhan.broadcast.ERROR" );			// Fired when player error occurs
	        filter.addCategory( Intent.CATEGORY_DEFAULT );
	        audioServiceReceiver = new AudioServiceReceiver();
	        
	        if ( audioServiceReceiver != null ) {
	        	registerReceiver( audioServiceReceiver, filter );
	        }
		}
		
		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter();
            filter.addAction( "com.obratix.sirinebulanramadhan.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.obratix.sirinebulanramadhan.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if ( ringtoneReceiver != null ) {
	        	registerReceiver( ringtoneReceiver, filter );
			}
		}
		
		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter();
            filter.addAction( "com.obratix.sirinebulanramadhan.Audio315766.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.obratix.sirinebulanramadhan.Audio315766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.obratix.sirinebulanramadhan.Audio315766.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.obratix.sirinebulanramadhan.Audio315766.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.obratix.sirinebulanramadhan.Audio315766.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            
            if ( playlistReceiver != null ) {
        		registerReceiver( playlistReceiver, filter );
            }
		}
        
        // Refreshes the seek bar at once in case the service is still connected.
        updateSeekBarState();
	}
	
	/**
	 * Enables the seek bar and shows the position and duration if this playlist is playing;
	 * otherwise disables it.
	 */
	private void updateSeekBarState() {
		// Looked up on every call rather than cached, since onStop clears seekBar.
		seekBar = (SeekBar) findViewById( R.id.seekbar );

		if ( seekBar != null ) {
			if ( audioService != null && isPlayingThisPlaylist() ) {
			
				seekBar.setEnabled( true );
				
				if ( audioService.hasTrack() ) {
					// The maximum is the track duration, so seek bar progress and player positions
					// share the same units.
					seekBar.setMax( audioService.getDuration() );
					
					// Show the title of the current track
					if ( trackTitleView == null ) {
						// The title is rewritten only when the view reference was cleared, as
						// playTrackAt and onStop do. Otherwise a newer status text is kept.
						setTrackTitle( audioService.getTrackTitle() );
					}
					
					int currentPosition = audioService.getPosition();
		
					if ( currentPosition != -1 ) {
						seekBar.setProgress( currentPosition );
						setCurrentTimeText( TimeFormatter.format( currentPosition ) );
						
					} else {
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}
					
					int duration = audioService.getDuration();

					if ( duration != -1 ) {						
						setTotalTimeText( TimeFormatter.format( duration ) );
						
					} else {
						setTotalTimeText( "0:00" );
					}				
					
					// Starts the one-second progress loop, which ends by itself when playback
					// stops.
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed( progressUpdater, 1000 );
					}
					
				} else {
					seekBar.setProgress( 0 );
				}
				
				// A new listener replaces the old one on each call. Only user drags seek, and only
				// while this list is playing, though the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
					public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
						if ( fromUser ) {
							if ( audioService != null ) {
								if ( isPlayingThisPlaylist() ) {
									audioService.seekTo( progress );
								}
								
								setCurrentTimeText( TimeFormatter.format( progress ) );
							}
						}
					}
	
					public void onStartTrackingTouch( SeekBar seekBar ) {}
					public void onStopTrackingTouch( SeekBar seekBar ) {}
				});
				
				updatePlayPauseButtons( audioService.isPlaying() );
				
			} else {
				// When another list is playing or the service is unbound, the bar is disabled and
				// keeps its last values.
				seekBar.setEnabled( false );
			}
		}
	}

	/** Remembers the status text and shows it as the track title */
	private void setTrackTitle( String trackTitle ) {
		// statusText is set even when the view is missing, so the text still reaches the saved
		// state.
		statusText = trackTitle;
		
		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText( trackTitle );
		}
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it. It cancels
	 * the cache task, unbinds the player, unregisters the receivers, and drops view references and
	 * the spinner. audioService itself stays set until onDestroy.
	 */
	@Override
    protected void onStop() {
		super.onStop();
		
		if ( playlistExpandable ) {
			if ( ! Audio315766_PlaylistManager.isSavingOrExpanding( this ) ) {
				savePlaylist();
			}
		}
		
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}
		
		if ( serviceBound ) {
    		unbindService( playbackConnection );
    		serviceBound = false;
			serviceBinding = false;
		}

		if ( audioServiceReceiver != null ) {
			unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		
		if ( ringtoneReceiver != null ) {
			unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		
		if ( playlistReceiver != null ) {
			unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
    }  

	/**
	 * With the storage permission held, sets the sound right away and clears the pending pair.
	 * Without it, asks for the permission, first showing a rationale when the platform suggests
	 * one. onRequestPermissionsResult then finishes, using pendingRequestCode as the request code.
	 */
	private void ensureStoragePermissionThenSet( final int requestCode, final int trackIndex ) {
    	pendingRequestCode = requestCode;
    	pendingTrackIndex = trackIndex;
    	
		if ( ContextCompat.checkSelfPermission( this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
			
		    if ( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
		        // Explain why the permission is needed before requesting it.
		    	showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener() {
	    			public void onClick( DialogInterface dialog, int which ) {
	    				switch ( which ) {
    						case DialogInterface.BUTTON_NEGATIVE:
    			    	    	pendingRequestCode = -1;
    			    	    	pendingTrackIndex = -1;
    							break;
    						case DialogInterface.BUTTON_POSITIVE:
	    						ActivityCompat.requestPermissions( Audio315766.this, new String [] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
    							break;
    						default:
				    	    	pendingRequestCode = -1;
				    	    	pendingTrackIndex = -1;
	    							break;
	    				}			
	    			}
	    		}, new DialogInterface.OnCancelListener()
	    		{
	    			public void onCancel( DialogInterface dialog ) {
		    	    	pendingRequestCode = -1;
		    	    	pendingTrackIndex = -1;
	    			}
                });

		    } else {
		        // No explanation needed, we can request the permission.
	    		ActivityCompat.requestPermissions( Audio315766.this, new String [] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
		    }
		    
		} else {
            switch ( requestCode ) {
	    		case REQUEST_RINGTONE_PERMISSION:
	        		setTrackAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
	        		break;
	        		
	    		case REQUEST_NOTIFICATION_SOUND_PERMISSION:
	        		setTrackAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
	        		break;
	        		
	    		case REQUEST_ALARM_SOUND_PERMISSION:
	        		setTrackAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
	        		break;

	    		default:
	    			break;
            }
            
	    	pendingRequestCode = -1;
	    	pendingTrackIndex = -1;
		}
	}
    
	/** Connection to the AudioService that plays the tracks */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		
		// Takes the service from the binder's reference and then reconciles the playlists. An
		// empty service gets this list. A service holding a matching list replaces the local list,
		// so both share the service's object and its current index.
		public final void onServiceConnected( ComponentName name, IBinder service ) {
			audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
			serviceBound = true;
			updateSeekBarState();
			
			// A service left paused from an earlier visit resumes the blink at once.
			if ( audioService.getPlaybackState() == PlaybackState.Paused ) {
				startBlinking();
			}
			
			if ( playlist != null &&
				 audioService != null
				) {
				
				// If there is already a playlist in the Audio Service, then it is probably more up-to-date
				// than the local list.
				
				Playlist mpPlaylist = audioService.getPlaylist();
				
				if ( mpPlaylist == null ||
					 mpPlaylist.size() == 0
					) {
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;
					audioService.setAutoPlay( false );
					
				} else {
					// See if the service's playlist is the same one; if so, use it
					if ( playlist.matches( mpPlaylist ) ) {
						playlist = mpPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.setPlaylist( mpPlaylist );
						}
					}
				}
				
				// A refresh that was waiting for the service starts track 0 now.
				if ( refreshPending ) {
					playTrackAt( 0 );
					
					refreshPending = false;
				}
			}
			
			updateShuffleIndicator( getShuffleMode() );
			updateRepeatIndicator( getRepeatMode() );
		}
		
		public final void onServiceDisconnected( ComponentName name ) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		// Points the cache service at this screen's cache file on every connection, before any
		// cache action uses it.
		public final void onServiceConnected( ComponentName name, IBinder service ) {
			cacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache( "Audio315766_cache.dat" );
		}
		
		public final void onServiceDisconnected( ComponentName name ) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Shuffle on only recolors the icon with the accent. Off, and any other mode, also reset the
	 * icon and use the inactive color.
	 */
	private void updateShuffleIndicator( ShuffleMode shuffleMode ) {
		ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
		
		if ( shuffleIndicator != null ) {
			switch ( shuffleMode ) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the plain icon and differ only
	 * by color, inactive or accent.
	 */
	private void updateRepeatIndicator( RepeatMode repeatMode ) {
		ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
		
		if ( repeatIndicator != null ) {
			switch ( repeatMode ) {
				case OFF:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					repeatIndicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
					repeatIndicator.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/** Processes the OnClick event for the control panel buttons */
	@Override
	public void onClick( View v ) {
		// Previous and next go to the service only while it plays this list. Otherwise they move
		// the local current index and redraw, so the next play press starts from there.
		if ( v != null ) {
			int buttonId = v.getId();
			
			// Play hands this list to the service and starts its current index, or index 0 when
			// there is no playlist.
			if ( buttonId == R.id.play ) {
				if ( audioService != null ) {
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;
					
					Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					intent.putExtra( "com.obratix.sirinebulanramadhan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
					intent.putExtra( "com.obratix.sirinebulanramadhan.extra.PLAYER_TYPE", 0 );
					startService( intent );
	                
					getActivityEventName();
					getActivityTitleForAnalytics();
				}
			} else if ( buttonId == R.id.pause ) {
				if ( audioService != null ) {
					startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
				}
			} else if ( buttonId == R.id.stop ) {
				if ( audioService != null ) {
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}
			} else if ( buttonId == R.id.prev ) {
				if ( isPlayingThisPlaylist() ) {
					startService( new Intent( audioService.getPrevAction(), null, this, audioService.getClass() ) );
				} else {
					if ( playlist != null ) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}						
					} else {
			        	Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			} else if ( buttonId == R.id.next ) {
				if ( isPlayingThisPlaylist() ) {
					startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
				} else {
					if ( playlist != null ) {
						playlist.advance( Playlist.AddTrigger.MANUAL );
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}						
					} else {
			        	Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			} else if ( buttonId == R.id.indicator_shuffle ) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS, then back to OFF, and each change shows its announcement toast.
				ShuffleMode shuffleMode = getShuffleMode();
				
				if ( shuffleMode == ShuffleMode.SEQUENTIAL ) {
					setPlaylistMode( ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				} else {
					setPlaylistMode( ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
				
			} else if ( buttonId == R.id.indicator_repeat ) {
				RepeatMode repeatMode = getRepeatMode();
				
				switch ( repeatMode ) {
					case OFF:
						setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
					case ONE_TRACK:
						setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
					case ALL_TRACKS:
						setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant. Dismissing
     * the dialog without a button goes to cancelListener.
     */
    private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
		new android.support.v7.app.AlertDialog.Builder( this )
			.setMessage( message )
			.setPositiveButton( android.R.string.ok, listener )
			.setNegativeButton( android.R.string.cancel, listener )
			.setOnCancelListener( cancelListener )
			.create()
			.show()
			;
	}

    /**
     * True unless the telephony service reports no phone type; a missing service counts as
     * available.
     */
    private boolean isPhoneAvailable() {
		TelephonyManager telemanager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		return telemanager == null || telemanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
    }

    /**
     * Below API 23 there is no runtime write-settings check, so this returns true.
     */
    private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite( this )
				: true
				;
	}

	/**
	 * Back from the system settings screen. If the permission is now given, the pending sound
	 * request continues with the storage check; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		if ( requestCode == REQUEST_ENABLE_WRITE_SETTINGS ) {
			if ( canWriteSettings() ) {
				if ( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
		            ensureStoragePermissionThenSet( pendingRequestCode, pendingTrackIndex );
				}
				
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			
		}
		
		super.onActivityResult( requestCode, resultCode, data );
	}
	
	/**
	 * Colors the control bar with the swatch background and retints the controls with the title
	 * color. A -1 background keeps the current one, and a -1 title color makes applyToolbarTheme
	 * fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady( int bgcolor, int titleColor ) {
		if ( bgcolor != -1 ) {
			toolbarColor = bgcolor;
			LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
			
			if ( musicControls != null ) {
				musicControls.setBackgroundColor( toolbarColor );
			}
		}
		
		applyToolbarTheme( titleColor );
	}
	
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}
}
