/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests act at once from onStartCommand on the main thread. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll it through getStatus and the is... helpers without binding to the service. Results go
 * out as local broadcasts whose extras carry the filename, the playlist id or the status name. A
 * loaded or expanded playlist is kept in a static field that save and expand both read, so those
 * requests depend on an earlier load or setCurrentPlaylist call.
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
 * Carries out playlist actions in a background thread, and reports back on the resulting status.
 * Other activities and services can check the status to detect the cases where a 
 * playlist is currently loading, expanding, saving, etc.
 * 
 * Also provides for broadcasting certain actions to interested parties in the same app.
 */
public class Audio184861_PlaylistManager extends IntentService {
    /**
     * Created in onCreate; every result and error broadcast goes through it, so delivery stays
     * within this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Shared by every action string below and returned by getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev492494.app659723.Audio184861.PlaylistManager.";
    
    /**
     * The action.* strings are requests handled by onHandleIntent or onStartCommand; the
     * broadcast.* strings are results this service sends.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD"; 
    private static final String ACTION_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED"; 
    private static final String ACTION_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
    
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    
    private static final String ACTION_ERROR = ACTION_PREFIX+"broadcast.ERROR";
   
    /**
     * Extra keys use their own prefix, which differs from ACTION_PREFIX.
     */
    private static final String PLAYLIST_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS = "com.mivorio.dev492494.app659723.PlaylistManager.extra.STATUS";
    private static final String FILENAME = "com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; a value of 0 or less turns off the staleness check in loadPlaylist.
     */
    private static final String MAX_AGE_MS = "com.mivorio.dev492494.app659723.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource ids name string arrays read during expansion and default to 0 when the
     * extra is absent.
     */
    private static final String FILES_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCS_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TYPES_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev492494.app659723.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file that holds the status string under STATUS_KEY, written by
     * saveStatus and read by getStatus.
     */
    private static final String SP_NAME = "com.mivorio.dev492494.app659723.Audio184861.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    
    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio184861_PlaylistManager() {
        super("Audio184861_PlaylistManager");
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio184861_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // Passing 0 turns off the age check; without this extra, onHandleIntent would default to
        // one day.
        intent.putExtra(MAX_AGE_MS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed; all but
     * the cancelled case set a status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist;
        try {
            // Stored in the volatile field so that onStartCommand and onDestroy can mark it
            // cancelled while load runs on the worker thread.
            loader = new Playlist.PlaylistLoader();
        
            if (loader != null) {
                //Load it:
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Runs on the worker thread, after FRESH is recorded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    // A cancelled load leaves the status to onHandleIntent, which detects it from
                    // the loader; a file that could not be read is a load error.
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    playlist = null;
                }
            } else {
                playlist = null;
            }
        } catch (FileNotFoundException exception) {
            //This is normal:
            setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;
        } catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            playlist = null;
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status rather than the field, so any context gets the value, and UNKNOWN
     * is returned until the first setStatus; the stored string is always an enum name written by
     * saveStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Static, so it outlives this service instance; load and expand replace it only on success,
     * and save and expand read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast put its name in
     * the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request in onStartCommand and checked by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
     * playlist is wrapped in a new loader, which is kept in the field while it saves, and a
     * successful write broadcasts SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory field and the preferences together, so the broadcasts and the pollers
     * see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);

    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME,filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, a poll from another
                // component sees the new status; this runs on the worker thread or during a short
                // main-thread call.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers must set the status before calling;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist; 
    }
    
    /**
     * All three checks read the persisted status, so they reflect the last recorded step even
     * while no request is being handled.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING); 
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any onHandleIntent call can broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save is left to finish, but a pending or running load is marked cancelled; an active
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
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
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so pollers see activity at
                // once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always sets it to
                // 0.
                long maxAge = intent.getLongExtra(MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancellation seen here wins even if loadPlaylist returned a playlist,
                    // giving CANCELLED_LOADING and no LOADED broadcast.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction(ACTION_LOADED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on a successful, non-stale
                                // load.
                                currentPlaylist = playlist;
                                newIntent.putExtra(FILENAME, filename);
                                newIntent.putExtra(PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(newIntent);
                            }
                        } else {
                            // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why no playlist came.
                            Intent newIntent = new Intent();
                            newIntent.setAction(ACTION_NOT_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra(STATUS, status.name());
                            newIntent.putExtra(FILENAME, filename);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                boolean shouldSave = false;
                String filename = null;
                String playlistId = null;
                Playlist playlist = null;
                Playlist oldPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current shared playlist; when there is none,
                // ERROR_EXPANDING is broadcast with no filename or id.
                oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    int filesId = intent.getIntExtra(FILES_ID, 0);
                    int titlesId = intent.getIntExtra(TITLES_ID, 0);
                    int descsId = intent.getIntExtra(DESCS_ID, 0);
                    int typesId = intent.getIntExtra(TYPES_ID, 0);
                    filename = intent.getStringExtra(FILENAME);
                    // A missing flag or an empty filename disables saving; a null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    shouldSave = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
                    // A cancel that came before the work began ends the request early, with the
                    // old playlist's id in the error.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Kept in the field so a cancel can reach it; the metadata is
                                // copied from the old playlist, and the tracks come from the four
                                // resource arrays.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesId);
                                    String[] titles = res.getStringArray(titlesId);
                                    String[] descs = res.getStringArray(descsId);
                                    String[] types = res.getStringArray(typesId);
                                    expander.description = oldPlaylist.description;
                                    expander.imageUrl = oldPlaylist.imageUrl;
                                    expander.author = oldPlaylist.author;
                                    expander.link = oldPlaylist.link;
                                    playlist = expander.expand(files, titles, descs, types).build();
                                }
                            }
                        }
                    }
                    // A cancel during expand leaves the shared playlist unchanged and reports the
                    // old id.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the old playlist before the shared field
                            // switches to the expanded one.
                            AudioService.onPlaylistExpanded(oldPlaylist);
                            if (playlist != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction(ACTION_EXPANDED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                newIntent.putExtra(PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(newIntent);
                            }
                            // Saving comes after the EXPANDED broadcast and uses the new playlist,
                            // so receivers may see SAVING or SAVED follow EXPANDED.
                            if (shouldSave) {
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
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME);
                // Saves whatever the shared playlist holds at this moment; if it is null,
                // ERROR_SAVING is broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can
        // reach a loader or expander that is busy on the worker thread.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            //Interrupt any loader or expander being carried out:
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() with no start id stops the service even while other requests are queued,
            // and onDestroy then runs its own cancel pass.
            stopSelf();
        }   
        return super.onStartCommand(intent, flags, startId);
    }

}
