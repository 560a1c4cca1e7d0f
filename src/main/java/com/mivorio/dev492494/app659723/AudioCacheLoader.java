/*
 * Runs on IntentService's worker thread, one request at a time. onHandleIntent reads the file
 * named in the request through readCache and registers the map only when the read succeeds, so a
 * missing or unreadable file leaves AudioCacheService without an entry under that name. The
 * outcome always goes back through AudioCacheSaver.broadcastResult.
 */
package com.mivorio.dev492494.app659723;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the AudioCacheMap in file FILENAME of the app's files and registers it with
 * AudioCacheService under that name. LOADED, FILE_NOT_FOUND or ERROR; each broadcast carries the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public static final String ACTION_LOADED = "com.mivorio.dev492494.app659723.AudioCacheLoader.broadcast.LOADED";
    public static final String ACTION_FILE_NOT_FOUND = "com.mivorio.dev492494.app659723.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String ACTION_ERROR = "com.mivorio.dev492494.app659723.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The stream is closed in finally, so it is released even when readObject or the cast throws.
     */
    static AudioCacheMap readCache(Context context, String audioCacheFileName) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(audioCacheFileName));
        try {
            return (AudioCacheMap) in.readObject();
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String audioCacheFileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            AudioCacheService.registerCache(audioCacheFileName, readCache(this, audioCacheFileName));
            action = ACTION_LOADED;
        } catch (FileNotFoundException e) {
            action = ACTION_FILE_NOT_FOUND;
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            action = ACTION_ERROR;
        }
        AudioCacheSaver.broadcastResult(this, action, intent);
    }
}
