/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through in-process local broadcasts. Each step records a
 * PlaylistStatus both in the volatile status field and in private SharedPreferences, so other
 * components can poll it through the static readStatus helpers without binding to the service. A
 * successfully loaded or expanded playlist is published in the static currentPlaylist, which later
 * expand and save intents read, so one of them must succeed (or setCurrentPlaylist be called)
 * before those can work. Cancellation arrives through onStartCommand on the main thread, which
 * flags the running loader or expander and the cancelled field that the worker checks.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio184866_PlaylistManager extends IntentService {

  /**
   * Action names, broadcast names and the preferences file share this prefix, while extras use
   * extraPrefix, so senders and receivers must build extra keys from these exact constants.
   */
  private static final String actionPrefix = "com.mivorio.dev492494.app659723.Audio184866.PlaylistManager.";
  private static final String PREFS_NAME = "com.mivorio.dev492494.app659723.Audio184866.PlaylistManager";
  private static final String extraPrefix = "com.mivorio.dev492494.app659723.PlaylistManager.";
  // extras
  private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
  private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
  // actions
  private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
  private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
  private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
  private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
  // broadcasts
  private static final String BROADCAST_ACTION_ERROR =
        actionPrefix + "broadcast.ERROR";
  private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
        actionPrefix + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
        actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
        actionPrefix + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
        actionPrefix + "broadcast.PLAYLIST_EXPANDED";

  /**
   * Static, so the playlist outlives any one service instance and is shared with the static
   * accessors; the worker thread replaces it after a successful load or expand.
   */
  private static Playlist currentPlaylist;

  /* for handling communication with UI thread */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Written by onStartCommand on the main thread and read by the worker, hence volatile; nothing
   * clears it, so once set, loads and expands that pass their input checks in this instance end as
   * cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Hold the task the worker is running so onStartCommand and onDestroy, on the main thread, can
   * cancel it; savePlaylist also stores its saving loader in loadTask.
   */
  private volatile Playlist.PlaylistLoader loadTask;
  private volatile Playlist.PlaylistExpander expandTask;

  private LocalBroadcastManager broadcastManager;

  /**
   * IntentService uses this name for its worker thread.
   */
  public Audio184866_PlaylistManager() {
    super("Audio184866_PlaylistManager");
  }

  // intent builders
  static Intent buildLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the
        // file however old it is; intents lacking the extra get the one-day default in
        // onHandleIntent instead.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio184866_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  /**
   * Returns the playlist only when the loader finished without failure or cancellation and, if
   * maxAgeMillisecs is positive, the saved timestamp is no older than that; otherwise it returns
   * null with the reason left in status (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
   * cancelled).
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    loadTask = new Playlist.PlaylistLoader();
    if (loadTask != null) {
      try {
        // The clock is read before loading, so the time spent loading does not count toward the
        // age.
        long now = System.currentTimeMillis();
        loadTask.load(this, filename);
        if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
          long age = now - loadTask.timestamp;
          // A negative age means the timestamp lies in the future and also counts as stale.
          // Example: with the default 86,400,000 ms, a file stamped 90,000,000 ms before now is
          // STALE, while one stamped 3,600,000 ms before now loads.
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loadTask.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent checks for cancellation and
            // publishes the playlist as currentPlaylist.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loadTask.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // Caught before its superclass IOException so a missing file reports NOT_FOUND rather than
        // ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  // status accessors
  static PlaylistStatus readStatus(ContextWrapper cw) {
    // Reads the value persisted by saveStatus, so callers in other components see the worker's
    // latest step; UNKNOWN comes back when nothing has been stored yet.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    // valueOf throws IllegalArgumentException if the stored text is not the name of a
    // PlaylistStatus constant.
    if (prefs != null && prefs.contains("STATUS"))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  public static String getActionPrefix() {
    return actionPrefix;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
   * broadcast carrying whatever filename was passed.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Keeping the saver in loadTask lets onStartCommand mark it CANCELLED, while onDestroy
      // leaves loaders alone whenever status is SAVING.
      loadTask = new Playlist.PlaylistLoader(playlist);
      if (loadTask != null) {
        try {
          loadTask.save(this, filename);
          // SAVED is stored before the broadcast so a receiver calling readStatus already sees it.
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
    else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Keeps the field and the persisted copy in step; broadcastError reads the field, so set the
   * status before broadcasting an error.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }

  // broadcasts
  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void saveStatus(String attribute, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // commit() writes synchronously on the worker thread, so the status is stored before the
        // next step runs.
        editor.putString(attribute, status.name()).commit();
      }
    }
  }

  /**
   * The STATUS extra carries the current status field, which is how receivers tell which operation
   * failed or was cancelled; filename and playlist ID are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These checks read the persisted status, so they report the last step written by any instance,
   * even one since destroyed.
   */
  static boolean isExpanding(ContextWrapper cw) {
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Obtained here because the service has no usable Context until onCreate.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // cancel any tasks in progress
    if (status != PlaylistStatus.SAVING && loadTask != null &&
          (loadTask.isPending() || loadTask.isRunning())) {
      // A pending or running loader is marked CANCELLED unless a save is in progress, leaving a
      // save to finish; the expander is cancelled either way.
      loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((expandTask != null && (expandTask.isPending() || expandTask.isRunning()))) {
      expandTask.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Runs on the worker thread; each branch sets its starting status first so pollers see the
    // step begin, then reports the outcome by broadcast.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; buildLoadIntent always
        // sends 0 instead.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        Playlist playlist = null;
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillisecs);
          // abort the load if we or one of the tasks were cancelled
          if (cancelled || (loadTask != null && loadTask.isCancelled()) ||
                  (expandTask != null && expandTask.isCancelled())) {
            // Any cancel signal wins over a finished load: the playlist is dropped unpublished and
            // receivers get an error broadcast with CANCELLED_LOADING.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Published before the broadcast so receivers calling getCurrentPlaylist get the new
              // playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }

            return;
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // playlist is null here (the load failed or the playlist was stale),
        // so send out a PLAYLIST_NOT_LOADED notification
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING (also
        // when the loader failed without throwing).
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion builds on the playlist left by an earlier load or setCurrentPlaylist; with
        // none it fails at once.
        Playlist originalPlaylist = currentPlaylist;
        if (originalPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = originalPlaylist.id;
        // Each resource ID defaults to 0 when its extra is absent; Resources.getStringArray throws
        // Resources.NotFoundException for an ID that names no array.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes the empty check, so save can be true; savePlaylist then rejects
        // the null name with ERROR_SAVING.
        boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist expandedPlaylist = null;

        // A cancel that came in before this intent was handled stops the expand before any
        // resources are read.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylist.id);
          return;
        } else {

          Resources resources = getResources();
          if (resources != null) {

            // The expander copies the original's ID, title, description, image URL, author and
            // link; expand takes the files, titles, descriptions and track types arrays in that
            // order, and build yields the new playlist.
            expandTask = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

            if (expandTask != null) {
              expandTask.description = originalPlaylist.description;
              expandTask.imageUrl = originalPlaylist.imageUrl;
              expandTask.author = originalPlaylist.author;
              expandTask.link = originalPlaylist.link;
              expandedPlaylist = expandTask.expand(
                      resources.getStringArray(filesResId),
                      resources.getStringArray(titlesResId),
                      resources.getStringArray(descriptionsResId),
                      resources.getStringArray(trackTypesResId)).build();
            }
          }
        }

        // A cancel during expansion discards any playlist that was built.
        if (expandTask != null && expandTask.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } else if (expandedPlaylist != null) {
          // EXPANDED is stored even when a save follows, which then moves the status on to SAVING
          // and then SAVED or ERROR_SAVING, giving a second broadcast.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(originalPlaylist);
          if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // the expanded playlist becomes the current one
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          if (save) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // handle cancellation here
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // Runs on the main thread before the intent is queued, so a cancel acts while the worker is
      // still busy with an earlier intent; the intent still goes to super and later reaches the
      // empty ACTION_CANCEL branch.
      cancelled = true;
      // signal the loader to cancel
      if (loadTask != null)
        loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      // and the expander
      if (expandTask != null) {
        expandTask.cancel();
      }
      // Stopping the service leads to onDestroy, which cancels any task still pending or running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
