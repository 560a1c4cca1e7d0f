/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through a status value and local broadcasts. onStartCommand sees each intent first,
 * on the main thread, so a CANCEL can set a flag and cancel the active loader or expander while
 * the worker is still busy. onHandleIntent then handles the queued intents in order. Every status
 * change goes through setStatus, which keeps it in a volatile field and in shared preferences, so
 * the static status queries read the last written status from any context. The working playlist is
 * a static field shared across instances: LOAD sets it, EXPAND reads and replaces it, and SAVE
 * writes it out.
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

public class Audio184859_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names all begin with getActionPrefix(). The extra keys below use a
     * different prefix without the Audio184859 segment, so they can't be built from it.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev492494.app659723.Audio184859.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev492494.app659723.Audio184859.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.mivorio.dev492494.app659723.Audio184859.PlaylistManager.action.SAVE";

    /**
     * Handled in onStartCommand before the intent is queued; when onHandleIntent reaches it,
     * nothing happens.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev492494.app659723.Audio184859.PlaylistManager.action.CANCEL";
    
    private static final String EXTRA_FILENAME = "com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME";
    
    /**
     * Read as a long. A missing extra defaults to one day, and zero or less accepts a file of any
     * age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev492494.app659723.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Honoured only when the file name extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev492494.app659723.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String EXTRA_STATUS = "com.mivorio.dev492494.app659723.PlaylistManager.extra.STATUS";

    /**
     * Also the name of the shared-preferences file that holds the status under the key STATUS.
     */
    private static final String PACKAGE_NAME = "com.mivorio.dev492494.app659723.Audio184859.PlaylistManager";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev492494.app659723.Audio184859.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev492494.app659723.Audio184859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev492494.app659723.Audio184859.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * 24 × 60 × 60 × 1000. This is the maximum age used for LOAD intents that carry no age extra.
     */
    private static final long MILLISECS_PER_DAY = 86400000;
    
    
    /**
     * Static, so it outlives each service instance within the process. LOAD and EXPAND write it on
     * the worker thread, and setCurrentPlaylist can write it from any caller.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     * The static queries read the persisted copy, not this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL and never cleared, so every later LOAD or EXPAND this instance handles ends
     * as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save; main-thread cancellation marks whichever loader is
     * current.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept after an expansion finishes, so a later LOAD in this instance counts as cancelled if
     * this expander was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Builds an explicit LOAD intent with a maximum age of 0, so the file is accepted whatever its
     * age. The literal names match ACTION_LOAD, EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS.
     */
    static android.content.Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev492494.app659723.Audio184859.PlaylistManager.action.LOAD");
        intent.setClass(context, Audio184859_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
   
    /**
     * Returns null unless the file is opened, within age and read. After a cancelled open the
     * status stays as the caller set it; a file that cannot be read is ERROR_LOADING. Example:
     * with a max age of 86,400,000, a file changed 7,200,000 ms before the start is FRESH. A file
     * changed after the start gives a negative age and is STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (loader != null) {
            try {
                long startLoadTime = System.currentTimeMillis();

                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = startLoadTime - loader.timestamp;
                    // A max age of zero or less accepts a file of any age
                    if (maxAgeMilliSecs <= 0L || (fileAge >= 0L && (fileAge <= maxAgeMilliSecs))) {
                        loadedPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation and sets the shared playlist.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfE) {
                // FileNotFoundException extends IOException, so it must be caught first to get
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioE) {
                ioE.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }
    
    /**
     * Reads the persisted status, so it works from any context and after the service has stopped.
     * A LOADING or EXPANDING status left by a process that ended stays until the next write. The
     * stored name must match a PlaylistStatus constant, because Enum.valueOf throws otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev492494.app659723.Audio184859.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
            	returnStatus = Enum.valueOf(PlaylistStatus.class, prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return returnStatus;
    }
    
    /**
     * Returns PACKAGE_NAME plus a dot, e.g. the part of ACTION_LOAD before "action.LOAD".
     */
    public static String getActionPrefix() {
    	return PACKAGE_NAME + ".";
    }
    
    /**
     * Replaces the playlist that EXPAND expands and SAVE writes. A later LOAD or EXPAND on the
     * worker thread can overwrite it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty file name, goes straight to ERROR_SAVING with an error
     * broadcast. An IOException from save ends the same way, and success ends as SAVED with a
     * saved broadcast. SAVING is set first so that onDestroy leaves the loader alone during the
     * write.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(fileName);
                return;
            } catch (IOException ioE) {
                ioE.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }
    
    /**
     * Keeps the field and the stored copy in step. The stored write uses commit, which blocks
     * until it is done, so a status query made afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        putStatus("STATUS", newStatus);
    }
    
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process hear it; it carries
     * just the file name.
     */
    private void sendSavedBroadcast(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev492494.app659723.Audio184859.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void putStatus(String prefsKey, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev492494.app659723.Audio184859.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(prefsKey, playlistStatus.name());
                prefsEdit.commit();
            }
        }
    }
    
    /**
     * Carries the status at the time of the call, which is why every caller sets the failure
     * status first. The file name and playlist ID extras are added only when they are non-null.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev492494.app659723.Audio184859.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio184859_PlaylistManager() {
        super("Audio184859_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
        
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Like isExpanding and isSavingOrExpanding, this reads the persisted status rather than an
     * instance field.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextwrapper) {
        final PlaylistStatus status = getStatus(contextwrapper);
        if (!status.equals(PlaylistStatus.LOADING) && !status.equals(PlaylistStatus.EXPANDING)) {
            return false;
        }
        return true;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            return true;
        }
        return false;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent is handled, and every broadcast goes
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled, so its write can finish. A pending or
        // running load is marked CANCELLED, and a pending or running expansion is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
       
        if (intent != null) {
            final String action = intent.getAction();
            // The status stays LOADING during the read. loadPlaylist moves it to FRESH, STALE,
            // NOT_FOUND or ERROR_LOADING, or leaves it unchanged if the loader was cancelled.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Cancellation wins over any result, even a loaded playlist. It can come from
                    // the instance flag, a cancelled loader, or an expander left cancelled by an
                    // earlier EXPAND in this instance.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null){
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // The shared playlist is replaced only after the cancellation
                                // check has passed.
                                currentPlaylist = loadedPlaylist;
                                loadedIntent.putExtra("com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME", fileName);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                this.broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Covers STALE, NOT_FOUND and ERROR_LOADING (also when the loader
                            // failed after opening). The status extra tells receivers which.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            this.broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        // Overrides FRESH or STALE if loadPlaylist had already set one of them.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    }
                } else {
                    // A null or empty file name never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a shared playlist, EXPAND ends at ERROR_EXPANDING with an error
                // broadcast that has neither file name nor ID.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    boolean saveAfterExpanding = false;
                    String playlistId = currentPlaylist.id;
                    // Each ID must name a string-array resource, because Resources.getStringArray
                    // throws NotFoundException when it does not.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // A null file name passes this test, and savePlaylist then ends at
                    // ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist = null;
                    // A CANCEL seen before this point stops the expansion before any resource is
                    // read.
                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                    	Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts from the playlist's id and title, then copies
                            // its description, image URL, author and link before adding tracks
                            // from the four arrays.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                final String[] fileStrings = resources.getStringArray(filesResId);
                                final String[] titleStrings = resources.getStringArray(titlesResId);
                                final String[] descStrings = resources.getStringArray(descriptionsResId);
                                final String[] typeStrings = resources.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.link = currentPlaylist.link;
                                expandedPlaylist = expander.expand(fileStrings, titleStrings, descStrings, typeStrings).build();
                            }
                        }
                    }
                    // A cancel that lands during expand outranks the result, even if a playlist
                    // was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the playlist as it was before expansion; the
                        // shared field is replaced just below.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expandedPlaylist != null){
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        	// Qualified with the class name because the local currentPlaylist
                        	// shadows the static field.
                        	Audio184859_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else {
                            // Reached when resources were unavailable or build returned null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and deals with a missing playlist or file name.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, while onHandleIntent may still be busy
        // with an earlier one. This is how a CANCEL reaches a load or expansion that is already
        // running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping leads to onDestroy, which cancels the loader and expander again if either
            // is still pending or running.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
