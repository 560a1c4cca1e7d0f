/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService and reports each outcome as a local broadcast. Every status change is kept in a
 * field and also written to private shared preferences, so other components can query progress
 * through the static helpers without binding to the service. The loaded or expanded playlist is
 * held in a static field, so a LOAD or EXPAND must have set it before EXPAND or SAVE can use it.
 * CANCEL is handled on the main thread in onStartCommand, which sets flags that the worker thread
 * checks.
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

public class Audio184884_PlaylistManager extends IntentService {
    public static final String ACTION_PREFIX = "com.mivorio.dev492494.app659723.Audio184884.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_PREFIX = "com.mivorio.dev492494.app659723.PlaylistManager.extra.";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String BROADCAST_PREFIX = "com.mivorio.dev492494.app659723.Audio184884.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String PREFS_NAME = "com.mivorio.dev492494.app659723.Audio184884.PlaylistManager";

	/**
	 * 60 * 60 * 24 * 1000 = 86,400,000 ms, one day; this fits in int arithmetic before it is
	 * widened to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000;

	/**
	 * Static, so it outlives a single service instance within the process and is the only input
	 * that EXPAND and SAVE get.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	@SuppressWarnings("UnusedDeclaration")
	public Audio184884_PlaylistManager() {
		super("Audio184884_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio184884_PlaylistManager.class);

		intent.putExtra(Audio184884_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio184884_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader is the wrapper that savePlaylist built around the playlist being
		// written, so it is not marked cancelled; a running expander is still cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (Audio184884_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Audio184884_PlaylistManager.EXTRA_FILENAME);
				// Intents without this extra fall back to one day, but createLoadIntent always
				// puts 0.
				final long maxAgeMillisecs = intent.getLongExtra(Audio184884_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
				
				// A missing or empty filename ends the request before any loader is made;
				// broadcastError adds the filename extra only when it is non-null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = null;

				playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Cancellation is checked before the result, so a cancelled request reports
				// CANCELLED_LOADING even if a playlist came back. A cancelled expander left on
				// this instance by an earlier EXPAND also counts.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist == null) {
					final Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(Audio184884_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio184884_PlaylistManager.EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(Audio184884_PlaylistManager.EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					// Sanity check
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(Audio184884_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before sending, so receivers can read it
						// through getCurrentPlaylist.
						Audio184884_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(Audio184884_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(Audio184884_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}

					return;
				}
			} else if (Audio184884_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = Audio184884_PlaylistManager.getCurrentPlaylist();

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final Playlist sourcePlaylist = playlist;
				// The id is kept apart because playlist may be set to null below, and error
				// broadcasts still need it.
				final String playlistId = playlist.id;
				Resources resources = null;

				// Callers must supply all four ids; 0 is not a valid resource id, so
				// getStringArray would throw Resources.NotFoundException.
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a non-empty filename. A null filename still
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
					return;
				} else {
					resources = getResources();

					if (playlist != null && resources != null) {
						// The expander copies the source playlist's metadata, then expand and
						// build produce a new playlist from the four parallel resource arrays.
						expander = new Playlist.PlaylistExpander(playlist.id,
							playlist.title);

						//noinspection ConstantConditions
						if (expander != null) {
							expander.description = playlist.description;
							expander.link = playlist.link;
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;

							final String[] files = resources.getStringArray(filesResourceId);
							final String[] titles = resources.getStringArray(titlesResourceId);
							final String[] descriptions = resources.getStringArray(descriptionResourceId);
							final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}

				// expander.cancel() may run from onStartCommand or onDestroy while expand is
				// running, so the result is discarded if cancellation arrived.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(sourcePlaylist);

					// Sanity check
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(Audio184884_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the source, so a later SAVE writes the
						// expanded version.
						Audio184884_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(Audio184884_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (Audio184884_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// A null current playlist or a missing filename leads savePlaylist to report
				// ERROR_SAVING.
				final Playlist playlist = Audio184884_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(Audio184884_PlaylistManager.EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (Audio184884_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so cancellation
			// reaches a request that is already running instead of waiting behind it. super still
			// queues the CANCEL intent, which onHandleIntent ignores.
			if (Audio184884_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		// A new loader is made for each load and kept in the field so that cancel and onDestroy
		// can reach it.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so the duration of the load does not add to
				// the computed age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				//noinspection ConstantConditions
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// Example: a timestamp 1,000 ms before now with the one-day default gives an age
				// of 1,000, which is fresh. A timestamp later than now gives a negative age and is
				// treated as stale.
				long ageMilliSecs = now - loader.timestamp;

				if (maxAgeMilliSecs > 0 &&
					(ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status that setStatus persisted. valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name, and UNKNOWN is returned when nothing was stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio184884_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(Audio184884_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so other components reading the preferences see the
				// new status before the worker continues.
				editor.commit();
			}
		}
	}

	/**
	 * Every status change goes through here, so the field and the persisted copy stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		writeStatus("STATUS", status);
	}

	public static String getActionPrefix() {
		return Audio184884_PlaylistManager.ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio184884_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * These checks use the persisted status, so they report the last status written even when the
	 * service is no longer running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Invalid input ends with ERROR_SAVING before the loader field is touched.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		try {
			// Replacing loader with this wrapper is why onDestroy leaves loader alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status extra holds the field's value at call time, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();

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
	 * Unlike error broadcasts, the saved broadcast carries only the filename and no status.
	 */
	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(Audio184884_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio184884_PlaylistManager.EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
