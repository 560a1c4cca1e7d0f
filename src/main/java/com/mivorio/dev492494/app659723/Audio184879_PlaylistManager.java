/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, and reports each
 * outcome through local broadcasts. Callers send intents whose action selects the work, and
 * onHandleIntent dispatches to loadPlaylist, the inline expand branch, or savePlaylist. Every
 * status change goes through updateStatus, which keeps the in-memory field and a
 * shared-preferences entry in step, so other components can query progress through the static
 * readStatus and is* helpers. The static currentPlaylist is shared state: loading and expanding
 * set it, and expanding and saving read it. Cancel intents are acted on in onStartCommand on the
 * main thread while the worker may be busy, which is why the task fields and flags are volatile.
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

public class Audio184879_PlaylistManager extends IntentService {

    // status values
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Used for both loading and saving; onStartCommand and onDestroy may set its state to
     * CANCELLED from the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Assigned only by a cancel intent in onStartCommand. It is checked after a load and before an
     * expansion starts.
     */
    private volatile boolean cancelled;

    // cache the current playlist in a static member
    private static Playlist currentPlaylist;

    // input: action to be performed, one of:
    private static final String A_LOAD = "com.mivorio.dev492494.app659723.Audio184879.PlaylistManager.action.LOAD";
    private static final String A_EXPAND = "com.mivorio.dev492494.app659723.Audio184879.PlaylistManager.action.EXPAND";
    private static final String A_SAVE = "com.mivorio.dev492494.app659723.Audio184879.PlaylistManager.action.SAVE";
    private static final String A_CANCEL = "com.mivorio.dev492494.app659723.Audio184879.PlaylistManager.action.CANCEL";

    // load and save: the name of the file to access
    private static final String E_FILENAME = "com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME";

    // load: maximum age (in milliseconds) of the stored playlist before it is considered stale
    // set to 0 to skip the age check
    private static final String E_MAX_AGE_MILLISECS = "com.mivorio.dev492494.app659723.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // expand: resource ids for resources with the playlist files, titles, descriptions and track types
    private static final String E_FILES_RES_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.FILES_RES_ID";
    private static final String E_TITLES_RES_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.TITLES_RES_ID";
    private static final String E_DESCRIPTIONS_RES_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String E_TRACK_TYPES_RES_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // expand: boolean to indicate whether playlist should be saved to disk after expanding
    private static final String E_SAVE_AFTER_EXPANDING = "com.mivorio.dev492494.app659723.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // extras of the broadcasts
    private static final String E_STATUS = "com.mivorio.dev492494.app659723.PlaylistManager.extra.STATUS";
    /**
     * Carries the playlist id in the expanded broadcast and, when known, in error broadcasts.
     */
    private static final String E_PLAYLIST_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.PLAYLIST_ID";
    // prefix shared by the broadcast actions
    private static final String B_ACTION_PREFIX = "com.mivorio.dev492494.app659723.Audio184879.PlaylistManager.";
    // broadcast actions
    private static final String B_ERROR = B_ACTION_PREFIX + "broadcast.ERROR";
    private static final String B_EXPANDED = B_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    // broadcast an intent when a playlist loaded or saved
    private static final String B_LOADED = B_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist, for example because it was stale or not found; the
     * extra holds the status explaining why.
     */
    private static final String B_NOT_LOADED = B_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String B_SAVED = B_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // shared preferences file and key holding the status
    private static final String SP_PLAYLIST_MANAGER = "com.mivorio.dev492494.app659723.Audio184879.PlaylistManager";
    /**
     * The stored value is a PlaylistStatus name, and readStatus parses it back with valueOf.
     */
    private static final String SP_STATUS = "STATUS";

    //required default constructor
    public Audio184879_PlaylistManager() {
        super("Audio184879_PlaylistManager");
    }

    // build the intent that can be used to invoke this Service
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service. A max age of 0 disables the staleness check;
        // onHandleIntent would otherwise default to one day when the extra is absent.
        Intent intent = new Intent(A_LOAD, null, context, Audio184879_PlaylistManager.class);
        intent.putExtra(E_FILENAME, filename);
        intent.putExtra(E_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    // load the playlist from the given file
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null for a stale, missing, failed or cancelled load; the caller uses null to
        // pick the not-loaded broadcast.
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // The time is taken before loading, so the duration of the load does not count
                // towards the playlist's age.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    // check playlist age, a playlist that is too old is not loaded
                    long ageMillis = now - loadTask.timestamp;
                    // For example, with a max age of 86,400,000 ms (a day) and a timestamp
                    // 90,000,000 ms before now, the age exceeds the limit and the playlist is
                    // stale. A timestamp in the future gives a negative age and is also treated as
                    // stale.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loadTask.createPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, but currentPlaylist is only replaced later by
                    // broadcastLoaded.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loadTask.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, since FileNotFoundException is
                // a subclass of it.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Takes any ContextWrapper, so activities and other services can read the status without
     * binding. A missing key yields UNKNOWN, and a stored string that is not an enum name makes
     * valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SP_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.contains(SP_STATUS)
                ? PlaylistStatus.valueOf(sharedPreferences.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()))
                : PlaylistStatus.UNKNOWN;
    }

    /**
     * Lets receivers match all of this service's broadcast actions by their shared prefix.
     */
    public static String getActionPrefix() {
        return B_ACTION_PREFIX;
    }

    /**
     * Sets the playlist that later expand and save actions operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // save the playlist to the given file
    private void savePlaylist(Playlist playlist, String filename) {
        // An invalid input is reported as a save error; when the filename is null, the error
        // intent carries no filename extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // The loader is built around an existing playlist so it can write it out. Because loadTask
        // is reused, onDestroy leaves it alone while the status is SAVING.
        loadTask = new Playlist.PlaylistLoader(playlist);
        if (loadTask != null) {
            try {
                loadTask.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every transition goes through here, so the persisted value seen by readStatus always matches
     * the field.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(SP_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(B_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // set the filename in the intent
        intent.putExtra(E_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(SP_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(B_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Each caller sets the status first, so receivers learn which stage failed or was
        // cancelled.
        intent.putExtra(E_STATUS, status.name());
        // optionally set the filename or playlist id in the intent
        if (filename != null) {
            intent.putExtra(E_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(E_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they reflect the last
     * transition recorded by any instance of the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus ps = readStatus(contextWrapper);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus ps = readStatus(contextWrapper);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        // Every broadcast method uses broadcastManager, so it must be set before any intent is
        // handled.
        super.onCreate();
        // Get a handle to the LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //double check that there are no loadTasks running (unless saving)
        if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isRunning() || loadTask.isPending()))
            loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        //double check that there are no expandTasks running
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
            expandTask.cancel();
        super.onDestroy();
    }

    //executed asynchronously on a background thread
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (A_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(E_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                long maxAgeMillis = intent.getLongExtra(E_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    // can't load a playlist if the filename is invalid
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of these three cancellation signals takes precedence over a loaded
                    // playlist, so broadcastLoaded is skipped and currentPlaylist keeps its
                    // previous value.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastLoaded(filename, playlist);
                    } else {
                        broadcastNotLoaded(filename);
                    }
                }
            } else if (A_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                boolean expanded = false;
                // Working on a local copy of the static field means a concurrent
                // setCurrentPlaylist cannot swap the playlist midway through expansion.
                Playlist current = currentPlaylist;
                String id = current != null ? current.id : null;
                if (current == null) {
                    // can't expand a playlist if currentPlaylist is null
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Each id must name a string-array resource, because all four are passed to
                    // getStringArray below.
                    int filesResId = intent.getIntExtra(E_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(E_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(E_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(E_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(E_FILENAME);
                    // The playlist is saved only when the extra is true and the filename is not
                    // empty. A null filename passes this test, and savePlaylist then records
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(E_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    Resources resources = null;
                    // A cancel that arrived before expansion exits before any resources are read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        resources = getResources();
                        if (resources != null) {
                            expandTask = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expandTask != null) {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descr[] = resources.getStringArray(descriptionsResId);
                                String types[] = resources.getStringArray(trackTypesResId);
                                // Carries the description, image, author and link over
                                // from the current playlist to the expander.
                                expandTask.description = current.description;
                                expandTask.imageUrl = current.imageUrl;
                                expandTask.author = current.author;
                                expandTask.link = current.link;
                                // expand takes the four arrays, and build produces the new
                                // playlist.
                                expandedPlaylist = expandTask.expand(files, titles, descr, types).build();
                            }
                        }
                    }
                    // A cancellation during expansion wins over any result that was produced.
                    if (expandTask != null && expandTask.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (expandedPlaylist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            expanded = true;
                            // update audio service
                            AudioService.onPlaylistExpanded(current);
                            if (expandedPlaylist != null) {
                                broadcastExpanded(expandedPlaylist);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                        // Saving runs only after a successful expansion. savePlaylist then
                        // overwrites the status with SAVING followed by SAVED or ERROR_SAVING, so
                        // EXPANDED does not remain the final stored status.
                        if (expanded && saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (A_SAVE.equals(action)) {
                // If currentPlaylist is null, savePlaylist turns this into ERROR_SAVING and an
                // error broadcast.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(E_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (A_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        } // else no intent received or no action given
    }

    private void broadcastExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(B_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before the broadcast, so receivers calling
        // getCurrentPlaylist see the expanded playlist.
        currentPlaylist = playlist;
        intent.putExtra(E_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the task
        // that is running now instead of waiting behind it.
        if (intent != null && A_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loadTask != null)
                loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expandTask != null)
                expandTask.cancel();
            stopSelf();
        }
        // The super call still queues the intent, so the cancel action also reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(B_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so receivers of the loaded broadcast can fetch
        // the new playlist at once.
        currentPlaylist = playlist;
        // set the filename in the intent
        intent.putExtra(E_FILENAME, filename);
        intent.putExtra(E_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(B_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra(E_STATUS, status.name());
        // set the filename in the intent
        intent.putExtra(E_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
