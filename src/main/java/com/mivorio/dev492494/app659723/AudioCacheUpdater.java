/*
 * Marks one item of a cache file as downloaded and writes the file back, on IntentService's worker
 * thread while the service runs in the foreground. It works on the registered map when there is
 * one, so in-memory changes are kept and updated in place, and otherwise on a copy read from the
 * file. Reading and writing reuse AudioCacheLoader.readCache and AudioCacheSaver.writeCache, and
 * the result goes out through AudioCacheSaver.broadcastResult.
 */
package com.mivorio.dev492494.app659723;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks item KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the
 * map registered under that name, else the file itself) and saves that file. SAVED when written,
 * CANCELLED when the file no longer exists, ERROR when it cannot be read or written; each broadcast
 * carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev492494.app659723.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String ACTION_SAVED = "com.mivorio.dev492494.app659723.AudioCacheUpdater.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.mivorio.dev492494.app659723.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.mivorio.dev492494.app659723.AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_KEY = "com.mivorio.dev492494.app659723.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev492494.app659723.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String audioCacheFileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String fromUri = intent.getStringExtra(EXTRA_KEY);
        String action;
        try {
            AudioCacheMap cache = AudioCacheService.findCache(audioCacheFileName);
            if (cache == null) {
                // A missing file throws FileNotFoundException here and ends as CANCELLED. A map
                // read here has null listeners, so setStatus below notifies no one.
                cache = AudioCacheLoader.readCache(this, audioCacheFileName);
            }
            // If the URI is new and the map is full, this first write evicts the oldest item and
            // may delete its file.
            cache.setPath(fromUri, intent.getStringExtra(EXTRA_PATH));
            cache.setDownloaded(fromUri, true);
            cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
            // The whole map is written, not only the changed item.
            AudioCacheSaver.writeCache(this, audioCacheFileName, cache);
            action = ACTION_SAVED;
        } catch (FileNotFoundException e) {
            action = ACTION_CANCELLED;
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            action = ACTION_ERROR;
        }
        AudioCacheSaver.broadcastResult(this, action, intent);
    }
}
