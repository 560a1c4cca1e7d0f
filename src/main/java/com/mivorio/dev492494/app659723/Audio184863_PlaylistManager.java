/*
 * Runs playlist loading, expansion and saving as queued work on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status kept in private shared
 * preferences. Clients send a start intent, such as one from createLoadIntent, then read results
 * back through the static current playlist and the static status readers. onHandleIntent
 * dispatches by action: a load reads a file through a PlaylistLoader and may reject it as stale,
 * an expand builds a new playlist from four string-array resources, and a save writes the current
 * playlist through a new loader. Cancellation arrives through onStartCommand on the main thread
 * and sets volatile state that the worker checks between steps.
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

import com.mivorio.dev492494.app659723.Playlist.PlaylistExpander;
import com.mivorio.dev492494.app659723.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mivorio.dev492494.app659723.PlaylistStatus.*;

public class Audio184863_PlaylistManager extends IntentService {

	/**
	 * Action names and the broadcast names built from them all start with this prefix, while extra
	 * keys use the separate INTENT_EXTRA_BASE prefix, so receivers must match these exact
	 * constants.
	 */
	private static final String ACTION_BASE = Audio184863_PlaylistManager.getActionPrefix();

	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	private static final String INTENT_EXTRA_BASE = "com.mivorio.dev492494.app659723.PlaylistManager.";

	private static final String EXTRA_FILENAME = INTENT_EXTRA_BASE + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = INTENT_EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = INTENT_EXTRA_BASE + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = INTENT_EXTRA_BASE + "extra.STATUS";

	// Most recently loaded or expanded playlist, shared with clients
	static private Playlist currentPlaylist = null;

	/**
	 * Written by a cancel intent on the main thread and read by the worker thread, hence volatile;
	 * nothing here resets it, so it stays set for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts read it for EXTRA_STATUS,
	 * while other components read the persisted copy through readStatus.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Replaced on each load and each save; onStartCommand and onDestroy mark it cancelled while
	 * the worker may still be using it.
	 */
	private volatile PlaylistLoader fileLoader;
	private volatile PlaylistExpander expander;

	public static String getActionPrefix() {
		return "com.mivorio.dev492494.app659723.Audio184863.PlaylistManager.";
	}

	/**
	 * A maxAge of 0 turns off the staleness check in loadPlaylist, so the file is accepted however
	 * old its timestamp; without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio184863_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the same preferences file that saveStatusPref writes, so callers in other components
	 * see the worker's latest state; with no STATUS entry yet it returns UNKNOWN, and a stored
	 * name must match a PlaylistStatus constant or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev492494.app659723.Audio184863.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding.
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	public Audio184863_PlaylistManager() {
		super("Audio184863_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is pending or running is marked cancelled unless a save is under way, so
		// stopping the service lets a save finish; the expander is cancelled whenever it is
		// pending or running.
		if (this.status != SAVING && this.fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning()))
			this.fileLoader.state = PlaylistLoader.LoadState.CANCELLED;
        if (this.expander != null && (expander.isPending() || expander.isRunning()))
            this.expander.cancel();
        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}

		final String action = intent.getAction();

		// Load a playlist
		if (ACTION_LOAD.equals(action)) {
			setStatus(LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename != null && !"".equals(filename)) {
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loading because a cancel can arrive on the main thread at any
				// point during the load; any cancelled flag wins over a playlist that did load.
				if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent internalIntent = new Intent();
						internalIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so a receiver that calls getCurrentPlaylist
						// gets this playlist.
						currentPlaylist = playlist;
						internalIntent.putExtra(EXTRA_FILENAME, filename);
						internalIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(internalIntent);
						return;
					}
				} else {
					Intent internalIntent = new Intent();
					internalIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING (also when the
					// loader failed without throwing).
					internalIntent.putExtra(EXTRA_STATUS, status.name());
					internalIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(internalIntent);
					return;
				}
			} else {
				// A null or empty filename is reported as a load error without creating a loader.
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
		// Expand playlist items
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(EXPANDING);
			// Expansion works from the current playlist, so a load or setCurrentPlaylist must come
			// first; otherwise the intent ends in ERROR_EXPANDING.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty string blocks saving here; a null filename with the flag set still
			// reaches savePlaylist, which then reports ERROR_SAVING.
			final boolean save = (!"".equals(saveFilename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Kept in the field so that onStartCommand and onDestroy can cancel it during
					// expansion.
					expander = new PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String files[] = resources.getStringArray(filesResId);
						String titles[] = resources.getStringArray(titlesResId);
						String descriptions[] = resources.getStringArray(descsResId);
						String trackTypes[] = resources.getStringArray(trackTypesResId);
						expander.description = playlist.description;
						expander.imageUrl = playlist.imageUrl;
						expander.author = playlist.author;
						expander.link = playlist.link;
						// The four arrays come from resource ids in the intent extras, each 0 when
						// absent, and the playlist-level fields are copied onto the expander
						// before it builds.
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after expand returns, since a cancel can stop the expander mid-run; a cancel
			// then overrides any playlist that was built.
			if (expander != null && expander.isCancelled()) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(EXPANDED);
				AudioService.onPlaylistExpanded(playlist);

				if (expandedPlaylist != null) {
					Intent internalIntent = new Intent();
					internalIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the loaded playlist, so later saves and getCurrentPlaylist use the
					// expanded one.
					currentPlaylist = expandedPlaylist;
					internalIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(internalIntent);
				}

				// Runs after the expanded broadcast, so receivers see that first and then either a
				// saved broadcast or an error.
				if (save)
					savePlaylist(expandedPlaylist, saveFilename);

			} else {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

		// Save a playlist
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(SAVING);

			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds at this moment; a null playlist ends in
			// ERROR_SAVING.
			savePlaylist(playlist , filename);

			return;

		// Cancellation is handled in onStartCommand
		} else if (ACTION_CANCEL.equals(action)) {
			// The cancel intent still reaches the queue because onStartCommand passes it on to
			// super, but its work was already done there.
			return;

		// Unknown action
		} else {
			return;
		}

	}

	private Playlist loadPlaylist(String filename, long maxAge) {

		// Make sure we have a loader
		fileLoader = new PlaylistLoader();
		if (fileLoader == null)
			return null;

		Playlist result = null;
		try {
			// Taken before the load, so time spent loading does not count toward the age.
			long currTimestamp = System.currentTimeMillis();
			fileLoader.load(this, filename);
			if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
				long age = currTimestamp - fileLoader.timestamp;
				// A timestamp in the future, giving a negative age, also counts as stale. Example:
				// maxAge 86,400,000 and a file stamped 90,000,000 ms before the load give an age
				// of 90,000,000, so the status becomes STALE and null is returned.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(STALE);
				} else {
					result = fileLoader.createPlaylist(this);
					setStatus(FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} else if (fileLoader.hasFailed()) {
				setStatus(ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_LOADING);
		}

		// Result stays null on every path except a fresh load; a cancelled loader that has not
		// failed leaves the status at LOADING, and the caller's cancel check turns that into
		// CANCELLED_LOADING.
		return result;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status most recently set by setStatus, so callers set the failure status
		// before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status) {
		// Updates both the field used by broadcasts and the persisted value read by the static
		// readers.
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(SAVING);

		// Stored in the field so a cancel intent can reach the loader during the save, while
		// onDestroy leaves it alone because status is SAVING.
		fileLoader = new PlaylistLoader(playlist);
		if (fileLoader == null) {
			return;
		}

		try {
			// SAVED and the saved broadcast follow only a save that returns without an
			// IOException.
			fileLoader.save(this, filename);
			setStatus(SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev492494.app659723.Audio184863.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the worker moves on.
				editor.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while an
		// earlier load or expand is still running on the worker thread.
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null)
				fileLoader.state = PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf leads to onDestroy, which repeats the cancellation for any loader or
			// expander still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
