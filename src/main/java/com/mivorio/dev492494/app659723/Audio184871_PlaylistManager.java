/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts that carry the filename, the
 * playlist id or the status name. The static currentPlaylist is the shared state: a successful
 * load or expansion replaces it, and expand and save act on whatever it holds, so a load must
 * succeed before expand or save can do useful work. Every status change is written to private
 * shared preferences, which the static is... helpers read, so callers can poll progress without a
 * service instance. Cancel intents are handled in onStartCommand on the main thread, which marks
 * the active loader or expander so the worker sees the cancel after its current step.
 */
package com.mivorio.dev492494.app659723;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio184871_PlaylistManager extends IntentService {
	/**
	 * Outcome broadcasts are sent only through LocalBroadcastManager, so they stay inside the app
	 * process; error and not-loaded broadcasts carry the status name under EXTRA_STATUS.
	 */
	private static final String PLAYLIST_LOADED_SUCCESS_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR_BROADCAST_ACTION = getActionPrefix() + "broadcast.ERROR";
	private static final String PLAYLIST_EXPANDED_SUCCESS_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_SUCCESS_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Request actions are matched in onHandleIntent, except CANCEL_ACTION, which is acted on in
	 * onStartCommand.
	 */
	private static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
	private static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
	private static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
	private static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev492494.app659723.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev492494.app659723.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev492494.app659723.PlaylistManager.extra.STATUS";

	// Default maximum age of a stored playlist before it will be considered staled (milliseconds).
	// A maximum age of 0 (zero) disables staleness checking.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * (60 * 60 * 1000);
	
	// Name of the shared preferences file.
	private static final String PREFS_NAME = "com.mivorio.dev492494.app659723.Audio184871.PlaylistManager";
	
	// Keys for preferences.
	private static final String KEY_STATUS = "STATUS";
	
	// The current playlist loaded by the service.
	private static Playlist currentPlaylist;
	
	public static String getActionPrefix() {
		return "com.mivorio.dev492494.app659723.Audio184871.PlaylistManager.";
	}
	
	/**
	 * In-memory copy of the status, read by sendErrorBroadcast and onDestroy; volatile because
	 * onDestroy runs on the main thread while onHandleIntent updates the status on the worker
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Cancelling is handled differently for loader and expander. For the loader, its state is
	//   set to 'CANCELLED'. For the expander, the expander itself is cancelled.
	private volatile boolean cancelled;
	/**
	 * Set on the worker thread and read by onStartCommand and onDestroy on the main thread, hence
	 * volatile; savePlaylist replaces loader, so during a save it refers to the save loader.
	 */
	private volatile Playlist.PlaylistLoader loader;  
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Reads the persisted status rather than the field, so the static queries work from any
	 * component with a context and without a running service; returns UNKNOWN when nothing was
	 * ever stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Get shared preferences to get last saved status.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// persistStatus stores name(), so valueOf maps it back to the same constant; the
			// getString default is not used because contains was checked first.
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSavingOrExpanding counts it as saving too, because an expansion
	 * may be followed by a save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Static, so the playlist outlives a single service instance and is shared with other classes
	 * in the package; setCurrentPlaylist replaces it with no check and no status change.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio184871_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Builds a load request with a max age of 0, so the loaded file is never judged stale; an
	 * intent without that extra would use the 24-hour default of 86,400,000 ms.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio184871_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	public Audio184871_PlaylistManager() {
		super("Audio184871_PlaylistManager");
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order, so load,
	 * expand and save never overlap within one service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (LOAD_ACTION.equals(action)) {
				// Persisted first so isLoadingOrExpanding reports true for the whole load.
				updateStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// A null or empty filename fails at once with ERROR_LOADING; when it is null, the
				// error broadcast has no filename extra.
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				// Playlist is loading in the current thread.
				Playlist newPlaylist = loadPlaylist(filename, maxAge);

				// Checked after loading because a cancel can arrive from onStartCommand at any
				// time; the flag, the loader state or the expander can each signal it, and any of
				// them wins over a loaded result.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				if (newPlaylist != null) {
					if (newPlaylist != null) {
						// Send broadcast indicating that playlist is loaded.
						Intent loadedPlaylistIntent = new Intent();
						loadedPlaylistIntent.setAction(PLAYLIST_LOADED_SUCCESS_ACTION);
						loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so receivers that call getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = newPlaylist;
						loadedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
						loadedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(loadedPlaylistIntent);							
					}
				} else {
					// The playlist could not be loaded, so broadcast that.
					Intent loadFailIntent = new Intent();
					loadFailIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
					loadFailIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
					// or ERROR_LOADING (also when the loader failed without throwing).
					loadFailIntent.putExtra(EXTRA_STATUS, this.status.name());
					loadFailIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadFailIntent);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
				// Read input config and expand playlist.
				Playlist playlistToExpand = currentPlaylist;
				// Expansion works on the playlist left by an earlier load or by
				// setCurrentPlaylist; without one it fails with ERROR_EXPANDING and a broadcast
				// with neither filename nor id.
				if (playlistToExpand == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;
				
				// Resource ids of the four string arrays passed to the expander; each defaults to
				// 0 when the extra is absent.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileToSave = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a filename other than the empty string; a null
				// filename passes this test, but savePlaylist then reports ERROR_SAVING.
				boolean shouldSave = !"".equals(fileToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
				Playlist expandedPlaylist = null;
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander is stored in the field before expand runs, so
						// onStartCommand and onDestroy can cancel it mid-expansion.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// Set up expansion information.
							expander.author = playlistToExpand.author;
							expander.imageUrl = playlistToExpand.imageUrl;
							expander.link = playlistToExpand.link;
							expander.description = playlistToExpand.description;
							
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}				

				// Cancellation is checked before the result, so it is reported as
				// CANCELLED_EXPANDING even if a playlist was built.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
 
					// Notify the audio service about the playlist that was expanded.
					AudioService.onPlaylistExpanded(playlistToExpand);

					if (expandedPlaylist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(PLAYLIST_EXPANDED_SUCCESS_ACTION);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces currentPlaylist before the broadcast, so
						// a later SAVE_ACTION saves the expanded version.
						currentPlaylist = expandedPlaylist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}
				
					// Immediately save updated playlist.
					if (shouldSave) {
						// Moves the status on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING, with its own saved or error broadcast.
						savePlaylist(expandedPlaylist, fileToSave);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
				
			} else if (SAVE_ACTION.equals(action)) {
				// SAVING is persisted before savePlaylist checks its input, so isSavingOrExpanding
				// is true even for a request that then fails.
				updateStatus(PlaylistStatus.SAVING);
				
				String fileToSave = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment; a null playlist leads to
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileToSave);
				
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancel requests are handled in the 'onStartCommand' method.
			}
		}
	}
	
	/**
	 * Runs on the main thread for each start request before the intent is queued, so a cancel can
	 * reach work already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				// React to cancel requests.
				cancelled = true;
				
				// Handle cancel requests right away instead of queueing them for the worker thread.
				if (loader != null) {
					// The loader is cancelled by setting its state directly; onHandleIntent
					// notices this after load returns.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
	
				if (expander != null) {
					expander.cancel();
				}
				
				// The cancel intent still goes to super below and is queued, but onHandleIntent
				// does nothing for it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created in onCreate, which runs before any start request, so every send in this class
		// has a manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While status is SAVING the loader is left alone, since during a save it is the save loader;
	 * pending or running expansions are cancelled either way.
	 */
	@Override
	public void onDestroy() {
		// Allow saves to complete, but cancel all others.
		if (status != PlaylistStatus.SAVING) {
			// Cancels any current loader work.
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Cancels any active expansion.
			expander.cancel();
		}
		
		super.onDestroy();
	}

	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(KEY_STATUS, status);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// updateStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null
	 * with the status set to STALE, NOT_FOUND or ERROR_LOADING, or unchanged when the loader was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		
		try { 
			// Taken before loading so the time spent reading the file does not count toward the
			// age.
			long currentTime = System.currentTimeMillis();
			
			loader.load(this, filename);

			if (loader.isCancelled() || loader.hasFailed()) {
				// Cancelled (the caller reports it) or unable to load.
				if (loader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			} else {
				long lastModified = loader.timestamp;
				// Example: with a max age of 86,400,000 ms and a file saved 90,000,000 ms before
				// currentTime, the difference exceeds the limit and the file is STALE; a timestamp
				// later than currentTime gives a negative difference and is also STALE.
				long timeSinceLastSave = currentTime - lastModified;
				// A maxAge of zero (0) means 'never stale'.
				if (maxAge > 0 && (timeSinceLastSave < 0 || timeSinceLastSave > maxAge)) {
					// The stored file is older than allowed.
					updateStatus(PlaylistStatus.STALE);
				} else {
					// Stored file is fresh enough, so load it up.
					playlist = loader.createPlaylist(this);
	
					updateStatus(PlaylistStatus.FRESH);
					
					// AudioService learns of the playlist here, before the caller publishes it as
					// currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so it is caught first to report NOT_FOUND
			// rather than ERROR_LOADING.
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Any path that misses the early return, whether from bad input or an IOException, ends in
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy see SAVING and let the save finish.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				
				updateStatus(PlaylistStatus.SAVED);
					
				sendSavedBroadcast(filename);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		
		updateStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	private void sendSavedBroadcast(String filename) {
		Intent savedBroadcastIntent = new Intent();
		savedBroadcastIntent.setAction(PLAYLIST_SAVED_SUCCESS_ACTION);
		savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedBroadcastIntent);				
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
		// Broadcast playlist error. Used for load, expand or save errors.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so a receiver can tell load, expand, save and cancel failures
		// apart; filename and playlist id are added only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);				
	}
}
