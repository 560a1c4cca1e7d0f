/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. A Playlist.PlaylistLoader does the
 * loading and saving, and a Playlist.PlaylistExpander does the expansion. Both are kept in fields
 * so that onStartCommand and onDestroy, which run on the main thread, can cancel them. Each step
 * writes its PlaylistStatus to a field and to SharedPreferences, so the static helpers can read it
 * from any context and the broadcasts can carry it. Expand and save act on the playlist held in a
 * static field, so a load or expand must first fill it.
 */
package com.mivorio.dev492494.app659723;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio184881_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 * sendErrorBroadcast reports its current value, so setStatus must come before each error
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by each load and each save. The cancel path and onDestroy only change its state,
	 * and they leave alone a loader that is neither pending nor running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a cancel intent sets it, and nothing clears it, so it stays set for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance and is shared by every caller in the
	 * process. It starts null.
	 */
	private static Playlist currentPlaylist;

	private static final String PREFIX = "com.mivorio.dev492494.app659723.Audio184881.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev492494.app659723.PlaylistManager.extra.";

	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	// Status SharedPreferences
	private static final String STATUS_PREF_NAME = "com.mivorio.dev492494.app659723.Audio184881.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";

	// Intent types the PlaylistManager can handle
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";

	// Extras of the load intent
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// Status extra of the error and not-loaded broadcasts
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// Extras found in the intent to expand the current playlist
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Broadcasts from the PlaylistManager
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Extras found in the intent broadcasts for results from the PlaylistManager
	// Extra for the loaded Playlist id
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public Audio184881_PlaylistManager() {
		super("Audio184881_PlaylistManager");
	}

	/**
	 * Builds an explicit load intent with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so the file is accepted however old it is. Without this extra, the one-day
	 * default would apply.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio184881_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast path uses it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a running loader unless a save is in progress,
		// and cancel a running expander.
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null && (loader.isPending() || loader.isRunning()) ) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if ( expander != null ) {
			if ( expander.isPending() || expander.isRunning() ) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without this extra gets one day. createLoadIntent always passes 0,
				// which means no age limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty name fails at once. The error broadcast then carries
				// ERROR_LOADING and the null or empty name.
				if ( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// A cancellation may be signalled by our own cancelled flag,
				// or by the loader or expander having been cancelled
				if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
					// This check runs after loading, so a cancel that arrives mid-load still
					// discards any playlist the loader produced.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				// Here EXTRA_STATUS tells receivers why no playlist was loaded: STALE, NOT_FOUND
				// or ERROR_LOADING, also when the loader only reported failure.
				if ( playlist == null ) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				// Announce the loaded playlist
				if ( playlist != null ) {
					// The playlist is stored before the broadcast goes out, so receivers that call
					// getCurrentPlaylist get this playlist.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Keep the loaded playlist in the static field
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				// While expanding, both isLoadingOrExpanding and isSavingOrExpanding report true.
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				final Playlist current = getCurrentPlaylist();
				if ( current == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				final String currentId = current.id;
				Playlist expandedPlaylist = null;
				// Absent resource ids default to 0, so the intent needs all four string-array ids
				// for expansion to work.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Only a cancel that arrived before this point is seen here. A cancel during
				// expansion reaches the expander itself and is caught after expand returns.
				if ( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, current.id);
					return;
				} else if ( current != null ) {
					Resources resources = getResources();
					if ( resources != null ) {
						// The expander starts from the current playlist's id and title, and the
						// lines below copy over its author, link, description and image URL.
						expander = new Playlist.PlaylistExpander(current.id, current.title);
						if ( expander != null ) {
							String[] filenames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypeArray = resources.getStringArray(trackTypesResId);
							expander.author = current.author;
							expander.link = current.link;
							expander.description = current.description;
							expander.imageUrl = current.imageUrl;

							expandedPlaylist = expander
									.expand(filenames, titles, descriptions, trackTypeArray)
										.build();
						}
					}
				}
				if ( (expander != null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, currentId);
					return;
				} if ( expandedPlaylist != null ) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion. The static
					// field is switched to the expanded one just after.
					AudioService.onPlaylistExpanded(current);
					if ( expandedPlaylist != null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Keep the expanded playlist in the static field
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs in this same worker call, so the status moves on from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if ( saveAfterExpanding ) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// Reached when getResources gave null or expansion produced no playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, currentId);
				}
			}

			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current. With none set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}

			// Cancellation is handled in onStartCommand
			if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {
			String action = intent.getAction();
			// Cancel actions must be handled immediately.
			// Set a flag and tell any elements that can accept cancellation
			if ( ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and when its turn comes onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on cancel, failure, stale file or missing file, and leaves the reason in
	 * status. A cancelled load leaves status at LOADING for the caller to replace. Example: with
	 * maxAgeMillis 86400000 and a file timestamp 90000000 ms before now, age exceeds the limit, so
	 * the result is STALE and null. A timestamp in the future gives a negative age, which is also
	 * STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				// Taken before loading, so the age is measured from when the request started.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				// A cancelled or failed load yields no playlist; a failed one is a load error
				if ( loader.isCancelled() || loader.hasFailed() ) {
					if ( loader.hasFailed() ) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// AudioService is notified only for playlists that pass the age check.
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (IOException e) {
				// A missing file becomes NOT_FOUND without a stack trace; any other I/O error
				// becomes ERROR_LOADING.
				if ( e instanceof FileNotFoundException ) {
					setStatus(PlaylistStatus.NOT_FOUND);
				} else {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}

		return playlist;
	}

	/**
	 * Ends in SAVED with a saved broadcast, or in ERROR_SAVING with an error broadcast. The error
	 * case covers a null playlist, a null or empty filename, or a write that throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		IOException exception = null;
		if ( playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load's loader. onDestroy leaves this one untouched because the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if ( loader != null ) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
					return;
				} catch (IOException e) {
					exception = e;
				}
			}
		}
		if ( exception != null ) {
			exception.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Stores the status in the field and in the SharedPreferences.
	 *
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(STATUS_PREF_KEY, status);
	}

	/**
	 * Reads the stored status and gives UNKNOWN when nothing has been stored yet. A stored name
	 * that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = context
				.getSharedPreferences(Audio184881_PlaylistManager.STATUS_PREF_NAME, Context.MODE_PRIVATE);
		if ( pref != null ) {
			if ( pref.contains(Audio184881_PlaylistManager.STATUS_PREF_KEY) ) {
				String statusStr = pref.getString(
						Audio184881_PlaylistManager.STATUS_PREF_KEY,
						PlaylistStatus.UNKNOWN.name()
						);
				status = PlaylistStatus.valueOf(statusStr);
			}
		}

		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Each of these helpers reads SharedPreferences rather than the field, so it reflects the last
	 * status written by any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(Audio184881_PlaylistManager.STATUS_PREF_NAME, Context.MODE_PRIVATE);
		if ( pref != null ) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a static reader sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Always carries the current status. Filename and playlist id are added only when non-null, so
	 * receivers must allow for either to be absent.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
