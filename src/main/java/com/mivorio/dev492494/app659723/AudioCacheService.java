/*
 * Keeps one in-memory AudioCacheMap for the current cache file name and hands the slow work to
 * other services: AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater are
 * started with intents, and their results come back as local broadcasts to four inner receivers.
 * Those receivers update the shared state, which includes the current map and file name, the
 * in-flight save and load names, the change and save timestamps, the set of pending download URIs
 * and the count that keeps the download notification in the foreground. Callers reach the service
 * through start intents handled in onStartCommand or through the public methods exposed by the
 * binder. onCreate must run first, because it creates the broadcast manager, the notification
 * channel and the receivers. setCurrentFile saves the old map before it switches to a new one.
 */
package com.mivorio.dev492494.app659723;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController. onBind wraps this instance in a ServiceBinder, so bound clients
 * call the public methods below directly on the service object.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    // Intent actions
    public static final String ACTION_START = "com.mivorio.dev492494.app659723.AudioCache.action.START";
    /**
     * onStartCommand accepts ACTION_START and ACTION_SET_ITEM but does no work for them. The other
     * four actions are routed to saveCache, loadCacheFile, enqueueDownload and deleteCachedFile.
     */
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev492494.app659723.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev492494.app659723.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev492494.app659723.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev492494.app659723.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev492494.app659723.AudioCache.action.DELETE";

    // Extra parameters
    public static final String EXTRA_FILENAME = "com.mivorio.dev492494.app659723.extra.FILENAME";
    /**
     * The source URI is the key under which every item is looked up in an AudioCacheMap. It is
     * also echoed in the broadcasts so that listeners can match results to items.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev492494.app659723.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev492494.app659723.extra.TO_PATH";
    /**
     * Read only by ACTION_SAVE_CACHE. When it is true, the save is skipped unless
     * hasChangedSinceSave reports unsaved changes.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev492494.app659723.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev492494.app659723.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev492494.app659723.extra.AUTOPLAY";
    /**
     * Holds a PendingIntent. It is passed through to FileDownloader and sent once the download is
     * recorded as finished, either in FileDownloaderReceiver or in AudioCacheUpdaterReceiver.
     */
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev492494.app659723.extra.AUTOPLAY_INTENT";
    /**
     * Tags each download with the cache file name that was current when it started. The receivers
     * compare this tag with currentFileName to decide whether the result belongs to the current
     * map or must go to AudioCacheUpdater.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev492494.app659723.extra.AUDIO_CACHE_FILENAME";

    /**
     * Carries CacheState.name() as a string, not the enum value.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev492494.app659723.extra.STATUS";
    /**
     * Holds the source URI of the item in status and error broadcasts. broadcastError sends it as
     * an empty string.
     */
    public static final String EXTRA_FILE = "com.mivorio.dev492494.app659723.extra.FILE";

    // Broadcast actions
    public static final String ACTION_SAVED = "com.mivorio.dev492494.app659723.AudioCache.broadcast.SAVED";
    /**
     * These results go out through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    public static final String ACTION_LOADED = "com.mivorio.dev492494.app659723.AudioCache.broadcast.LOADED";
    public static final String ACTION_ALREADY_IN_CACHE = "com.mivorio.dev492494.app659723.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev492494.app659723.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev492494.app659723.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED = "com.mivorio.dev492494.app659723.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_DELETED = "com.mivorio.dev492494.app659723.AudioCache.broadcast.DELETED";
    public static final String ACTION_ERROR = "com.mivorio.dev492494.app659723.AudioCache.broadcast.ERROR";

    /**
     * Sent by statusChangeListener for every status change made on a map that has that listener
     * attached.
     */
    public static final String ACTION_STATUS_CHANGE = "com.mivorio.dev492494.app659723.AudioCache.broadcast.STATUS_CHANGE";


    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev492494.app659723.extra.ERROR_MESSAGE";


    // Cache file strings used in this Service
    private String currentFileName;
    /**
     * A non-empty value means a save of that file is in flight. saveCache refuses a second save of
     * the same name, and AudioCacheSaverReceiver clears the value on SAVED, CANCELLED or ERROR.
     * The empty string means idle.
     */
    private String savingFileName;
    /**
     * Same convention for loads. loadCacheFile sets it, and the loader receiver clears it when a
     * load finishes, fails or is cancelled.
     */
    private String loadingFileName;
    /**
     * When this holds a name, the saver receiver loads that file as soon as the running save ends.
     * loadCacheFile clears it when that name starts loading.
     */
    private String queuedFileName;

    /**
     * Both are System.currentTimeMillis() values. Unsaved changes exist while lastChangeTime is
     * greater than lastSavedTime. Starting both at 0 means a new service reports no changes until
     * a status change or a load happens.
     */
    private long lastChangeTime;
    private long lastSavedTime;

    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration uses it, so none of
     * them can run before onCreate.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Currently active AudioCacheMap
    private AudioCacheMap currentCache;

    /**
     * Each receiver is created and registered once in onCreate, then unregistered and set back to
     * null in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Created lazily and set back to null when it empties, so null simply means that no download
     * is being tracked.
     */
    private Set<String> pendingDownloads;
    /**
     * Each download that enqueueDownload lets through adds one. onDownloadFinished removes one and
     * drops the foreground notification when the count reaches zero.
     */
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    /**
     * Built once and then reused, so text and progress set by one update stay on the builder until
     * a later call overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Runs before onCreate, while the service has no usable Context. That is why only static
     * getDefaultCacheSize is called here, and why the statusListener is attached later in
     * onCreate. Field initializers such as cacheDeleteListener run before this body, so that
     * listener already exists when it is passed in here.
     */
    public AudioCacheService() {
        currentFileName = "";
        loadingFileName = "";
        savingFileName = "";
        queuedFileName = "";

        lastChangeTime = 0;
        lastSavedTime = 0;

        activeDownloadCount = 0;

        currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
    }

    /**
     * Uses the "audio_cache" channel, which onCreate creates on Android O and later. Callers
     * change the shared builder with setContentText or setProgress before build(). enqueueDownload
     * sets empty text so that a previous file name is not shown.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        NotificationCompat.Builder builder = notificationBuilder;
        if (builder == null) {
            builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);

            notificationBuilder = builder;
        }
        return builder;
    }

    /**
     * Raises the count on every call, even when the service is already in the foreground.
     * startForeground with the same notification id replaces the visible notification instead of
     * adding another one.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Used when a download finishes for a cache file that is no longer current. It starts
     * AudioCacheUpdater with SET_DOWNLOADED so that the map for that file is updated, and the
     * updater's result later reaches AudioCacheUpdaterReceiver. If any of the three strings is
     * null or empty, nothing is started.
     */
    private void enqueueUpdate(String audioCacheFileName, String fromUri, String toPath, Intent originalTask) {
        if (audioCacheFileName == null || audioCacheFileName.isEmpty() ||
            fromUri == null || fromUri.isEmpty() ||
            toPath == null || toPath.isEmpty()) {
            return;
        }

        Intent intent = new Intent("com.mivorio.dev492494.app659723.AudioCacheUpdater.action.SET_DOWNLOADED", null,
            getApplicationContext(), AudioCacheUpdater.class);

        if (originalTask != null) {
            // The original download extras, such as the autoplay flag and intent, are copied
            // first. The three putExtra calls below therefore override any keys they share with
            // the original.
            intent.putExtras(originalTask.getExtras());
        }
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
        intent.putExtra("com.mivorio.dev492494.app659723.extra.KEY", fromUri);
        intent.putExtra("com.mivorio.dev492494.app659723.extra.PATH", toPath);

        // Starts the updater as a foreground service, using the compat helper so that the call
        // also works on API levels below O.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Because this is a set, adding a URI that is already pending keeps a single entry. For
     * example, enqueueDownload and the later DOWNLOADING broadcast both add the same URI.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe on both the set and the URI, so it answers false before any download has been
     * tracked.
     */
    final boolean isPendingDownload(final String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Resets the set to null once it empties, keeping the null-means-none rule that
     * addPendingDownload and isPendingDownload rely on.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Each call balances one showForegroundNotification. For example, a count of 2 drops to 1 and
     * the notification stays. A count of 1 drops to 0, any unsaved changes are written, and the
     * foreground notification is removed.
     */
    private void onDownloadFinished() {
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            // Clamps the count, so an extra call (for example, from a receiver for a download that
            // never raised the count) cannot leave it negative.
            activeDownloadCount = 0;

            saveCurrentCacheIfChanged();

            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last separator. For example, "/a/b/song.mp3" gives "song.mp3",
     * and "C:\x\y.mp3" gives "y.mp3". A backslash is only searched for when there is no '/'. A
     * path with no separator is returned whole, and null gives "".
     */
    private static String getFileName(final String path) {
        String result = "";
        if (path != null) {
            result = path;

            // Keep only the part after the last path separator
            int slashPos = result.lastIndexOf('/');
            if (slashPos < 0) {
                slashPos = result.lastIndexOf('\\');
            }
            if (slashPos >= 0) {
                result = result.substring(slashPos + 1);
            }
        }
        return result;
    }

    // Check whether a cache file has been flagged as not found in SharedPreferences
    private static boolean isMarkedNotFound(Context context, String audioCacheFileName) {
        boolean result = false;
        if (audioCacheFileName != null && audioCacheFileName.length() > 0) {

            // The flags live in a private preferences file named after this class, under the key
            // "notfound_" followed by the cache file name. A null or empty name always reads as
            // false.
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {

                // Is the cache file flagged as not found?
                result = prefs.getBoolean("notfound_" + audioCacheFileName, false);
            }
        }
        return result;
    }

    /**
     * Writes the flag with apply(), which stores it asynchronously. Nothing in this class ever
     * clears the flag, so mergeCacheFile skips that name from then on.
     */
    private static void markNotFound(Context context, String audioCacheFileName) {
        if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
            // Save flag to shared preferences so this won't be attempted next time
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + audioCacheFileName, true);
                    ed.apply();
                }
            }
        }
    }

    // Map of file name to cache object
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Static, so the registry is shared by every instance in the process. It outlives onDestroy,
     * which lets a later service find the same map objects again. Passing a null cache removes the
     * name. A null or empty name is ignored.
     */
    public static void registerCache(String audioCacheFileName, AudioCacheMap cache) {
        if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(audioCacheFileName, cache);
                } else {
                    cacheMaps.remove(audioCacheFileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unregistered name, and before anything has
     * ever been registered.
     */
    public static AudioCacheMap findCache(final String audioCacheFileName) {
        AudioCacheMap result = null;
        if (audioCacheFileName != null && audioCacheFileName.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(audioCacheFileName);
        }
        return result;
    }

    // Call this whenever the current file name changes
    public final void setCurrentFile(String audioCacheFileName) {

        // The name must not be null, because length() is called on it. An empty name changes
        // nothing. When currentCache is null (after onDestroy), the code skips straight to
        // switchToFile without saving.
        if (audioCacheFileName.length() > 0) {

            // Is there an active AudioCacheMap?
            if (currentCache != null) {

                // Is the current file name the same as last time?
                if (audioCacheFileName.equals(currentFileName)) {
                    // All done
                    return;
                }

                // No current file name yet, so carry the existing cache over to the new file
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // Items gathered before any file was named are not lost: switchToFile is asked
                    // to merge them into the map for the new name, and no save is done because
                    // there is no old name to save under.
                    switchToFile(audioCacheFileName, true);
                    return;
                }

                // Save the map associated with the current file name
                flushCurrentCache();
            }

            // Reached when the old map has been flushed, or when there was no current map. No
            // merge is requested, so the new file starts from its own contents.
            switchToFile(audioCacheFileName, false);
        }
    }

    // Try to find an AudioCacheMap that's still in memory, and then try to deserialize one from disk
    private void switchToFile(String audioCacheFileName, boolean mergeOldCache) {

        // First try to lookup the cached in the registered map
        AudioCacheMap cache = findCache(audioCacheFileName);
        // When no map is registered under the name, an empty map becomes current at once and is
        // registered so that later lookups return this same object. The file is then loaded from
        // disk asynchronously. In this branch mergeOldCache has no effect.
        if (cache == null) {

            // Cache must be deserialized from disk
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
            // Without this listener, status changes on the new map would not update lastChangeTime
            // or send STATUS_CHANGE broadcasts.
            currentCache.statusListener = statusChangeListener;
            registerCache(audioCacheFileName, currentCache);
            // The loader's LOADED broadcast later calls switchToFile again. That call finds this
            // registered map and makes it current, provided the name is still current.
            loadCacheFile(audioCacheFileName);

        } else {

            // Reuse existing cache
            cache.deleteListener = cacheDeleteListener;
            cache.statusListener = statusChangeListener;

            // If there is any data in the previous cache, move it over to the new one
            if (mergeOldCache && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }

            currentCache = cache;
        }


        // Remember the name of the new file
        currentFileName = audioCacheFileName;
    }

    /**
     * Only acts on a name other than the current one that is already in the registry. The loaded
     * map becomes current, the previous current map is merged into it, and it is registered under
     * currentFileName. The old file is then deleted in the background, marked not found and
     * unregistered. Returns true only in that case, and the caller marks the result as changed.
     */
    private boolean mergeAndDelete(String audioCacheFileName) {
        boolean result = false;

        if (audioCacheFileName != null && audioCacheFileName.length() > 0 &&
            !audioCacheFileName.equals(currentFileName)) {

            // Lookup the loaded cache
            AudioCacheMap cache = findCache(audioCacheFileName);
            if (cache != null) {

                if (cache != null) {
                    // Set the list's delete listener so deleted files will be handled
                    cache.deleteListener = cacheDeleteListener;
                    cache.statusListener = statusChangeListener;

                    // Merge the old cache into the new cache
                    if (cache != currentCache && currentCache != null) {
                        cache.mergeFrom(currentCache);
                    }

                    currentCache = cache;
                    // After this line the current file name points at the merged map object, not
                    // at the map that was current before.
                    registerCache(currentFileName, currentCache);
                }

                // Delete the file
                File file = getFileStreamPath(audioCacheFileName);
                final String fileName = file.getAbsolutePath();
                if (file.exists()) {
                    // The deletion outcome is ignored. Marking the name as not found below is what
                    // stops it from being merged again, whether or not the file was actually
                    // removed.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                        @Override
                        public void onFileDeleted(boolean success) {
                        }
                    });
                    task.execute(fileName);
                }

                // Mark the file as not found so it won't be merged again
                markNotFound(this, audioCacheFileName);

                // Unregister the old cache
                registerCache(audioCacheFileName, null);

                result = true;
            }
        }
        return result;
    }

    /**
     * Registers the current map under its name and requests a save even when nothing has changed.
     * setCurrentFile uses this before leaving a file.
     */
    private void flushCurrentCache() {
        registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /**
     * Used when downloads end and in onDestroy, so a save is only requested when a change is newer
     * than the last completed save.
     */
    private void saveCurrentCacheIfChanged() {
        if (hasChangedSinceSave()) {
            saveCache(currentFileName);
        }
    }

    /**
     * Together with the other broadcast helpers, this sends a local broadcast in the default
     * category carrying the source URI and the local path, so that listeners can match the result
     * to an item.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(final String audioCacheFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, audioCacheFileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for failures that have no URI or message, such as save or load errors and a missing
     * cache file. EXTRA_FILE is sent as an empty string.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the same ERROR action as broadcastError, but adds the message and the URI. The
     * FileDownloader ERROR branch builds an identical intent inline.
     */
    final void broadcastErrorMessage(final String fromUri, final String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastIntent.putExtra(EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(final String audioCacheFileName) {
        // Create broadcast indicating that the cache has been loaded
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, audioCacheFileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The map is registered under the requested name before the saver is started with only that
     * name in the intent. If a caller passes a name other than currentFileName, that name is also
     * bound to the current map. A request for the name already being saved is dropped, not queued.
     */
    private void saveCache(String audioCacheFileName) {
        // Only one save of the same file at a time
        if (audioCacheFileName != null && audioCacheFileName.length() > 0 && currentCache != null &&
            !audioCacheFileName.equals(savingFileName)) {
            Intent intentToStart = new Intent(this, AudioCacheSaver.class);
            registerCache(audioCacheFileName, currentCache);
            intentToStart.putExtra(EXTRA_FILENAME, audioCacheFileName);
            // Set before the service starts, so a second request that arrives while this save runs
            // is rejected by the check above.
            savingFileName = audioCacheFileName;
            ContextCompat.startForegroundService(this, intentToStart);
        }
    }

    /**
     * For example, a change at 5000 ms and a completed save at 4000 ms give true. After a save
     * completes at 6000 ms, the result is false until the next status change.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * The order matters here. The broadcast manager must exist before any receiver is registered,
     * and the static cache directory must be set before maps build download paths. The
     * notification channel must exist before startForeground posts on it.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        // Initialize a LocalBroadcastManager to use for sending and receiving Intents local to this app
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // The network checks read the app's connectivity; downloads go to the app's cache folder
        NetworkUtils.init(this);
        // Static, so every AudioCacheMap in the process shares the "audio" folder under the app's
        // cache directory.
        AudioCacheMap.cacheDirectory = new File(getCacheDir(), "audio").getAbsolutePath();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with lights, vibration and the badge off, so download progress shows
            // quietly. VISIBILITY_SECRET hides the notification on the lock screen.
            int notificationImportance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                notificationImportance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Compared by reference against the shared EMPTY instance, so a map that is merely empty
        // is kept. Only the null value or the sentinel is replaced.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
        }

        // Set status update listener
        currentCache.statusListener = statusChangeListener;

        if (downloaderReceiver == null) {
            // Initialize a BroadcastReceiver to listen for broadcasts from the FileDownloader service
            IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app659723.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev492494.app659723.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev492494.app659723.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev492494.app659723.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev492494.app659723.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // Initialize a BroadcastReceiver to listen for broadcasts from the AudioCacheSaver service
            IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app659723.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev492494.app659723.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev492494.app659723.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Any in-flight save state left over is cleared, because no saver result can reach
                // this instance before its receiver is registered.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // Initialize a BroadcastReceiver to listen for broadcasts from the AudioCacheLoader service
            IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app659723.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev492494.app659723.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev492494.app659723.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev492494.app659723.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // Initialize a BroadcastReceiver to listen for broadcasts from the AudioCacheUpdater service
            IntentFilter filter = new IntentFilter("com.mivorio.dev492494.app659723.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev492494.app659723.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev492494.app659723.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so no callback can touch currentCache after it is
     * nulled below. Clearing savingFileName lets the final save run even if another save of the
     * same name was still in flight.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }


        // Always try to save any pending updates
        saveCurrentCacheIfChanged();

        // The map stays in the static registry after this service is gone. Detaching the listeners
        // stops it from calling back into a destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()  {
        super.onLowMemory();
    }

    /**
     * Every start intent must carry an action, because getAction() is dereferenced directly.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * start requests arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {

            String audioCacheFileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to the current file. If both are empty, saveCache
            // ignores the request.
            if ((audioCacheFileName == null || audioCacheFileName.length() == 0) &&
                currentFileName != null && currentFileName.length() > 0) {
                // No file specified, assume current file
                audioCacheFileName = currentFileName;
            }

            // Should the cache be saved only if an update has happened?
            if (!intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false) ||
                hasChangedSinceSave()) {

                // Save cache file now
                saveCache(audioCacheFileName);
            }

        } else if (action.equals(ACTION_LOAD_CACHE)) {

            String audioCacheFileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((audioCacheFileName == null || audioCacheFileName.length() == 0) &&
                currentFileName != null && currentFileName.length() > 0) {
                // Use the same name as last time
                audioCacheFileName = currentFileName;
            }
            loadCacheFile(audioCacheFileName);

        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {

            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The PendingIntent may be absent, in which case it is null. enqueueDownload then
            // leaves it out of the download intent.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals(ACTION_DELETE)) {

            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new ServiceBinder around this same service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * An inner class, so it reads and writes the service's fields directly. inCurrentCache is true
     * when the download was tagged with the current file name. Otherwise the branches still act if
     * the URI exists in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean inCurrentCache = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            // A plain if rather than else-if. Because the action strings differ, at most one
            // branch below still matches.
            if ("com.mivorio.dev492494.app659723.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (inCurrentCache || currentCache.containsItem(fromUri)) {
                        // update cache listing for this download
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Adding the URI again is harmless because the set keeps one entry.
                        // Downloads started elsewhere become tracked at this point.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, path);
                    }
                }
            }

            if ("com.mivorio.dev492494.app659723.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // Add downloaded file to the current cache
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {

                    boolean pendingDownload = false;

                    if (inCurrentCache || currentCache.containsItem(fromUri)) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Both calls go through the map, and the status change fires
                        // statusChangeListener, which updates lastChangeTime and sends
                        // STATUS_CHANGE.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay intent is no longer valid
                                }
                            }
                        }
                        // Read before removePendingDownload clears the entry. It decides whether
                        // this finish balances an earlier raise of activeDownloadCount.
                        pendingDownload = inCurrentCache || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, path);
                        if (pendingDownload) {
                            onDownloadFinished();
                        }
                    }

                    // Queue an update of the cache map that the download belongs to
                    if (!inCurrentCache) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        enqueueUpdate(audioCacheFileName, fromUri, path, intent);
                    }
                }

            } else if ("com.mivorio.dev492494.app659723.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (inCurrentCache || currentCache.containsItem(fromUri)) {
                        // Both values default to 0 when absent. They are cast to int because
                        // setProgress takes ints.
                        long bytesRead = intent.getLongExtra("com.mivorio.dev492494.app659723.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev492494.app659723.extra.TOTAL_BYTES", 0);

                        String fileName = intent.getStringExtra(EXTRA_TO_PATH);
                        if (fileName != null) {
                            // Only the last path segment is shown as the notification text.
                            fileName = getFileName(fileName);
                        } else {
                            fileName = "";
                        }

                        Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)bytesRead, false)
                            .build();

                        // Uses the same id that startForeground used, so this updates the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.mivorio.dev492494.app659723.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Change the status of the item to CANCELLED

                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (inCurrentCache || currentCache.containsItem(fromUri)) {

                        currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        // Only a download that was tagged current or is still pending lowers the
                        // foreground count, matching the DOWNLOADED branch.
                        if (inCurrentCache || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }

            } else if ("com.mivorio.dev492494.app659723.FileDownloader.broadcast.ERROR".equals(action)) {
                // Change the status of the item to ERROR

                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (inCurrentCache || currentCache.containsItem(fromUri)) {

                        currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty message from the downloader is passed on with the URI.
                        // Otherwise a generic ERROR with an empty EXTRA_FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            broadcastIntent.putExtra(EXTRA_FILE, fromUri);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }

                        if (inCurrentCache || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Results are only acted on when the name matches savingFileName, so a broadcast about a save
     * this instance did not start is ignored. Every outcome frees savingFileName and starts any
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev492494.app659723.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String audioCacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (audioCacheFileName != null && audioCacheFileName.equals(savingFileName)) {

                    // Remember the time that the last save was finished
                    // This allows checking if changes need to be saved as new intents come in
                    lastSavedTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, audioCacheFileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    savingFileName = "";

                    // See if there's another file that needs to be loaded
                    if (queuedFileName != null && queuedFileName.length() > 0) {

                        // Load the next queued file
                        loadCacheFile(queuedFileName);
                        queuedFileName = "";
                    }
                }

            } else if ("com.mivorio.dev492494.app659723.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String audioCacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (audioCacheFileName != null && audioCacheFileName.equals(savingFileName)) {

                    broadcastCancelled(audioCacheFileName);

                    // Clear the file name since it was cancelled
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // Load the next queued file
                        loadCacheFile(queuedFileName);
                        queuedFileName = "";
                    }
                }

            } else if ("com.mivorio.dev492494.app659723.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String audioCacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (audioCacheFileName != null && audioCacheFileName.equals(savingFileName)) {

                    // Broadcast that an error has occurred during the serialization
                    broadcastError();

                    // Clear the file name since the save failed
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // Load the next queued file
                        loadCacheFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * The MERGE_AND_DELETE extra separates loads requested by mergeCacheFile from normal loads
     * requested by loadCacheFile. The two are handled differently in each branch.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // See if deserialization is complete
            if ("com.mivorio.dev492494.app659723.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                // A cache was deserialized, but which one?
                String audioCacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
                    // Determine what to do with the cache based on whether it was deleted or just loaded
                    if (intent.getBooleanExtra("com.mivorio.dev492494.app659723.extra.MERGE_AND_DELETE", false)) {
                        // The merged map is not on disk yet, so it is marked as changed. A later
                        // saveCurrentCacheIfChanged will then write it under the current name.
                        if (mergeAndDelete(audioCacheFileName)) {
                            // Mark the current cache as changed, because the merged cache is not on disk yet
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(audioCacheFileName);
                        }
                    } else {
                        // Set the current cache if the loaded file is the current file
                        if (audioCacheFileName.equals(currentFileName)) {
                            switchToFile(audioCacheFileName, true);
                            if (audioCacheFileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            // Mark the current cache as changed, because it's not on disk yet
                            lastChangeTime = System.currentTimeMillis();

                            // Create broadcast indicating that the cache has been loaded
                            broadcastLoaded(audioCacheFileName);

                            // Allow the next load operation to begin
                            loadingFileName = "";
                        }
                    }
                }

            } else if ("com.mivorio.dev492494.app659723.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // Only the cancellation of the load this instance is tracking is reported and
                // frees loadingFileName.
                String audioCacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (audioCacheFileName != null && audioCacheFileName.equals(loadingFileName)) {

                    broadcastCancelled(audioCacheFileName);

                    loadingFileName = "";
                }

            } else if ("com.mivorio.dev492494.app659723.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String audioCacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A merge source that does not exist gets flagged, so mergeCacheFile never asks
                // for it again. No error is broadcast for merges.
                if (intent.getBooleanExtra("com.mivorio.dev492494.app659723.extra.MERGE_AND_DELETE", false)) {

                    // Mark this item as having been looked up
                    // This service won't attempt to merge cache items if the map has already been seen before
                    markNotFound(AudioCacheService.this, audioCacheFileName);

                } else {

                    // A missing file for a normal load is reported as a generic error, and the
                    // next load is allowed.
                    if (audioCacheFileName != null && audioCacheFileName.equals(loadingFileName)) {

                        // Report that the data was not found
                        broadcastError();

                        loadingFileName = "";
                    }
                }

            } else if ("com.mivorio.dev492494.app659723.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String audioCacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge requests are ignored, and only the tracked load is reported.
                if (!intent.getBooleanExtra("com.mivorio.dev492494.app659723.extra.MERGE_AND_DELETE", false) &&
                    audioCacheFileName != null && audioCacheFileName.equals(loadingFileName)) {

                    broadcastError();

                    // Flag that the load operation has finished with an error
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Finishes downloads that were routed through enqueueUpdate. The autoplay flag and intent
     * arrive here because enqueueUpdate copied the original download extras.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // See if the update has been saved
            if ("com.mivorio.dev492494.app659723.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.mivorio.dev492494.app659723.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev492494.app659723.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay intent is no longer valid
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way. Only a URI that was still pending also
                    // lowers the foreground count.
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.mivorio.dev492494.app659723.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev492494.app659723.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    // A cancelled or failed update still ends the pending entry, so the foreground
                    // notification can be dropped.
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            } else if ("com.mivorio.dev492494.app659723.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev492494.app659723.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Static, so the constructor can call it before the service has a Context. It is the size
     * argument for every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no current map, for example after
     * onDestroy.
     */
    public final CacheItem getCacheItem(final String fromUri) {
        CacheItem result;
        if (currentCache != null) {
            result = currentCache.getItem(fromUri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    public final boolean isItemInCache(final String fromUri) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.containsItem(fromUri);
        }
        return result;
    }


    /**
     * Uses the defaults: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean downloadFile(final String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when a valid cached file exists, or when a
     * download was started. Returns false when offline, when the URI is null or empty, or when
     * there is no current map.
     */
    public final boolean enqueueDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        // If the file is already downloading, don't bother continuing
        if (isPendingDownload(fromUri)) {
            return true;
        }

        // Each call that gets past the pending check raises activeDownloadCount by one through
        // showForegroundNotification. onDownloadFinished lowers it again when the download ends,
        // or at once when no download starts; it never goes below zero.
        Notification notification = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(notification);

        // Must have a source URI and the cache must be open...
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {

            String cachePath = null;

            // Do not attempt to download the file if there is already a downloaded version of the file
            boolean alreadyInCache = !overwrite && currentCache.isDownloaded(fromUri);
            if (alreadyInCache) {

                // Make sure that the cached file still exists
                cachePath = currentCache.getPath(fromUri);
                File cacheFile = new File(cachePath);
                // For example, an item flagged as downloaded whose file was removed from disk
                // fails this test and is downloaded again.
                if (cacheFile.exists()) {
                    // File is already cached
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    result = true;

                    broadcastAlreadyInCache(fromUri, cachePath);
                    // Nothing is downloaded, so the count raised above goes down again
                    onDownloadFinished();
                } else {
                    // Cache item is invalid, try to remedy the situation with another download
                    alreadyInCache = false;
                    cachePath = null;
                }
            }

            if (!alreadyInCache) {
                // Only start a download when the network is available
                if (NetworkUtils.isOnline()) {
                    // Set a cache item status to QUEUED while waiting for the download to begin
                    currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                    // The returned value is used only as the directory to create. mkdirs() returns
                    // false without failing when the directory already exists.
                    cachePath = currentCache.getCacheDirectory();

                    // Force directory creation
                    File cacheFile = new File(cachePath);
                    cacheFile.mkdirs();

                    // Get a download path for the source URI
                    final String toPath = currentCache.makeDownloadPath(fromUri);
                    // The path is stored in the map before the download starts. The intent then
                    // reads it back, so the downloader and the map agree on the target.
                    currentCache.setPath(fromUri, toPath);

                    // Set up an intent to download the file
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    downloadIntent.putExtra(EXTRA_TO_PATH, currentCache.getPath(fromUri));
                    downloadIntent.putExtra("com.mivorio.dev492494.app659723.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // The tag records which cache file was current at this moment. If the current
                    // file changes before the download ends, the receiver routes the result
                    // through enqueueUpdate.
                    downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    downloadIntent.putExtra("com.mivorio.dev492494.app659723.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }

                    // The downloader is always told not to overwrite. The overwrite argument only
                    // affects the cache check above.
                    downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.mivorio.dev492494.app659723.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    startService(downloadIntent);

                    // Marked pending only after startService, and only on this path. A cached or
                    // failed request leaves the set unchanged.
                    addPendingDownload(fromUri);

                    result = true;
                }
            }
        }

        // Nothing is downloaded (offline or no source), so the count raised above goes down again
        if (!result) {
            onDownloadFinished();
        }

        return result;
    }

    private void broadcastDownloading(final String fromUri, final String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The status is not changed here; it
     * changes when FileDownloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = currentCache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {

                Intent cancelIntent = new Intent("com.mivorio.dev492494.app659723.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
                cancelIntent.putExtra("com.mivorio.dev492494.app659723.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true when the device is online and the item is flagged as downloaded, even though
     * the actual deletion finishes later and may fail. It also returns true when the stored path
     * is empty and nothing is done. Returns false when offline.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        boolean result = false;
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {

            // Only when the network is available
            if (NetworkUtils.isOnline()) {

                // Only items that have a cached file
                if (currentCache.isDownloaded(fromUri)) {

                    final String toPath = currentCache.getPath(fromUri);
                    if (toPath != null && toPath.length() > 0) {

                        // Make sure that the cached file still exists before trying to delete it
                        File file = new File(toPath);
                        if (file.exists()) {
                            // The map is captured now, because currentCache may be replaced or
                            // nulled before the background delete reports back.
                            final AudioCacheMap cache = currentCache;
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onFileDeleted(boolean success) {
                                    // This runs after the async delete, possibly after onDestroy,
                                    // so it updates the map that held the file.
                                    if (success) {
                                        cache.setDownloaded(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, toPath);
                                    } else {
                                        // Report that the file could not be deleted
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            });
                            task.execute(toPath);

                        } else {

                            // File wasn't found on disk, so just update the cache
                            currentCache.setDownloaded(fromUri, false);
                            currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }

                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Attached to every map this service makes current. It reports the outcome of a file deletion
     * that the map itself performs, sending DELETED on success or ERROR with a message on failure.
     */
    private AudioCacheMap.CacheDeleteListener cacheDeleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDelete(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Sets loadingFileName before starting the loader, so a second request for the same name is
     * dropped until a loader broadcast clears it.
     */
    final void loadCacheFile(final String audioCacheFileName) {
        // Don't start loading the same file twice
        if (audioCacheFileName != null && audioCacheFileName.length() > 0 &&
            !audioCacheFileName.equals(loadingFileName)) {

            Intent intentToRun = new Intent(this, AudioCacheLoader.class);

            intentToRun.putExtra(EXTRA_FILENAME, audioCacheFileName);
            loadingFileName = audioCacheFileName;
            startService(intentToRun);

            // Clear the queued file name if this file was queued
            if(audioCacheFileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * The name must not be null. A request for the current file or for a name flagged as not found
     * is skipped. loadingFileName is not set, so a merge can run alongside a normal load. The
     * loader's result then arrives with MERGE_AND_DELETE set.
     */
    public final void mergeCacheFile(final String audioCacheFileName) {
        if (audioCacheFileName.length() > 0 &&
            !isMarkedNotFound(this, audioCacheFileName) &&
            !audioCacheFileName.equals(currentFileName)) {

            Intent intentToRun = new Intent(this, AudioCacheLoader.class);

            intentToRun.putExtra(EXTRA_FILENAME, audioCacheFileName);

            // Delete the cache file after loading it
            intentToRun.putExtra("com.mivorio.dev492494.app659723.extra.MERGE_AND_DELETE", true);
            startService(intentToRun);
        }
    }

    /**
     * Fires for every status change on the current map. It marks the cache as changed, broadcasts
     * STATUS_CHANGE with the status name, and forwards the change to listener when one is set.
     */
    private CacheStatusListener statusChangeListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            // Broadcast status change to activities
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILE, fromUri);
            localBroadcastManager.sendBroadcast(broadcastIntent);

            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    // Optional listener to track changes to things
    private CacheStatusListener listener;

    /**
     * The getters and setters from here down act on currentCache only. When there is no map (after
     * onDestroy), the getters return "" or false and the setters do nothing.
     */
    public final String getCacheDirectory() {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getCacheDirectory();
        }
        return result;
    }

    public final boolean hasCachedFile(final String fromUri) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.isDownloaded(fromUri);
        }
        return result;
    }

    public final String getCachedFilePath(final String fromUri) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getPath(fromUri);
        }
        return result;
    }

    public final String getItemLocation(final String fromUri) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getLocation(fromUri);
        }
        return result;
    }

    /**
     * Sets the map's downloaded flag for the URI. hasCachedFile, enqueueDownload and
     * deleteCachedFile read this flag.
     */
    public final void setItemFlag(final String fromUri, boolean hasFlag) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, hasFlag);
        }
    }

    public final void setItemStatus(final String fromUri, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    /**
     * Updates the progress and status for the URI through the map's own setProgressAndStatus.
     */
    public final void setStatusAndProgress(final String fromUri, final int downloadedBytes,
        CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(fromUri, downloadedBytes, status);
        }
    }

    public final void setDownloadProgress(final String fromUri, final int downloadedBytes) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, downloadedBytes);
        }
    }
}
