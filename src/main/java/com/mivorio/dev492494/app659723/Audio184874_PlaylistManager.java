/*
 * Runs playlist work (loading from a file, expanding from string-array resources, saving to a
 * file) as queued requests on a background service, and reports each outcome through local
 * broadcasts keyed by the action and extra constants. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can poll it through the static
 * readStatus helpers. The last loaded or expanded playlist is kept in a static field that
 * expansion and saving read from and that callers fetch with getCurrentPlaylist. Cancel requests
 * arrive through onStartCommand and set flags that the running request checks once its loader or
 * expander returns.
 */
package com.mivorio.dev492494.app659723;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands intents one at a time to onHandleIntent on a worker thread, while
 * onStartCommand and onDestroy run on the main thread; that split is why the shared fields below
 * are volatile.
 */
public class Audio184874_PlaylistManager
extends IntentService {

	static final String ACTION_EXPAND
	= "com.mivorio.dev492494.app659723.Audio184874.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD
	= "com.mivorio.dev492494.app659723.Audio184874.PlaylistManager.action.LOAD";
	static final String ACTION_CANCEL
	= "com.mivorio.dev492494.app659723.Audio184874.PlaylistManager.action.CANCEL";
	static final String ACTION_SAVE
	= "com.mivorio.dev492494.app659723.Audio184874.PlaylistManager.action.SAVE";

	static final String BROADCAST_PLAYLIST_LOADED
	= "com.mivorio.dev492494.app659723.Audio184874.PlaylistManager.broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED
	= "com.mivorio.dev492494.app659723.Audio184874.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED
	= "com.mivorio.dev492494.app659723.Audio184874.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED
	= "com.mivorio.dev492494.app659723.Audio184874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_ERROR
	= "com.mivorio.dev492494.app659723.Audio184874.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_PLAYLIST_ID
	= "com.mivorio.dev492494.app659723.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILENAME
	= "com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID
	= "com.mivorio.dev492494.app659723.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID
	= "com.mivorio.dev492494.app659723.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_TITLES_RES_ID
	= "com.mivorio.dev492494.app659723.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID
	= "com.mivorio.dev492494.app659723.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING
	= "com.mivorio.dev492494.app659723.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS
	= "com.mivorio.dev492494.app659723.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS
	= "com.mivorio.dev492494.app659723.PlaylistManager.extra.STATUS";

	/**
	 * Set in onCreate, so no broadcast can be sent before the service is created.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value written by setStatus; error and not-loaded broadcasts copy its name,
	 * so callers must set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is read and replaced by both the load
	 * and expand paths.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced by each load and each save, so a cancel or onDestroy acts on whichever of the two
	 * ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared in this class.
	 */
	private volatile boolean cancelRequested;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; without this extra the load
	 * path would default to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio184874_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The trailing dot is stripped to form the shared preferences file name used by readStatus and
	 * saveStatus.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev492494.app659723.Audio184874.PlaylistManager.";
	}

	public Audio184874_PlaylistManager() {
		super("Audio184874_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * While saving, the loader holds the playlist being written and is left alone; otherwise a
	 * pending or running load is marked cancelled, and any pending or running expansion is
	 * cancelled either way.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null &&
					(loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename
			= intent.getStringExtra(EXTRA_FILENAME);
			// For example, an intent built by createLoadIntent carries 0 and skips the age check,
			// while an intent without the extra uses one day.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING through the error broadcast instead of PLAYLIST_NOT_LOADED.
				if (cancelRequested ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					// The status here is whatever loadPlaylist set, such as STALE, NOT_FOUND or
					// ERROR_LOADING, which lets receivers tell the reasons apart.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Taking a local copy keeps the expansion tied to one playlist even though the static
			// field is replaced further down.
			Playlist originalPlaylist = currentPlaylist;
			if (originalPlaylist != null) {
				String playlistId = originalPlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId
				= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId
				= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename
				= intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off here; a null filename passes this test but is
				// then turned down by savePlaylist, which reports ERROR_SAVING.
				final boolean saveAfterExpanding
				= (!"".equals(filename)) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel that arrives before this point stops the request before any resources
				// are read.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (originalPlaylist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
								originalPlaylist.id
								, originalPlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles
							= resources.getStringArray(titlesResId);
							String[] descriptions
							= resources.getStringArray(descriptionsResId);
							String[] trackTypes
							= resources.getStringArray(trackTypesResId);
							// The metadata is copied from the original playlist, while expand receives the
							// resource arrays.
							expander.description = originalPlaylist.description;
							expander.imageUrl = originalPlaylist.imageUrl;
							expander.author = originalPlaylist.author;
							expander.link = originalPlaylist.link;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Covers a cancel that lands while expand is running; a cancelled expansion is
				// reported as cancelled even if it produced a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is told about the original playlist before the static
						// current playlist is swapped for the expanded one.
						AudioService.onPlaylistExpanded(originalPlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs in the same worker call, so the SAVED or ERROR_SAVING
						// broadcast always follows the EXPANDED one.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is current at this moment; if none exists, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			/* Cancellation is handled in onStartCommand(). */
		}
	}

	/**
	 * Reads the status that saveStatus persisted, so it works from any context without a reference
	 * to the running service.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				Audio184874_PlaylistManager.getPrefix().substring(0,
						Audio184874_PlaylistManager.getPrefix().length()-1),
				Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// valueOf needs the stored string to match a constant name exactly, which saveStatus
			// keeps by writing status.name().
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Both helpers below read the persisted value, so they reflect the last status written even
	 * after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expansion
	 * that is already running instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && 
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued; onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);

	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and passed the age
	 * check; every other path leaves it null and records the reason in the status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() &&
						!loader.hasFailed()) {
					/* A positive maxAgeMillis rejects playlists older than that age. */
					long ageMillis = (now - loader.timestamp);
					// Example: now 10,000, timestamp 4,000, max age 5,000 gives age 6,000, which
					// is over the limit, so the result is STALE; a timestamp later than now gives
					// a negative age and is also treated as stale.
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;

	}

	/**
	 * Success is set only after save returns without throwing; a null playlist, a null or empty
	 * filename or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success = false;
		if (playlist != null &&
				filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the save loader in the field lets onDestroy and a cancel intent see it, and
			// onDestroy uses the SAVING status to leave it untouched.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);

	}

	/**
	 * The filename and playlist id extras are added only when known, so receivers must check that
	 * they are there.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);

	}

	/**
	 * Every status change is persisted right away, keeping readStatus in step with the field.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				getPrefix().substring(0, getPrefix().length()-1),
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is on disk before the next step
				// runs or a broadcast goes out.
				editor.commit();
			}
		}
	}

}
