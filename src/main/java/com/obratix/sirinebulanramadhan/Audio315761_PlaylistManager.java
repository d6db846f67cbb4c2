/*
 * Loads, expands, saves and cancels a Playlist in the background, and reports each outcome by
 * broadcast. onHandleIntent handles intents one at a time on the worker thread. A cancel intent is
 * caught earlier in onStartCommand, on the main thread, where it sets volatile flags that the
 * worker checks after each step. Every step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so other components can poll it through the static status helpers.
 * The current playlist lives in a static cache: expand and save read it, and a successful load or
 * expand replaces it.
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

public class Audio315761_PlaylistManager extends IntentService {

	/**
	 * The first four actions are commands sent to this service, and the rest are actions of the
	 * broadcasts it sends.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.obratix.sirinebulanramadhan.Audio315761.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = "com.obratix.sirinebulanramadhan.Audio315761.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = "com.obratix.sirinebulanramadhan.Audio315761.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL_PLAYLIST = "com.obratix.sirinebulanramadhan.Audio315761.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "com.obratix.sirinebulanramadhan.Audio315761.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.obratix.sirinebulanramadhan.Audio315761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.obratix.sirinebulanramadhan.Audio315761.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.obratix.sirinebulanramadhan.Audio315761.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR = "com.obratix.sirinebulanramadhan.Audio315761.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.obratix.sirinebulanramadhan.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Holding the status in a preference file lets callers read it without a reference to the
	 * running service instance.
	 */
	private static final String PREFS_NAME = "com.obratix.sirinebulanramadhan.Audio315761.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. They hold the file or expander currently in use so
	 * that a cancel can reach it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by every instance with no synchronization. A successful load or expand sets it, and
	 * expand and save read it.
	 */
	private static Playlist cachedPlaylist;

	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}
	
	static void setCachedPlaylist(Playlist value) {
		cachedPlaylist = value;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. A stored string that does not name a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null) {
			if(settings.contains(PREF_STATUS)) {
				value = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return value;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus currentStatus = readStatus(ctx);
		return currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus currentStatus = readStatus(ctx);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus currentStatus = readStatus(ctx);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING; 
	}
	
	public Audio315761_PlaylistManager() {
		super("Audio315761_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled, but a save in progress is left alone. A
		// pending or running expansion is cancelled whatever the status is.
		if(this.status != PlaylistStatus.SAVING) {
			if(this.playlistFile != null) {
				if(this.playlistFile.isPending() || this.playlistFile.isRunning()) {
					this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}
		if(this.playlistExpander != null) {
			if(this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
				this.playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				this.updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24 hours, which is 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if(filename != null && !"".equals(filename)) {
					final Playlist pl = this.loadPlaylist(filename, maxAge);
					// Cancellation is checked three ways: the service flag, the file's own state
					// and the expander's state. Any one of them yields CANCELLED_LOADING and an
					// error broadcast, even if a playlist was loaded.
					boolean isCancelled = this.cancelled;
					if(isCancelled == false && this.playlistFile != null && this.playlistFile.isCancelled()) {
						isCancelled = true;
					}
					if(isCancelled == false && this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						isCancelled = true;
					}
					if(isCancelled) {
						this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else {
						if(pl != null) {
							this.onPlaylistLoaded(filename, pl);
						}
						else {
							// The broadcast carries whatever status loadPlaylist left, such as
							// STALE or NOT_FOUND. If the file reported an error, that status is
							// still LOADING.
							this.onPlaylistNotLoaded(filename);
						}
					}
				}
				else {
					// A missing or empty filename fails at once, without touching any file.
					this.updateStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
				Playlist pl = null;
				// Read once, so the whole branch works on the same playlist even if the static
				// cache is replaced meanwhile.
				Playlist currentPlaylist = Audio315761_PlaylistManager.cachedPlaylist;
				this.updateStatus(PlaylistStatus.EXPANDING);
				if(currentPlaylist != null) {
					final String plId = currentPlaylist.id;
					// Callers must supply all four array ids. A missing one defaults to 0, and
					// getStringArray throws Resources.NotFoundException for that id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes this empty check. savePlaylist then rejects it and
	                // reports ERROR_SAVING.
	                final boolean saveAfterExpanding = "".equals(filename) == false && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(this.cancelled) {
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
						return;
					}
					else if(currentPlaylist != null) {
						final Resources res = this.getResources();
						if(res != null) {
							// The expander copies the cached playlist's metadata and builds tracks
							// from four arrays read from resources.
							this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if(playlistExpander != null) {
								final String[] paths = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								this.playlistExpander.description = currentPlaylist.description;
								this.playlistExpander.category = currentPlaylist.category;
								this.playlistExpander.imageUrl = currentPlaylist.imageUrl;
								this.playlistExpander.author = currentPlaylist.author;
								pl = this.playlistExpander.expand(paths, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation during expand overrides any result. Otherwise EXPANDED is
					// broadcast and the cache replaced before the optional save begins, so
					// listeners can see the new list while it is still being written.
					if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, plId);
					}
					else if(pl != null) {
						this.updateStatus(PlaylistStatus.EXPANDED);
						if(pl != null) {
							this.onPlaylistExpanded(pl);
						}
						if(saveAfterExpanding) {
							this.savePlaylist(pl, filename);
						}
					}
					else {
						this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, plId);
					}
				}
				else {
					// Expanding requires a playlist already loaded into the cache.
					this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE_PLAYLIST.equals(action)) {
				// SAVING is set before the save starts, so that onDestroy will not mark the file
				// cancelled partway through writing.
				this.updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(Audio315761_PlaylistManager.cachedPlaylist, filename);
			}
			else if(ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Success sets SAVED and broadcasts the filename. A null playlist, a null or empty name, or an
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			this.updateStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistFile(playlist);
			if(this.playlistFile != null) {
				try {
					this.playlistFile.save(this, filename);
					this.updateStatus(PlaylistStatus.SAVED);
					this.onPlaylistSaved(filename);
					return;
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		this.updateStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * The field is set first, so that broadcasts reading this.status carry the same value. commit
	 * writes synchronously, so readStatus sees the new value once this returns.
	 */
	private void updateStatus(PlaylistStatus value) {
		this.status = value;
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns null whenever no usable playlist results, after setting a status that explains why,
	 * except on cancel or file error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		this.playlistFile = new Playlist.PlaylistFile();
		if(this.playlistFile != null) {
			try {
				long age = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				// On cancel or file error, no status is written here, so the caller's cancellation
				// checks or LOADING remain.
				if(this.playlistFile.isCancelled() || this.playlistFile.hasError()) {
					return null;
				}
				// Age is now minus the file's timestamp. With a max age of 86,400,000, a file
				// stamped 25 hours ago is STALE, and so is one stamped in the future, which gives
				// a negative age. A max age of 0 or less disables the check.
				age -= this.playlistFile.timestamp;
				if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					this.updateStatus(PlaylistStatus.STALE);
					return null;
				}
				result = this.playlistFile.createPlaylist(this);
				this.updateStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException ex) {
				this.updateStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			}
			catch (IOException ex) {
				ex.printStackTrace();
				this.updateStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * The cache is replaced before the broadcast is sent, so receivers can read the new playlist
	 * through getCachedPlaylist.
	 */
	private void onPlaylistLoaded(String filename, Playlist pl) {
		if(pl != null) {
			Intent msg = new Intent();
			msg.setAction(ACTION_PLAYLIST_LOADED);
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			Audio315761_PlaylistManager.cachedPlaylist = pl;
			msg.putExtra(EXTRA_FILENAME, filename);
			this.sendBroadcast(msg);
		}
	}
	
	/**
	 * The broadcast always carries the current status name. Filename and playlist id are added
	 * only when the caller knows them.
	 */
	private void broadcastError(String filename, String plId) {
		Intent msg = new Intent();
		msg.setAction(ACTION_PLAYLIST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null) {
			msg.putExtra(EXTRA_FILENAME, filename);
		}
		if(plId != null) {
			msg.putExtra(EXTRA_PLAYLIST_ID, plId);
		}
		this.sendBroadcast(msg);
	}
	
	private void onPlaylistSaved(String filename) {
		Intent msg = new Intent();
		msg.setAction(ACTION_PLAYLIST_SAVED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME, filename);
		this.sendBroadcast(msg);
	}
	
	private void onPlaylistExpanded(Playlist pl) {
		if(pl != null) {
			Intent msg = new Intent();
			msg.setAction(ACTION_PLAYLIST_EXPANDED);
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			Audio315761_PlaylistManager.cachedPlaylist = pl;
			msg.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			this.sendBroadcast(msg);
		}
	}
	
	/**
	 * Unlike the loaded broadcast, this carries the status so receivers can tell a stale file from
	 * a missing one.
	 */
	private void onPlaylistNotLoaded(String filename) {
		Intent msg = new Intent();
		msg.setAction(ACTION_PLAYLIST_NOT_LOADED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, this.status.name());
		msg.putExtra(EXTRA_FILENAME, filename);
		this.sendBroadcast(msg);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				this.cancelled = true;
				if(this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if(this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
