/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job by intent action. Each step records its PlaylistStatus twice: in a volatile
 * field and in private shared preferences. Other components can therefore poll it through the
 * static helpers without binding to the service. Results go out as default-category broadcasts,
 * and a loaded or expanded playlist is published through the static currentPlaylist field, which
 * EXPAND and SAVE then read. A CANCEL intent is caught in onStartCommand on the main thread; it
 * flags the running file or expander task and stops the service.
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

public class Audio315767_PlaylistManager extends IntentService {

	/**
	 * Shared for the whole process: broadcastLoad and broadcastExpand set it, and it is read by
	 * EXPAND, SAVE and any caller of getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these tasks on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expandTask;
	
	private volatile Playlist.PlaylistFile fileTask;
	
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so every later job on this
	 * instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the last value passed to setStatus; the broadcast helpers put its name into their
	 * STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

//
// Static methods
//	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted value rather than the instance field, so it works from any context even
	 * when the service is not running; with no stored STATUS key it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		SharedPreferences prefs = wrapper.getSharedPreferences(
				"com.example.sirinebulanramadhan.Audio315767.PlaylistManager", 
				Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			return PlaylistStatus.valueOf(prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return PlaylistStatus.UNKNOWN;
	}
		
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
		
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true while
	 * an expansion runs.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audio315767_PlaylistManager() {
		super("Audio315767_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * CANCEL has to be acted on here because onHandleIntent handles intents serially and would
	 * only see it after the current job ended; the intent is still passed to super and queued,
	 * where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if("com.obratix.sirinebulanramadhan.Audio315767.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(fileTask != null) {
					fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if(expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {		
		if(intent != null) {
			String action = intent.getAction();
			if("com.obratix.sirinebulanramadhan.Audio315767.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME");
				// The default maximum age, 86400000 ms, is 24 hours.
				long maxAgeMillis = intent.getLongExtra(
						"com.obratix.sirinebulanramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				// A missing or empty filename is reported as ERROR_LOADING without creating a file
				// task.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked at three levels (service flag, file task, expander),
					// and any one of them gives CANCELLED_LOADING instead of a load result.
					if(!cancelled) {
						if((fileTask == null || !fileTask.isCancelled())
								&& (expandTask == null || !expandTask.isCancelled())) {
							if(playlist != null) {
								broadcastLoad(playlist, filename);
							} else {
								// A null playlist here means loadPlaylist left STALE, NOT_FOUND or
								// ERROR_LOADING (or the task itself reported an error), and that
								// status travels in the broadcast.
								broadcastNotLoad(filename);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if("com.obratix.sirinebulanramadhan.Audio315767.PlaylistManager.action.EXPAND".equals(action)) {
				// Builds a new playlist from four parallel string-array resources whose ids come
				// from extras (default 0), reusing the current playlist's id, name and metadata.
				setStatus(PlaylistStatus.EXPANDING);
				boolean autoSave = false;
				Playlist expanded = null;
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if(playlist != null) {
					playlistId = playlist.id;
					int filesResId = 0;
					filesResId = intent.getIntExtra(
							"com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = 0;
					titlesResId = intent.getIntExtra(
							"com.obratix.sirinebulanramadhan.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = 0;
					descriptionsResId = intent.getIntExtra(
							"com.obratix.sirinebulanramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = 0;
					typesResId = intent.getIntExtra(
							"com.obratix.sirinebulanramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
							"com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME");
					// Auto-save is only read for a non-empty filename; a null filename passes this
					// test, and savePlaylist then ends in ERROR_SAVING.
					if(!"".equals(filename)) {
						autoSave = intent.getBooleanExtra(
								"com.obratix.sirinebulanramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if(!cancelled) {
						if(playlist != null) {
							Resources resources = getResources();
							if(resources != null) {
								expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if(expandTask != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] types = resources.getStringArray(typesResId);
									// The expander is given the current playlist's description,
									// author, image URL and category so the expanded playlist
									// keeps them.
									Playlist.PlaylistExpander expander = expandTask;
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.imageUrl = playlist.imageUrl;
									expander.category = playlist.category;
									expanded = expander.expand(files, titles, descriptions, types)
											.build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist != null ? playlist.id : null);
						return;
					}
					// A cancelled expander wins over a built result, so a playlist finished just
					// before cancellation is discarded.
					if(expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else	if(expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						broadcastExpand(expanded);
						// The save runs after the EXPANDED broadcast, so listeners see the status
						// go EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if(autoSave) {
							savePlaylist(expanded, intent.getStringExtra(
									"com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME"));
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.obratix.sirinebulanramadhan.Audio315767.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME");
				// Writes whatever currentPlaylist holds; if it is null or the filename is empty,
				// the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if("com.obratix.sirinebulanramadhan.Audio315767.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// A file task is left alone while saving so teardown does not interrupt a write; a pending
		// or running expander is always cancelled.
		if(status != PlaylistStatus.SAVING && fileTask != null) {
			if(fileTask.isPending() || fileTask.isRunning()) {
				fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if(expandTask != null) {
			if(expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Returns a playlist only when the file loads without error and is fresh. For example, with
	 * maxAgeMillis 86400000 and a file stamped 90000000 ms ago, age exceeds the limit, the status
	 * becomes STALE and null is returned. A timestamp in the future (negative age) is also stale,
	 * and maxAgeMillis of 0 or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		fileTask = new Playlist.PlaylistFile();
		if(fileTask != null) {
			try {
				// The time is taken before reading, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				if(!fileTask.isCancelled() && !fileTask.hasError()) {
					long then = fileTask.timestamp;
					long age = now - then;
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = fileTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Only a successful save returns early; invalid arguments or an IOException fall through
		// to ERROR_SAVING and an error broadcast carrying the filename.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistFile(playlist);
			if(fileTask == null) {
				return;
			}
			try {
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("com.obratix.sirinebulanramadhan.Audio315767.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}				
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastNotLoad(String filename) {
		Intent i = new Intent();
		i.setAction("com.obratix.sirinebulanramadhan.Audio315767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and similar
		// outcomes apart.
		i.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.STATUS", status.name());
		i.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(i);
	}
	
	private void broadcastLoad(Playlist playlist, String filename) {
		Intent i = new Intent();
		i.setAction("com.obratix.sirinebulanramadhan.Audio315767.PlaylistManager.broadcast.PLAYLIST_LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is published before sendBroadcast, so receivers calling getCurrentPlaylist
		// see the new one.
		currentPlaylist = playlist;
		i.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(i);
	}

	private void broadcastExpand(Playlist playlist) {
		Intent i = new Intent();
		i.setAction("com.obratix.sirinebulanramadhan.Audio315767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		i.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		sendBroadcast(i);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.obratix.sirinebulanramadhan.Audio315767.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.STATUS", status.name());
		// Each optional extra is added only when non-null, so receivers must check for its
		// presence.
		if(filename != null) {
			i.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			i.putExtra("com.obratix.sirinebulanramadhan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.example.sirinebulanramadhan.Audio315767.PlaylistManager", 
				Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns; this is acceptable on the worker thread.
				editor.commit();
			}
		}
	}
}
