/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome twice: as a local broadcast and as a status name persisted to
 * shared preferences, which the static readStatus helpers let other components query without
 * binding. A load reads a file through Playlist.PlaylistLoader, rejects it if it is too old, and
 * keeps the result in the static lastPlaylist. An expand builds a new playlist from lastPlaylist
 * plus four string-array resources and can then save it, while a save writes lastPlaylist. Cancel
 * requests arrive on the main thread in onStartCommand, which flags the service and cancels the
 * current loader or expander; the worker checks for that after its work. Every status change goes
 * through setStatus, which updates the volatile field and the preferences together.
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

@SuppressWarnings("ALL")
public class Audio184880_PlaylistManager extends IntentService
{
    /**
     * Handled in onStartCommand on the main thread, so it takes effect while a queued request is
     * still running.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev492494.app659723.Audio184880.PlaylistManager.action.CANCEL";

    public static final String ACTION_EXPAND = "com.mivorio.dev492494.app659723.Audio184880.PlaylistManager.action.EXPAND";

    public static final String ACTION_LOAD = "com.mivorio.dev492494.app659723.Audio184880.PlaylistManager.action.LOAD";

    public static final String ACTION_SAVE = "com.mivorio.dev492494.app659723.Audio184880.PlaylistManager.action.SAVE";

    /**
     * Each error broadcast carries EXTRA_STATUS, so receivers tell failures apart by the status
     * name rather than by action.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev492494.app659723.Audio184880.PlaylistManager.broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev492494.app659723.Audio184880.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev492494.app659723.Audio184880.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev492494.app659723.Audio184880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev492494.app659723.Audio184880.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The extra keys are private; in the shown code only newLoadIntent writes any of them
     * (filename and max age), and the others are read in onHandleIntent.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_FILENAME = "com.mivorio.dev492494.app659723.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev492494.app659723.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev492494.app659723.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.mivorio.dev492494.app659723.PlaylistManager.extra.STATUS";

    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev492494.app659723.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Name of the private preferences file; PLAYLIST_MANAGER_PREFS_STATUS below is the single key
     * in it that this class reads or writes.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev492494.app659723.Audio184880.PlaylistManager";

    private static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; load and expand replace it and
     * setCurrentPlaylist sets it, while expand and save read it.
     */
    private static Playlist lastPlaylist;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here resets it to false, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for each operation so that onStartCommand and onDestroy cancel whichever expander
     * or loader is current.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader persister;

    /**
     * Mirrors the last persisted status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audio184880_PlaylistManager()
    {
        super("Audio184880_PlaylistManager");
    }

    static Intent newLoadIntent(Context context, String filename)
    {
        // Explicit component intent, so it can only start this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio184880_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the staleness test in loadPlaylist, which applies only when
        // maxAgeInMillis > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        // Reads the persisted value rather than the instance field, so it works from any component
        // with a context, even when no service instance exists.
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if(prefs != null)
        {
            if(prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS))
            {
                String statusString = prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                // The contains check above means the UNKNOWN default passed to getString is not
                // reached in practice.
                returnStatus = PlaylistStatus.valueOf(statusString);
            }
        }
        return returnStatus;
    }
    public static String getPrefix()
    {
        return "com.mivorio.dev492494.app659723.Audio184880.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null unless the file loads fresh. Missing files, IO errors and stale data each set
     * their own status, and so does a failed load. A cancelled load sets no status here, so the
     * caller's status stays.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis)
    {
        // A fresh loader per call, published through the volatile field so a cancel from the main
        // thread targets this load.
        persister = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(persister != null)
        {
            try
            {
                // Sampled before the load, so age is measured from the start of the read. With the
                // 86,400,000 ms default and a timestamp 90,000,000 ms before now, age exceeds the
                // limit and the result is STALE, returning null.
                long now = System.currentTimeMillis();
                persister.load(this, filename);
                if(!persister.isCancelled() && !persister.hasFailed())
                {
                    long age = now - persister.timestamp;
                    // A negative age, meaning a timestamp after now, also counts as stale.
                    if((maxAgeInMillis > 0) && ((age < 0) || (age > maxAgeInMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = persister.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if(persister.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING; the error
        // broadcast includes the filename only if it is non-null.
        if((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a new loader used for writing, and replaces the field so
            // onDestroy can see a save in progress through the SAVING status.
            persister = new Playlist.PlaylistLoader(playlist);
            if(persister == null)
            {
                return;
            }

            try
            {
                persister.save(this, filename);
                // SAVED is persisted before the broadcast, so receivers reading the status see the
                // final value.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread and blocks until the write
                // finishes.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus inStatus)
    {
        // The field and the preferences change together; the broadcast helpers read the field, so
        // call this before them.
        status = inStatus;
        saveStatus(PLAYLIST_MANAGER_PREFS_STATUS, inStatus);
    }

    private void broadcastError(String filename, String currentId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(currentId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, currentId);
        }
        // Local broadcasts stay inside this process; broadcastManager is set in onCreate, before
        // any request is handled.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @SuppressWarnings("unused")
    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast helper has a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone. Otherwise, a loader that is running or pending is
        // marked CANCELLED directly through its state field.
        if((status != PlaylistStatus.SAVING) && (persister != null))
        {
            if(persister.isRunning() || persister.isPending())
            {
                persister.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // A live expander is cancelled so the worker's isCancelled check reports
        // CANCELLED_EXPANDING.
        if((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel requests are handled here rather than queued behind the work in onHandleIntent.
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                // onHandleIntent checks this flag after a load and before an expand.
                cancelled = true;
                if(persister != null)
                {
                    persister.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent still passes through super.onStartCommand and is queued for
        // onHandleIntent, which has no branch for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @SuppressWarnings("unused")
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default, 86,400,000 ms, applies only when the extra is absent;
                // newLoadIntent always sets 0.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // Cancellation is checked after the load and overrides any status loadPlaylist
                    // set. An expander left from an earlier expand in this instance also counts if
                    // it was cancelled.
                    if(cancelled || ((persister != null) && persister.isCancelled()) ||
                            ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if(playlist == null)
                    {
                        // This broadcast carries whatever status loadPlaylist left, such as
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so a receiver can fetch it through
                            // getCurrentPlaylist and match it by the id extra.
                            lastPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken into a local variable so that a concurrent setCurrentPlaylist cannot
                // change the playlist during the expand.
                final Playlist originalPlaylist = lastPlaylist;
                if(originalPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    final String currentId = originalPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // Checks for an early cancel before any resources are read.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else
                    {
                        if(originalPlaylist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                // The new expander copies the original's id and title; the lines
                                // below copy its description, link, author and image URL.
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                                if(expander != null)
                                {
                                    String files[] = resources.getStringArray(filesResId);
                                    String titles[] = resources.getStringArray(titlesResId);
                                    String descriptions[] = resources.getStringArray(descriptionsResId);
                                    String trackTypes[] = resources.getStringArray(trackTypesResId);
                                    expander.description = originalPlaylist.description;
                                    expander.link = originalPlaylist.link;
                                    expander.author = originalPlaylist.author;
                                    expander.imageUrl = originalPlaylist.imageUrl;

                                    // The four arrays are passed in a fixed order: files, titles,
                                    // descriptions, then track types.
                                    expandedPlaylist = expander.expand(files, titles, descriptions,
                                                                  trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during the expand takes precedence over any built result, which is
                    // then discarded.
                    if((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                    }
                    else
                    {
                        if(expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the original playlist, not the expanded one.
                            AudioService.onPlaylistExpanded(originalPlaylist);
                            if(expandedPlaylist != null)
                            {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // From here on, lastPlaylist is the expanded playlist, so a later
                                // save or expand works on it.
                                lastPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            if(save)
                            {
                                // The save runs after the expanded broadcast, so the status moves
                                // EXPANDED, SAVING, then SAVED or ERROR_SAVING, and the saved
                                // broadcast follows the expanded one.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentId);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever lastPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            }
        }
    }
}
