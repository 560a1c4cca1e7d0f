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

/**
 * IntentService that loads, expands and saves the shared playlist one intent at a time on a worker
 * thread. Its status is stored in shared preferences so other components can read it through the
 * static helpers.
 */
public class Audio184882_PlaylistManager extends IntentService {
	static final String ACTION_CANCEL =
			"com.mivorio.dev492494.app659723.Audio184882.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND =
			"com.mivorio.dev492494.app659723.Audio184882.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD =
			"com.mivorio.dev492494.app659723.Audio184882.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE =
			"com.mivorio.dev492494.app659723.Audio184882.PlaylistManager.action.SAVE";

	static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev492494.app659723.Audio184882.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev492494.app659723.Audio184882.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev492494.app659723.Audio184882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev492494.app659723.Audio184882.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR =
			"com.mivorio.dev492494.app659723.Audio184882.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev492494.app659723.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME =
			"com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev492494.app659723.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev492494.app659723.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev492494.app659723.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev492494.app659723.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS =
			"com.mivorio.dev492494.app659723.PlaylistManager.extra.STATUS";
	static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev492494.app659723.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev492494.app659723.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * 24 hours: 24 * 60 * 60 * 1000 = 86400000 ms. Used when a LOAD intent carries no max-age
	 * extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String PLAYLIST_MANAGER_PREFERENCES =
			"com.mivorio.dev492494.app659723.Audio184882.PlaylistManager";
	private static final String STATUS_PREFERENCE = "STATUS";

	// Playlist loaded by the Playlist Manager in its last invocation
	private static Playlist loadedPlaylist;

	// Current Playlist Manager status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Local Broadcast Manager
	private LocalBroadcastManager broadcastManager;

	// Flag to indicate that the Playlist Manager invocation was cancelled
	private volatile boolean cancelled;

	// Playlist loader reference
	private volatile Playlist.PlaylistLoader playlistLoader;
	// Playlist expander reference
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio184882_PlaylistManager() {
		super("Audio184882_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio184882_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		// Load playlist from file
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (null == playlistLoader) {
			return playlist;
		}

		try {
			// Taken before loading, so the time spent reading the file does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();
			// Load the data from the file
			playlistLoader.load(this, filename);
			// Make sure the loader completed successfully; a failed one is a load error
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// Check the playlist's age
			long ageInMillisecs = now - playlistLoader.timestamp;
			// A negative age (timestamp later than now) also counts as stale. Example: with max
			// 86400000 and a file saved 25 hours ago, age is 90000000, so the status is STALE and
			// null is returned.
			if (maxAgeInMillisecs > 0 && (ageInMillisecs < 0
					|| ageInMillisecs > maxAgeInMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			// Parse playlist and create Playlist object
			playlist = playlistLoader.createPlaylist(this);
			// Update status
			setStatus(PlaylistStatus.FRESH);
			// Hand the loaded playlist to the audio service
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// Each failure path leaves its own status, which the LOAD handler passes on in
			// EXTRA_STATUS. A cancelled loader returns with the status still LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any context and across service instances.
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains(STATUS_PREFERENCE)) {
			String value = prefs.getString(STATUS_PREFERENCE,
					PlaylistStatus.UNKNOWN.name());
			// The stored string must be a PlaylistStatus constant name, because valueOf throws for
			// anything else.
			status = PlaylistStatus.valueOf(value);
		}
		return status;
	}

	/**
	 * Returns the prefix of every action and broadcast name: the name used for this class's own
	 * preferences file plus a '.'.
	 */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_PREFERENCES+".";
	}

	/**
	 * The loaded playlist is static and is shared by all callers and service instances. EXPAND and
	 * SAVE both read it.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Check parameters
		if (null == playlist || null == filename || "".equals(filename)) {
			// The status must be set before broadcastError, because broadcastError copies the
			// current status into EXTRA_STATUS.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Make note that the playlist is being saved
		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (null == playlistLoader) {
			return;
		}

		try {
			playlistLoader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so the static status queries see the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPreference(STATUS_PREFERENCE, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPreference(String pref, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(pref, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the failure status first. Null filename or id
	 * extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
		super.onCreate();

		// Initialize state
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is not cancelled while SAVING, so a save in progress can finish writing. A
     * running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
    	// Interrupt loader or expander if they are running
    	if (status != PlaylistStatus.SAVING) {
	    	if (null != playlistLoader &&
	    			(playlistLoader.isPending() || playlistLoader.isRunning())) {
	    		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    	}
    	}
    	if (null != playlistExpander &&
    			(playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}

		super.onDestroy();
    }

	/**
	 * Runs on the worker thread. CANCEL arrives through onStartCommand on the main thread while
	 * this runs, which is why the flags it reads are volatile.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Make note that the playlist is being loaded
				setStatus(PlaylistStatus.LOADING);

				// Extract arguments from intent
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra means a 24-hour limit. An explicit 0 means no limit.
				long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// Don't proceed if the filename is null or empty
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the playlist
				Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
				// A cancel may land during loading, so this is checked even when a playlist came
				// back.
				if (cancelled ||
						(null != playlistLoader && playlistLoader.isCancelled()) ||
						(null != playlistExpander && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells
				// receivers why.
				if (null == playlist) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				// Save loaded playlist and broadcast a notification
				if (null != playlist) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting so receivers can fetch it at once with
					// getLoadedPlaylist.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Make note that the playlist is being expanded
				setStatus(PlaylistStatus.EXPANDING);

				// Check the playlist we are starting with
				final Playlist loadedPlaylist =
						Audio184882_PlaylistManager.getLoadedPlaylist();
				// Don't proceed if the playlist is null
				if (null == loadedPlaylist) {
					// Expansion only works on a playlist already loaded into the static field.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = loadedPlaylist.id;
				// Extract arguments from intent
				final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename still passes this check, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding =
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						false);

				// If already cancelled, skip expanding
				Playlist expandedPlaylist = null;
				// Expand playlist
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (null != loadedPlaylist) {
					Resources resources = getResources();
					if (null != resources) {
						// Create the playlist expander object
						playlistExpander =
								new Playlist.PlaylistExpander(
										loadedPlaylist.id,
										loadedPlaylist.title);
						if (null != playlistExpander) {
							// Retrieve arguments to be expanded
							String[] files =
									resources.getStringArray(filesResId);
							String[] titles =
									resources.getStringArray(titlesResId);
							String[] descriptions =
									resources.getStringArray(descriptionsResId);
							String[] trackTypes =
									resources.getStringArray(trackTypesResId);
							// The metadata is copied from the loaded playlist onto the
							// expander.
							playlistExpander.description =
									loadedPlaylist.description;
							playlistExpander.imageUrl =
									loadedPlaylist.imageUrl;
							playlistExpander.author =
									loadedPlaylist.author;
							playlistExpander.link =
									loadedPlaylist.link;
							// Expand the playlist and retrieve the result
							expandedPlaylist =
									playlistExpander.expand(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}

				// Check status value set by the cancel method to see
				// if we were cancelled
				if (null != playlistExpander && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Update the expanded playlist
				// This can be null if expanding failed
				if (null != expandedPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(loadedPlaylist);

					if (null != expandedPlaylist) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the shared playlist with the expanded one before receivers are
						// notified.
						Audio184882_PlaylistManager.loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving comes after the EXPANDED broadcast, so the status moves EXPANDED,
					// then SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Make note that the playlist is being saved
				setStatus(PlaylistStatus.SAVING);

				// Extract arguments from intent
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Retrieve the playlist from the playlist manager
				Playlist playlist = getLoadedPlaylist();

				// SAVING was set above, so an onDestroy during the save will not cancel the
				// loader.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here: cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * CANCEL is handled here because onHandleIntent processes queued intents in order, so a cancel
	 * sent there would wait behind the running job.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Set flag in loader / expander
				if (null != playlistLoader) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels whatever is still pending
				// or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it. The cancelled flag
		// stays set for this service instance.
		return super.onStartCommand(intent, flags, startId);
	}
}
