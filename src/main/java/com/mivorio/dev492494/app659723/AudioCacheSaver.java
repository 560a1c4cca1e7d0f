/*
 * Saves a registered AudioCacheMap to the app's private files and reports the result by a local
 * broadcast. Requests run one at a time on IntentService's worker thread, and the service stays in
 * the foreground with an ongoing notification while it runs. writeCache, buildNotification and
 * broadcastResult are static so AudioCacheLoader and AudioCacheUpdater reuse them, giving all
 * three services one file format and one way of reporting.
 */
package com.mivorio.dev492494.app659723;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file in the app's files. SAVED when
 * written, CANCELLED when no map is registered under the name, ERROR when the write fails; each
 * broadcast carries FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public static final String ACTION_SAVED = "com.mivorio.dev492494.app659723.AudioCacheSaver.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.mivorio.dev492494.app659723.AudioCacheSaver.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.mivorio.dev492494.app659723.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a service started in the foreground to write a cache file. */
    static Notification buildNotification(Context context) {
        // The "audio_cache" channel id is passed to the builder; the small icon and ongoing flag
        // keep the notification in place until the service stops.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }

    static void writeCache(Context context, String audioCacheFileName, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces the file's contents rather than appending to them.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(audioCacheFileName, Context.MODE_PRIVATE));
        try {
            out.writeObject(cache);
        } finally {
            out.close();
        }
    }

    /** Tells AudioCacheService how a request ended; the broadcast carries the request's extras. */
    static void broadcastResult(Context context, String action, Intent request) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast copies every extra of the request, so receivers can tell which file and
        // options it was for.
        broadcastIntent.putExtras(request);
        // LocalBroadcastManager delivers only within this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        // startForeground runs once per service instance, before any queued intent is handled.
        super.onCreate();
        // Started with startForegroundService
        startForeground(R.id.audio_cache_save_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String audioCacheFileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.findCache(audioCacheFileName);
        // Stays CANCELLED when no map is registered under the name; nothing is written then.
        String action = ACTION_CANCELLED;
        if (cache != null) {
            try {
                writeCache(this, audioCacheFileName, cache);
                action = ACTION_SAVED;
            } catch (IOException e) {
                action = ACTION_ERROR;
            }
        }
        broadcastResult(this, action, intent);
    }
}
