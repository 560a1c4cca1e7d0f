/*
 * An IntentService that runs playlist requests one at a time on its worker thread. LOAD reads a
 * named playlist through a Playlist.PlaylistLoader, EXPAND builds a new playlist from the current
 * one plus four string-array resources through a Playlist.PlaylistExpander, and SAVE writes the
 * current playlist out. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through the static readStatus helpers.
 * Results go out as local broadcasts, and the loaded or expanded playlist is kept in a static
 * field shared across service instances. CANCEL is handled in onStartCommand before it is queued:
 * it flags the running loader or expander and stops the service.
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

public class Audio184858_PlaylistManager extends IntentService
{

	/**
	 * These are volatile because onStartCommand runs on the main thread and cancels these objects
	 * while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives the service. It is set by setCurrentPlaylist and by each successful
	 * load or expand, and read by getCurrentPlaylist, EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value written by setStatus. It is the STATUS extra in error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request in onStartCommand; once set, it stays set for this instance.
	 */
	private volatile boolean cancelled;

	public Audio184858_PlaylistManager()
	{
		super("Audio184858_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
	 * gets DAY_IN_MILLIS instead.
	 */
	static Intent createLoadIntent(Context context, String playlistName)
	{
		final Intent intent = new Intent(
			getActionPrefix() + "action.LOAD",
			null, context, Audio184858_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME",
			playlistName);
		intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L);
		return intent;
	}

	/**
	 * Returns null on a cancel, a failed read, a stale file, a missing file or an IOException. It
	 * sets a matching status for each case except a plain cancel, which the caller reports. Only
	 * on success does it set FRESH and tell AudioService.
	 */
	private Playlist loadPlaylist(
		String playlistName,
		long maxPlaylistAgeMillisecs)
	{
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null)
		{
			return (null);
		}

		Playlist pl = null;
		try
		{
			final long baseTime =
				System.currentTimeMillis();

			this.loader.load(this, playlistName);

			{
				if (this.loader.isCancelled()
					|| this.loader.hasFailed())
				{
					// Could be cancelled before this stage has been reached (the caller reports
					// that); a file that could not be read is a load error
					if (this.loader.hasFailed())
					{
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return (null);
				}

				// Age is measured from when the request started. For example, with a max age of
				// 86,400,000 and a file stamped two days earlier, the age is 172,800,000, so the
				// result is STALE. A timestamp in the future gives a negative age and also counts
				// as stale.
				final long ageMillisecs = baseTime - this.loader.timestamp;
				if (maxPlaylistAgeMillisecs > 0 &&
					(ageMillisecs < 0 || ageMillisecs > maxPlaylistAgeMillisecs))
				{
					this.setStatus(PlaylistStatus.STALE);
					// pl is still null at this point, so a stale playlist reaches the caller as
					// not loaded.
					return (pl);
				}

				pl = this.loader.createPlaylist(this);

				this.setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(pl);
			}
		}
		catch (FileNotFoundException e)
		{
			this.setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return (pl);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException for a
	 * stored string that names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences sp =
			cw.getSharedPreferences(
				"com.mivorio.dev492494.app659723.Audio184858.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains("STATUS"))
			{
				final String statString =
					sp.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statString);
			}
		}
		return (result);
	}

	public static String getActionPrefix()
	{
		return ("com.mivorio.dev492494.app659723.Audio184858.PlaylistManager.");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio184858_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Dispatches on the action string built from getActionPrefix. Every LOAD, EXPAND and SAVE
	 * request ends with exactly one broadcast, except a SAVE that succeeds, which sends
	 * PLAYLIST_SAVED.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (
			(getActionPrefix() + "action.LOAD")
				.equals(action))
			{
				// Requests have come in to Load a Playlist so do that now
				this.setStatus(PlaylistStatus.LOADING);

				final String playlistName = intent.getStringExtra(
					"com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME");
				final long maxPlaylistAgeMillisecs = intent.getLongExtra(
					"com.mivorio.dev492494.app659723.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);

				if (playlistName != null && !"".equals(playlistName))
				{
					Playlist pl =
						this.loadPlaylist(playlistName,
							maxPlaylistAgeMillisecs);
					
					// The cancel check comes before the null check, so a cancel wins even if a
					// playlist was produced. The single ERROR broadcast then carries
					// CANCELLED_LOADING.
					if (this.cancelled ||
						this.loader != null && this.loader.isCancelled() ||
						this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(playlistName, null);
						return;
					}
					else if (pl != null)
					{
						// Send a Broadcast to within the application which indicates
						// that a Playlist has been loaded. Note that the Playlist is
						// just provided by ID; the Playlist itself is available
						// through getCurrentPlaylist()
						if (pl != null)
						{
							final Intent bri = new Intent();
							bri.setAction(getActionPrefix() +
								"broadcast.PLAYLIST_LOADED");
							bri.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast is sent, so receivers
							// that call getCurrentPlaylist find the new playlist.
							currentPlaylist = pl;
							bri.putExtra(
								"com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME",
								playlistName);
							bri.putExtra(
								"com.mivorio.dev492494.app659723.PlaylistManager.extra.PLAYLIST_ID",
								pl.id);
							this.broadcastManager
								.sendBroadcast(bri);
						}
					}
					else
					{
						// Send a Broadcast - error - not loaded
						final Intent bri = new Intent();
						// The STATUS extra tells the receiver why loading failed, for example
						// STALE, NOT_FOUND or ERROR_LOADING.
						bri.setAction(getActionPrefix() +
							"broadcast.PLAYLIST_NOT_LOADED");
						bri.addCategory(Intent.CATEGORY_DEFAULT);
						// Return the Status too so the Caller can tidy up state appropriately
						bri.putExtra(
							"com.mivorio.dev492494.app659723.PlaylistManager.extra.STATUS",
							status.name());
						bri.putExtra(
							"com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME",
							playlistName);
						this.broadcastManager
							.sendBroadcast(bri);
					}
					return;
				}
				// If we get here then no filename was given to load from
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(playlistName, null);
			}
			else if (
			(getActionPrefix() + "action.EXPAND")
				.equals(action))
			{
				// Expanding always works from the static current playlist. A request made before
				// any load or setCurrentPlaylist ends with ERROR_EXPANDING and no ids.
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = Audio184858_PlaylistManager.currentPlaylist;
				if (pl != null)
				{
					final Playlist sourcePlaylist = pl;
					final String sourcePlaylistId = pl.id;
					
					// Each resource id defaults to 0 when its extra is absent. All four ids are
					// passed to getStringArray below.
					final int filesResId =
						intent.getIntExtra(
							"com.mivorio.dev492494.app659723.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId =
						intent.getIntExtra(
							"com.mivorio.dev492494.app659723.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId =
						intent.getIntExtra(
							"com.mivorio.dev492494.app659723.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId =
						intent.getIntExtra(
							"com.mivorio.dev492494.app659723.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFilename =
						intent.getStringExtra(
							"com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so saving can still be
					// requested. savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpanding =
						!"".equals(saveFilename) &&
							intent.getBooleanExtra(
								"com.mivorio.dev492494.app659723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel before expanding ends the request with its one error broadcast.
					do
					{
						// The flag is read once, before the expander exists. A cancel that arrives
						// later is seen through expander.isCancelled after this block.
						if (this.cancelled)
						{
							// Cancelled before expanding started
							this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							this.broadcastError(null, pl.id);
							pl = null;
							return;
						}

						if (pl != null)
						{
							final Resources res = this.getResources();
							if (res != null)
							{
								// The expander is stored in the field before expand runs, so a
								// CANCEL in onStartCommand can reach it through cancel().
								this.expander =
									new Playlist.PlaylistExpander(pl.id, pl.title);
								if (this.expander != null)
								{
									// Load the string arrays which define the tracks for this Playlist.
									// Their order matches each file with its Title, Description & Track Type
									final String[] fileArray =
										res.getStringArray(filesResId);
									final String[] titleArray =
										res.getStringArray(titlesResId);
									final String[] descArray =
										res.getStringArray(descriptionsResId);
									final String[] trackTypeArray =
										res.getStringArray(trackTypesResId);

									this.expander.title = pl.title;
									this.expander.imageUrl = pl.imageUrl;
									this.expander.description = pl.description;
									this.expander.link = pl.link;

									// The expanded playlist replaces pl. The original stays in
									// sourcePlaylist and sourcePlaylistId for the reports below.
									pl = this.expander.expand(
										fileArray, titleArray, descArray, trackTypeArray)
										.build();
								}
								else
								{
									pl = null;
								}
							}
							else
							{
								pl = null;
							}
						}
					}
					while (false);
					
					// Checked after expanding finishes, so a cancel during expand discards the
					// result, even when build returned a playlist.
					if (this.expander != null && this.expander.isCancelled())
					{
						// Bomb out ASAP
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourcePlaylistId);
						return;
					}
					
					if (pl != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);

						// AudioService is given the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
					}
					
					if (pl != null)
					{
						// Send a Broadcast to let everyone know that a new Playlist is ready
						// to be requeried/loaded
						final Intent bri = new Intent();
						bri.setAction(getActionPrefix() +
							"broadcast.PLAYLIST_EXPANDED");
						bri.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current before its id is broadcast. An
						// optional save follows the broadcast and sends its own SAVED or ERROR
						// broadcast.
						currentPlaylist = pl;
						bri.putExtra(
							"com.mivorio.dev492494.app659723.PlaylistManager.extra.PLAYLIST_ID",
							pl.id);
						this.broadcastManager.sendBroadcast(bri);
						
						if (saveAfterExpanding)
						{
							this.savePlaylist(pl, saveFilename);
						}
					}
					else
					{
						// Report the failure to expand
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, sourcePlaylistId);
					}
					return;
				}
				// If we get here then there was no current Playlist to expand
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
			}
			else if (
			(getActionPrefix() + "action.SAVE")
				.equals(action))
			{
				// Requests have come in to Save the current Playlist so do that now
				this.setStatus(PlaylistStatus.SAVING);
				final String saveFilename =
					intent.getStringExtra(
						"com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME");
				// Saves whatever the static field holds. If no playlist is current, savePlaylist
				// reports ERROR_SAVING.
				this.savePlaylist(Audio184858_PlaylistManager.currentPlaylist,
					saveFilename);
			}
			else if ((getActionPrefix() + "action.CANCEL")
				.equals(action))
			{
				// cancelled in onStartCommand()
			}
		}
	}

	// A cancel request is handled here, before it is queued, so that the
	// current Loader or Expander can be told to stop and the Service stopped.
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// The CANCEL intent is still passed to super below, so it is queued too;
			// onHandleIntent then does nothing with it.
			if ((getActionPrefix() + "action.CANCEL")
				.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
				{
					// The loader is stopped by setting its state directly, while the expander is
					// told through its cancel method.
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				
				this.stopSelf();
			}
		}
		return (super.onStartCommand(intent, flags, startId));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is not marked cancelled while a save is in progress. A pending or running
		// expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null &&
				(this.loader.isPending() ||
					this.loader.isRunning()))
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expander != null &&
			(this.expander.isPending() ||
				this.expander.isRunning()))
			this.expander.cancel();
		// Now tear the service down
		super.onDestroy();
	}

	/**
	 * The field and the preference are updated together. Callers set the status before
	 * broadcastError, because that method reads this.status for its STATUS extra.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		this.writeStatus("STATUS", newStatus);
	}
	

	/**
	 * Puts a new loader that wraps pl into the shared loader field and saves through it. A null
	 * playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING plus an
	 * ERROR broadcast with the filename.
	 */
	private void savePlaylist(Playlist pl, String saveFilename)
	{
		if (pl != null)
		{
			if (saveFilename != null && !"".equals(saveFilename))
			{
				this.setStatus(PlaylistStatus.SAVING);
				this.loader = new Playlist.PlaylistLoader(pl);
				if (this.loader != null)
				{
					try
					{
						this.loader.save(this, saveFilename);
						
						this.setStatus(PlaylistStatus.SAVED);

						this.broadcastPlaylistSaved(saveFilename);
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		// If we get here then something went wrong
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(saveFilename, null);
	}
	

	private void broadcastPlaylistSaved(String filename)
	{
		// Send a Broadcast to within the application which indicates
		// that the current Playlist has just been saved
		final Intent bri = new Intent();
		bri.setAction(getActionPrefix() +
			"broadcast.PLAYLIST_SAVED");
		bri.addCategory(Intent.CATEGORY_DEFAULT);
		bri.putExtra(
			"com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(bri);
	}

	/**
	 * commit writes synchronously, unlike apply, so a readStatus call made right after sees the
	 * new value.
	 */
	private void writeStatus(String key, PlaylistStatus stat)
	{
		final SharedPreferences sp =
			this.getSharedPreferences(
				"com.mivorio.dev492494.app659723.Audio184858.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null)
		{
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(key, stat.name());
				editor.commit();
			}
		}	
	}	

	/**
	 * Always carries the current status. The filename and playlist id are added only when they are
	 * non-null, so receivers must allow either extra to be missing.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent bri = new Intent();
		bri.setAction(getActionPrefix() +
			"broadcast.ERROR");
		bri.addCategory(Intent.CATEGORY_DEFAULT);
		bri.putExtra(
			"com.mivorio.dev492494.app659723.PlaylistManager.extra.STATUS",
			this.status.name());
		if (filename != null)
		bri.putExtra(
			"com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME",
			filename);
		if (playlistId != null)
		bri.putExtra(
			"com.mivorio.dev492494.app659723.PlaylistManager.extra.PLAYLIST_ID",
			playlistId);
		this.broadcastManager.sendBroadcast(bri);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return (Audio184858_PlaylistManager.currentPlaylist);
	}


	/**
	 * These helpers read the persisted status rather than the field, so they need no running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper cw)
	{
		return (readStatus(cw) ==
			PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}

}
