/*
 * Runs playlist work in the background as an IntentService: LOAD reads a stored playlist and
 * checks its age, EXPAND builds a new playlist from the loaded one plus string-array resources,
 * and SAVE writes the loaded playlist to a file. Requests are queued and handled one at a time on
 * a worker thread by onHandleIntent, while CANCEL is acted on at once in onStartCommand through
 * volatile flags and the current loader or expander. Each step records its status both in a field
 * and in private shared preferences, so the static status helpers can answer from any component.
 * Results go out as local broadcasts, and the loaded or expanded playlist is kept in a static
 * field that receivers read through getLoadedPlaylist.
 */
package com.mivorio.dev492494.app659723;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings("WeakerAccess")
public class Audio184868_PlaylistManager extends IntentService
{
	// region Static fields and methods ///////////////////////////////////////////////////////////////////////////

	public class Action
	{
		/**
		 * CANCEL is recognized in onStartCommand; the other three actions are handled in
		 * onHandleIntent.
		 */
		public static final String LOAD = "com.mivorio.dev492494.app659723.Audio184868.PlaylistManager.action.LOAD";
		public static final String EXPAND = "com.mivorio.dev492494.app659723.Audio184868.PlaylistManager.action.EXPAND";
		public static final String SAVE = "com.mivorio.dev492494.app659723.Audio184868.PlaylistManager.action.SAVE";
		public static final String CANCEL = "com.mivorio.dev492494.app659723.Audio184868.PlaylistManager.action.CANCEL";
	}

	/**
	 * Keys used both for request extras and for the extras of the broadcasts this service sends;
	 * STATUS carries a PlaylistStatus name.
	 */
	public abstract class Extra
	{
		public static final String FILENAME = "com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME";
		public static final String PLAYLIST_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.PLAYLIST_ID";
		public static final String FILES_RES_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.FILES_RES_ID";
		public static final String TITLES_RES_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev492494.app659723.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		public static final String MAX_AGE_MILLISECS = "com.mivorio.dev492494.app659723.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String STATUS = "com.mivorio.dev492494.app659723.PlaylistManager.extra.STATUS";
	}

	/**
	 * Private preferences file that holds the last status, written by setStatus and read by the
	 * static helpers.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev492494.app659723.Audio184868.PlaylistManager";

	private abstract class Key
	{
		private static final String STATUS = "STATUS";
	}
	/**
	 * Most recent playlist that was loaded or expanded; it is set just before the matching
	 * broadcast and is the input for EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Returns the status last stored by setStatus, or UNKNOWN when nothing has been stored yet; a
	 * stored string that matches no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	@NonNull
	static PlaylistStatus readStatus(@NonNull ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(Key.STATUS))
		{
			String statusString = prefs.getString(Key.STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as accepting the
	 * stored playlist however old it is; without this extra the limit would default to one day.
	 */
	static Intent createLoadIntent(@NonNull Context context, @NonNull String playlistName)
	{
		Intent intent = new Intent(Action.LOAD, null, context, Audio184868_PlaylistManager.class);
		intent.putExtra(Extra.FILENAME, playlistName);
		intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Matches the start of every Action value and every broadcast action sent below, so any of
	 * them can be recognized by this prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev492494.app659723.Audio184868.PlaylistManager.";
	}

	/**
	 * These checks read the persisted status, not the instance field, so they work from any
	 * component and after the service has stopped; they are only as current as the last setStatus
	 * call.
	 */
	static boolean isExpanding(@NonNull ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(@NonNull ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
		       || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(@NonNull ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
		       || status == PlaylistStatus.EXPANDING;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		Audio184868_PlaylistManager.loadedPlaylist = playlist;
	}
	static Playlist getLoadedPlaylist()
	{
		return Audio184868_PlaylistManager.loadedPlaylist;
	}

	// endregion




	// region Member fields and methods ///////////////////////////////////////////////////////////////////////////

	private volatile boolean cancelled;
	/**
	 * Holds either the loader of the current LOAD or the writer created by savePlaylist; volatile
	 * because onStartCommand and onDestroy read it on the main thread while onHandleIntent assigns
	 * it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status; onDestroy checks it to avoid cancelling a save, and the
	 * broadcasts put its name in the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio184868_PlaylistManager()
	{
		super("Audio184868_PlaylistManager");
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread for each start request, so CANCEL takes effect while the worker
	 * thread is still busy instead of waiting behind queued work: it marks the loader cancelled,
	 * cancels the expander and stops the service.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (Action.CANCEL.equals(action))
			{
				cancelled = true;
				if (loadTask != null)
				{
					loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expandTask != null)
				{
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Cancels a loader or expander that is still pending or running; when the status is SAVING,
	 * loadTask holds the writer from savePlaylist, so it is left alone and the save is not marked
	 * cancelled.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning()))
		{
			loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
		{
			expandTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles one queued request on the worker thread; the LOAD, EXPAND and SAVE branches each set
	 * a starting status first so the static helpers see work in progress, then broadcast the
	 * outcome.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Action.LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Extra.FILENAME);
				// Without the extra the limit is one day, 86,400,000 ms; for example a playlist
				// stored two hours ago has an age of 7,200,000 ms and counts as fresh.
				long maxAge = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation can arrive through the flag or through either task, and any of
					// them turns the result into CANCELLED_LOADING even when a playlist was built.
					if (cancelled
					    || (loadTask != null && loadTask.isCancelled())
					    || (expandTask != null && expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							broadcastPlaylistLoaded(filename, playlist);
						}
						else
						{
							// The status sent here was set by loadPlaylist, for example STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Action.EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The shared playlist is read once, so the whole expansion works from the same
				// source even if another component replaces it meanwhile.
				final Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null)
				{
					Playlist playlist = null;
					final String sourcePlaylistId = sourcePlaylist.id;
					int filesId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Extra.FILENAME);
					// Saving is requested only when SAVE_AFTER_EXPANDING is true and the name is
					// not empty; a missing name still passes this check and is then reported by
					// savePlaylist as ERROR_SAVING.
					boolean save = !"".equals(filename)
					               && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
					// Checked before any resources are read, so an earlier CANCEL skips the
					// expansion entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field so that CANCEL and onDestroy can cancel it while
							// expand is running.
							expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expandTask != null)
							{
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] types = resources.getStringArray(trackTypesId);
								expandTask.description = sourcePlaylist.description;
								expandTask.link = sourcePlaylist.link;
								expandTask.author = sourcePlaylist.author;
								expandTask.imageUrl = sourcePlaylist.imageUrl;
								playlist = expandTask.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expandTask != null && expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the source playlist, while the broadcast below
						// stores and announces the new one; saving comes last, so its SAVING and
						// SAVED statuses replace EXPANDED.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						broadcastPlaylistExpanded(playlist);
						if (save)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Action.SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently shared; if there is none, savePlaylist
				// reports ERROR_SAVING.
				Playlist sourcePlaylist = loadedPlaylist;
				String filename = intent.getStringExtra(Extra.FILENAME);
				savePlaylist(sourcePlaylist, filename);
			}
			else if (Action.CANCEL.equals(action))
			{
				// already handled by onStartCommand
			}
		}
	}

	/**
	 * Returns the named playlist only when loading was not cancelled, did not fail and the result
	 * is within maxAge; otherwise returns null, with STALE, NOT_FOUND or ERROR_LOADING set for
	 * those cases.
	 */
	@Nullable
	private Playlist loadPlaylist(@NonNull String playlistName, long maxAge)
	{
		Playlist playlist = null;
		this.loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null)
		{
			try
			{
				// The time is taken before loading, so age is measured from the start of the
				// request; a stored timestamp later than this gives a negative age, which is
				// accepted only when maxAge is 0 or less.
				long now = System.currentTimeMillis();
				loadTask.load(this, playlistName);
				if (!loadTask.isCancelled() && !loadTask.hasFailed())
				{
					long age = now - loadTask.timestamp;
					// a non-positive maxAge accepts the stored playlist regardless of its age
					if (maxAge <= 0L || (age >= 0L && age <= maxAge))
					{
						// The playlist is built and handed to AudioService only for a fresh
						// result.
						playlist = loadTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loadTask.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist under the given name through a loader built around it and broadcasts
	 * SAVED or an error; SAVING is set again here because the EXPAND path arrives with EXPANDED,
	 * and onDestroy relies on SAVING to leave this loader running.
	 */
	private void savePlaylist(@Nullable Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces loadTask, so CANCEL and onDestroy act on this writer rather than on an
			// earlier loader.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask != null)
			{
				try
				{
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}




	/**
	 * commit writes synchronously, so a readStatus call made right after setStatus returns already
	 * sees the new value.
	 */
	private void saveStatus(@NonNull String key, @NonNull PlaylistStatus newStatus)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the field, used by onDestroy and the broadcasts, in step with the stored copy used by
	 * the static helpers.
	 */
	private void setStatus(@NonNull PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(Key.STATUS, newStatus);
	}




	/**
	 * The STATUS extra carries the status set just before the call, which tells receivers which
	 * step failed; filename and playlist id are added only when known.
	 */
	private void broadcastError(@Nullable String filename, @Nullable String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev492494.app659723.Audio184868.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extra.STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(Extra.FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(Extra.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The playlist is stored in the static field before sending, so a receiver calling
	 * getLoadedPlaylist gets the expanded playlist; only its id travels in the intent.
	 */
	private void broadcastPlaylistExpanded(@Nullable Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev492494.app659723.Audio184868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setLoadedPlaylist(playlist);
			intent.putExtra(Extra.PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev492494.app659723.Audio184868.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extra.FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The STATUS extra tells receivers why nothing was loaded.
	 */
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev492494.app659723.Audio184868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extra.STATUS, status.name());
		intent.putExtra(Extra.FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Like the expanded broadcast, stores the playlist before sending, and also adds the filename
	 * it was read from.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev492494.app659723.Audio184868.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setLoadedPlaylist(playlist);
			intent.putExtra(Extra.FILENAME, filename);
			intent.putExtra(Extra.PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	// endregion

}
