/*
 * Loads, expands and saves a single shared playlist as a background service that handles one
 * request intent at a time on a worker thread. LOAD reads a saved playlist file and rejects it
 * when it is older than a maximum age. EXPAND builds a new playlist from the current one plus four
 * string-array resources, and can save the result. SAVE writes the current playlist to a file.
 * Every step records a status both in a field and in shared preferences, so other components can
 * poll it through the static helpers, while results and failures are announced by broadcasts. A
 * CANCEL request is acted on in onStartCommand, before it would wait in the queue behind the
 * running request.
 */
package com.obratix.sirinebulanramadhan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class to manage loading, expanding and saving of playlists.
 */
public class Audio315765_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
	 * copy its name into their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so that onStartCommand and onDestroy, which run on the main thread, can mark
	 * an ongoing load or save as cancelled.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Written on the main thread by a CANCEL request and read on the worker thread between steps,
	 * which is why it is volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives this service instance and can be read by other components
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	
	/**
	 * Constructor.
	 */
	public Audio315765_PlaylistManager() {
		super( "Audio315765_PlaylistManager" );
		
	}


	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	/**
	 * Returns the loaded playlist only when loading succeeds and the file is fresh; every other
	 * outcome returns null, and the status set here tells the caller why.
	 */
	private Playlist loadPlaylist( 
			
			final String filename, 
			final long maxPlaylistAgeMillis 	) {
		
		Playlist result = null;
		this.loader = new Playlist.PlaylistFile();
		
		if ( loader != null ) {
			
			long currentTime;
			long playlistAge;
			
			try {
				
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				currentTime = System.currentTimeMillis();
				loader.load( this, filename );

				if ( loader.isCancelled() || loader.hasError() ) {
					//
					// Loading was cancelled or failed
					//
				} else {
				
					// Check age of last playlist loaded
					playlistAge = currentTime - loader.timestamp;
					
					// A maximum age of zero or less turns the age check off. A timestamp in the
					// future gives a negative age and also counts as stale. For example, with the
					// one-day default of 86400000 ms, a file stamped two days ago has an age of
					// 172800000 ms, so it is marked STALE and null is returned.
					if ( maxPlaylistAgeMillis > 0 && 
							( playlistAge < 0 || playlistAge > maxPlaylistAgeMillis ) ) {
						
						// Playlist is older than maximum age
						setStatus( PlaylistStatus.STALE );
						
					} else {
						
						// Playlist is fresh
						result = loader.createPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					}
				}
			} catch ( FileNotFoundException e ) {
				
				// A missing file is reported as NOT_FOUND rather than as a loading error, so
				// callers can tell the two cases apart.
				setStatus( PlaylistStatus.NOT_FOUND );
				
			} catch ( IOException e ) {
				
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}	
		
		return result;
	}
	
	/**
	 * Read the last stored status of the playlist manager.
	 */
	static PlaylistStatus readStatus( final ContextWrapper context ) {
		
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// This preferences name must match the one setStatus writes to, or readers will never see
		// the service's status.
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.example.sirinebulanramadhan.Audio315765.PlaylistManager", MODE_PRIVATE );
		
		if ( 	prefs != null &&
				prefs.contains( "STATUS" ) ) {
			
			result = PlaylistStatus.valueOf( 
					prefs.getString( "STATUS", 
					PlaylistStatus.UNKNOWN.name() ) );
		}
		
		return result;
	}
	
	/**
	 * Set the current playlist.
	 */
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename, or a null playlist, is refused with ERROR_SAVING and an error
	 * broadcast, and nothing is written.
	 */
	private void savePlaylist( 
			final Playlist playlist, 
			final String filename ) {
		
		if ( 	playlist == null ||
				filename == null ||
				"".equals( filename ) ) {
			
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			
		} else {
		
			setStatus( PlaylistStatus.SAVING );

			this.loader = new Playlist.PlaylistFile( playlist );
			
			if ( loader == null ) return;
			
			try {
				
				loader.save( this, filename );	
				
				// SAVED is stored before the broadcast goes out, so a receiver that calls
				// readStatus already sees the final state.
				setStatus( PlaylistStatus.SAVED );
					
				final Intent intent = new Intent();
				intent.setAction( "com.obratix.sirinebulanramadhan.Audio315765.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				intent.putExtra( "com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME",
						filename );
				
				sendBroadcast( intent );
				
			} catch ( IOException e ) {
				
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_SAVING );
				
				broadcastError( filename, null );
			}
		}
	}
	
	/**
	 * Uses commit, which writes synchronously, so the stored status is in place before the next
	 * broadcast is sent.
	 */
	private void setStatus( final PlaylistStatus status ) {
		
		this.status = status;
		
		final SharedPreferences prefs = getSharedPreferences(
				"com.example.sirinebulanramadhan.Audio315765.PlaylistManager", MODE_PRIVATE );
		
		if ( prefs != null ) {
			
			final SharedPreferences.Editor editor = prefs.edit();
			
			if ( editor != null ) {
				
				editor.putString( "STATUS", status.name() );
				editor.commit();				
			}
		}		
	}
	
	/**
	 * The broadcast carries the current status field, so callers must call setStatus before this
	 * method. The filename and playlist id extras are added only when they are not null.
	 */
	private void broadcastError( String filename, String id ) {
		
		final Intent intent = new Intent();
		intent.setAction( "com.obratix.sirinebulanramadhan.Audio315765.PlaylistManager.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.obratix.sirinebulanramadhan.PlaylistManager.extra.STATUS", status.name() );
		
		if ( filename != null ) {
			intent.putExtra( "com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME", filename );
		}
		
		if ( id != null ) {
			intent.putExtra( "com.obratix.sirinebulanramadhan.PlaylistManager.extra.PLAYLIST_ID", id );
		}
		
		sendBroadcast( intent );
		
	}
	
	/**
	 * Convenience method checking whether the playlist is expanding.
	 */
	static boolean isExpanding( final ContextWrapper context ) {
		
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Convenience method checking whether the playlist is loading
	 * or expanding.
	 */
	static boolean isLoading( final ContextWrapper context ) {
		
		final PlaylistStatus status = readStatus( context );
		
		return ( status == PlaylistStatus.LOADING ) ||
				( status == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * Convenience method checking whether the playlist is expanding
	 * or saving.
	 */
	static boolean isSaving( final ContextWrapper context ) {
		
		// EXPANDING also counts as saving here, because an expansion may end in a save.
		final PlaylistStatus status = readStatus( context );
		
		return ( status == PlaylistStatus.SAVING ) ||
				( status == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * Service startup code.
	 */
	@Override
	public void onCreate() {
		
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		
		// A save in progress is left to finish. Otherwise a pending or running load is marked
		// cancelled. A pending or running expansion is cancelled in both cases.
		if ( status != PlaylistStatus.SAVING ) {
		
			if ( loader != null &&
					( loader.isPending() ||
					loader.isRunning() ) ) {
				
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		
		if ( expander != null &&
				( expander.isPending() || 
				expander.isRunning() ) ) {
			
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( final Intent intent ) {
		
		// Only LOAD, EXPAND and SAVE do any work here. A CANCEL intent also reaches this method
		// but has already taken effect in onStartCommand.
		if ( intent == null ) return;

		final String action = intent.getAction();
		
		if ( "com.obratix.sirinebulanramadhan.Audio315765.PlaylistManager.action.LOAD".equals( action ) ) { 
			
			// LOADING is stored before the filename is checked, so pollers see activity right away
			// even if the request then fails.
			setStatus( PlaylistStatus.LOADING );
			
			final String filename = intent.getStringExtra( "com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME" );
			// Default maximum age is one day
			final long maxAge = intent.getLongExtra(
					"com.obratix.sirinebulanramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L );

			if ( filename == null || "".equals( filename ) ) {
				
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				
			} else {
				
				// The cancel checks come before the null check, so a load cancelled partway
				// through is reported as CANCELLED_LOADING and not as NOT_LOADED.
				final Playlist playlist = loadPlaylist( filename, maxAge );

				if ( cancelled ) {
					
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					
				} else if ( 
						( loader != null && loader.isCancelled() ) ||
						( expander != null && expander.isCancelled() ) ) {
					
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
										
				} else if ( playlist != null ) {
				
					if ( playlist != null ) {

						final Intent broadcast = new Intent();
						broadcast.setAction( "com.obratix.sirinebulanramadhan.Audio315765.PlaylistManager.broadcast.PLAYLIST_LOADED" );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
				
						// The new playlist becomes current before the broadcast is sent, so
						// receivers can read it at once through getCurrentPlaylist.
						setCurrentPlaylist( playlist );
				
						broadcast.putExtra( 	"com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME", 
								filename );
				
						sendBroadcast( broadcast );
					}
					
				} else {
					
					// Broadcast error		
					Intent broadcast = new Intent();
					broadcast.setAction( "com.obratix.sirinebulanramadhan.Audio315765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					
					// Here the status is whatever loadPlaylist left, for example STALE or
					// NOT_FOUND, which tells the receiver why nothing was loaded.
					broadcast.putExtra( 	"com.obratix.sirinebulanramadhan.PlaylistManager.extra.STATUS",
							status.name() );
					broadcast.putExtra(	"com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME",
										filename );
					
					sendBroadcast( broadcast );
				}
			}
			
		} else if ( "com.obratix.sirinebulanramadhan.Audio315765.PlaylistManager.action.EXPAND".equals( action ) ) {
			
			// Expand this playlist
			setStatus( PlaylistStatus.EXPANDING );
			
			Playlist expandedPlaylist = null;
			
			// Expansion always starts from the playlist that a load or an earlier expansion made
			// current, never from the intent.
			final Playlist playlist = currentPlaylist;
			
			if ( playlist == null ) {
				
				// No playlist to expand
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}
			
			final String id = playlist.id;
			
			// The intent must carry all four array resource ids; each defaults to 0 when missing.
			final int filesResId = intent.getIntExtra(
					"com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILES_RES_ID", 0 );
			
			final int titlesResId = intent.getIntExtra(
					"com.obratix.sirinebulanramadhan.PlaylistManager.extra.TITLES_RES_ID", 0 );
			
			final int descriptionsResId = intent.getIntExtra(
					"com.obratix.sirinebulanramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
			
			final int trackTypesResId = intent.getIntExtra(
					"com.obratix.sirinebulanramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
			
			final String filename = intent.getStringExtra( 
					"com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME" ); 
			
			// An empty filename turns saving off. A null filename with the save flag set still
			// reaches savePlaylist, which rejects it with ERROR_SAVING.
			final boolean save = !"".equals( filename ) && 
					intent.getBooleanExtra(
						"com.obratix.sirinebulanramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

			if ( cancelled ) {
				
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, id );
				return;
			
			} else if ( playlist != null ) {
				
				final Resources r = getResources();
				
				if ( r != null ) {
					
					// Stored in the field so that a CANCEL or onDestroy arriving meanwhile can
					// call cancel on it.
					expander = new Playlist.PlaylistExpander( 
							playlist.id, playlist.name );
					
					if ( expander != null ) {
					
						final String[] files = r.getStringArray( filesResId );
						final String[] titles = r.getStringArray( titlesResId );
						final String[] descriptions = r.getStringArray( descriptionsResId );
						final String[] trackTypes = r.getStringArray( trackTypesResId );
					
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.category = playlist.category;
						expander.imageUrl = playlist.imageUrl;
					
						// The four arrays are handed over together; the built playlist keeps the
						// id and name of the source playlist.
						expandedPlaylist = expander.expand( files, titles, descriptions, trackTypes ).build();
					}					
				}
			}
			
			if ( expander != null && expander.isCancelled() ) {
				
				// Expander was cancelled
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, id );
				
			} else if ( expandedPlaylist != null ) {
				
				setStatus( PlaylistStatus.EXPANDED );
				
				if ( expandedPlaylist != null ) {

					final Intent broadcast = new Intent();
					broadcast.setAction( "com.obratix.sirinebulanramadhan.Audio315765.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
				
					// The expanded playlist replaces the current one before the broadcast, so a
					// later SAVE with no EXPAND writes the expanded version.
					setCurrentPlaylist( expandedPlaylist );
				
					broadcast.putExtra( "com.obratix.sirinebulanramadhan.PlaylistManager.extra.PLAYLIST_ID", 
							expandedPlaylist.id );
				
					sendBroadcast( broadcast );
				}

				// Saving runs only after EXPANDED has been stored and broadcast, and it then moves
				// the status on to SAVING and SAVED, or to ERROR_SAVING.
				if ( save ) {
					
					savePlaylist( expandedPlaylist, filename );
				}
			} else {
				
				// Broadcast error
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, id );
			}	
			
		} else if ( "com.obratix.sirinebulanramadhan.Audio315765.PlaylistManager.action.SAVE".equals( action ) ) {

			setStatus( PlaylistStatus.SAVING );
			final String filename = intent.getStringExtra( "com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME" );
			// Uses whatever playlist is current at the moment this request is handled, which may
			// come from a load or an expansion queued before it.
			savePlaylist( currentPlaylist, filename );
			
		} else if ( "com.obratix.sirinebulanramadhan.Audio315765.PlaylistManager.action.CANCEL".equals( action ) ) {
			
			// Cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread for each start request, before the intent is queued for the worker.
	 * That lets CANCEL act while an earlier request is still being handled.
	 */
	@Override
	public int onStartCommand( 	final Intent intent, 
			final int flags, final int startId ) {
		
		if ( intent != null ) {
		
			final String action = intent.getAction();
		
			if ( "com.obratix.sirinebulanramadhan.Audio315765.PlaylistManager.action.CANCEL".equals( action ) ) {
			
				cancelled = true;
			
			
				if ( loader != null ) {
				
					// Cancel the load
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;		
				}
			
				if ( expander != null ) {

					// Cancel the expansion
					expander.cancel();	
				}

				// Stopping the service leads to onDestroy, which cancels any pending or running
				// expander again.
				stopSelf();
			}
		}
			
		// The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand( intent, flags, startId );
	}
}
