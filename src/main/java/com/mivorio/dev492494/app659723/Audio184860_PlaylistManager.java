/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. onStartCommand sees every request first on
 * the main thread: it acts on CANCEL at once and queues the rest for onHandleIntent, which
 * dispatches by action. Each step records a PlaylistStatus through setStatus, which also commits
 * it to shared preferences, so the static query methods can read progress from any context. The
 * static currentPlaylist is the playlist that EXPAND and SAVE work on, and a successful LOAD or
 * EXPAND replaces it, so one of those or setCurrentPlaylist must come first.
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

/**  
* Helps AudioService handle playlists quickly and asynchronously.
* A separate background thread, using IntentService, is used to avoid slowing down the Main Thread.
* Inexpensive calls from the UI onto the main thread can simply send a request to this class and be told of the result via broadcast.
*/

public class Audio184860_PlaylistManager extends IntentService {
	
	/**
	 * Last status set by this instance; error broadcasts copy its name, so setStatus must run
	 * before sendErrorBroadcast.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Loader of the current load or save, kept here so onStartCommand and onDestroy on the main
	 * thread can mark it cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request and not cleared afterwards, so any load or expand this instance
	 * still handles ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives each service instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist; 
	private LocalBroadcastManager broadcastManager;
	
//  Class Constants
	
	private static final String APP_ID = "com.mivorio.dev492494.app659723.Audio184860";
	private static final String MANAGER_ACTION_PREFIX = APP_ID + ".PlaylistManager.action.";
	private static final String MANAGER_BROADCAST_PREFIX = APP_ID + ".PlaylistManager.broadcast.";
	private static final String MANAGER_PREFS_FILE = APP_ID + ".PlaylistManager"; 
	private static final String EXTRA_PREFIX = "com.mivorio.dev492494.app659723.";
	/**
	 * 86,400,000 ms, the max age a LOAD gets when its intent carries no max-age extra.
	 */
	private static final int ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;

//  Actions
	
	private static final String ACTION_LOAD = MANAGER_ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = MANAGER_ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND = MANAGER_ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = MANAGER_ACTION_PREFIX + "CANCEL";
	
//	Extras for Intents
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
//	Broadcasts
	
	private static final String BROADCAST_PLAYLIST_LOADED = MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = MANAGER_BROADCAST_PREFIX + "ERROR";
	
//	Shared Preferences key names
	
	private static final String PREF_STATUS = "STATUS";
	

	/**
	 * The name given to IntentService names its worker thread; status stays UNKNOWN until the
	 * first request sets it.
	 */
	public Audio184860_PlaylistManager() {
		super("Audio184860_PlaylistManager");	
		status = PlaylistStatus.UNKNOWN;
	}
	
	// Static Methods for creating Intents
	
	// Make Intent for loading a playlist
	
	static Intent buildLoadIntent(final Context context, final String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio184860_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
		// accepted.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	
//	Background load from a file.
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
				
		Playlist result = null;
			
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			try
			{
				final long beforeLoad = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled open returns null and leaves the status at LOADING; a failed one is
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from just before the read. With a max age of 86,400,000 and
					// a timestamp two hours earlier, age is 7,200,000 and the playlist is kept. A
					// timestamp later than the start gives a negative age and STALE.
					final long age = beforeLoad - loader.timestamp;
					// If a max age has been specified, make sure it is not too old or a time travel problem!
					if ( ( maxAgeMillis <= 0 ) || ( ( age >= 0 ) && ( age <= maxAgeMillis ) ) ) {
						// A Playlist is built only on this path, and AudioService hears of it
						// before the LOADED broadcast goes out.
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}					
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, apart from the ERROR_LOADING given to other
				// read errors.
				setStatus(PlaylistStatus.NOT_FOUND);		
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}

		return result;
	}
	
	//	Static Status Query Methods
	
	// Read the status from persistent storage
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// With no stored entry the result stays UNKNOWN; otherwise the stored text is an
				// enum name written by writeStatusPref.
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	public static String getActionPrefix() {
		// Common start of every action and broadcast string defined in this class.
		return APP_ID + ".PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist; 
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		
		boolean successful = false;
		// With no playlist, or a null or empty filename, the write is skipped and control falls
		// through to ERROR_SAVING and an error broadcast.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				successful = true;
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}   
		}
		if (!successful) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);	
		}
	}
	
//  Method to set the status, and also write it to persistent storage
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatusPref(PREF_STATUS, newStatus);		
	}
	
	private void sendSavedBroadcast(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	private void writeStatusPref(final String name, final PlaylistStatus playlistStatus) {
		SharedPreferences prefs = getSharedPreferences(MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, playlistStatus.name());
				// commit writes synchronously, so by the time setStatus returns, readStatus in
				// another component can already see the new status.
				editor.commit();
			}
		}
	}
	
	private void sendErrorBroadcast(final String filename, final String playlistId) {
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
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist; 
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}	

	/**
	 * These queries read the persisted status, so they reflect the last step of whichever instance
	 * ran most recently.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every send method uses this in-process manager, so onCreate must run before any
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a write in progress is not
		// marked cancelled when the service is destroyed.
		if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) ) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}		
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}		
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means a one-day limit, while intents from buildLoadIntent carry 0
			// and so have no limit.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
			
	        // LOADING is persisted before this check, so an empty request still passes briefly
	        // through LOADING before ERROR_LOADING.
	        if ( ( filename == null ) || ( "".equals(filename) ) ) {
	        	setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
	        }
	        
			final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
			
			// Checked after the read because a CANCEL can arrive on the main thread during it. The
			// expander test also catches one cancelled during an earlier EXPAND in this instance.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;				
			}
			
        	if ( newPlaylist == null ) {
    			Intent notLoadedIntent = new Intent();
    			notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
    			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
    			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(notLoadedIntent);
    			return;
        	}

			if (newPlaylist != null) { 				
    			Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			// The loaded playlist becomes the target of later EXPAND and SAVE requests.
    			currentPlaylist = newPlaylist;
    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
    			broadcastManager.sendBroadcast(broadcastIntent);							
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlistToExpand = currentPlaylist;
			String playlistId = null;
			Playlist newPlaylist = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			boolean shouldSave = false;
			String filename = "";
        	// EXPAND needs a current playlist; without one it fails at once with ERROR_EXPANDING
        	// and an error broadcast carrying neither filename nor id.
        	if (playlistToExpand != null) {
        		playlistId = playlistToExpand.id;
    			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	
    			filename = intent.getStringExtra(EXTRA_FILENAME);
    			// "".equals(null) is false, so a null filename with the save flag still sets
    			// shouldSave, and savePlaylist then reports ERROR_SAVING.
    			shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);	
				return;
        	}
        	if ( cancelled ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistToExpand.id);
				return;
        	} else if (playlistToExpand != null) {
        		Resources resources = getResources();
        		if (resources != null) {
        			// The expander takes the source playlist's id and title plus the fields copied
        			// below. expand then combines them with the four string-array resources, and
        			// build gives the new playlist.
        			expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
        			if (expander != null) {
        				final String[] songFilenames = resources.getStringArray(filesResId);
        				final String[] titles = resources.getStringArray(titlesResId);
        				final String[] descriptions = resources.getStringArray(descriptionsResId);
        				final String[] trackTypes = resources.getStringArray(trackTypesResId);
        				expander.description = playlistToExpand.description;
        				expander.author = playlistToExpand.author;
        				expander.imageUrl = playlistToExpand.imageUrl;
        				expander.link = playlistToExpand.link;
        				newPlaylist = expander.expand(songFilenames, titles, descriptions, trackTypes)
        							.build();
        			}
        		}
        	}
			// A CANCEL during expand is reported as CANCELLED_EXPANDING, with the source
			// playlist's id, before the null check can report it as an error.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
				return;				
			}
        	if ( newPlaylist == null ) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistId);	
				return;
        	}
        	setStatus(PlaylistStatus.EXPANDED);
        	AudioService.onPlaylistExpanded(playlistToExpand);
			if (newPlaylist != null) { 				
    			Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			// currentPlaylist is replaced before the broadcast, so a receiver calling
    			// getCurrentPlaylist gets the expanded playlist.
    			currentPlaylist = newPlaylist;
    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
    			broadcastManager.sendBroadcast(broadcastIntent);				
			}
			// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED first, then
			// either SAVED or an error.
			if (shouldSave) {
				savePlaylist(newPlaylist, filename);				
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVE writes currentPlaylist as it stands, so a prior LOAD, EXPAND or
			// setCurrentPlaylist decides what is written.
			Playlist playlistToSave = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlistToSave, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		// This runs on the main thread before the request is queued, so a CANCEL takes effect
		// while the worker thread is still busy.
		final String action = (intent == null) ? "" : intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
	        if ( loader != null ) {
	    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        }
	        if ( expander != null ) {
	    		expander.cancel();
	        }
	        stopSelf();
		}
		// CANCEL is still passed to super and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
