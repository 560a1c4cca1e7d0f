/*
 * Records one cache entry's state, file path, completeness flag and progress as a Serializable
 * object with a fixed serialVersionUID. empty() returns one shared instance for every miss, so
 * changing its fields would change what every later miss returns.
 */
package com.mivorio.dev492494.app659723;

import java.io.Serializable;

/** One source URI in an AudioCacheMap: its status, its downloaded file and how much of it has arrived. */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, PAUSED, STOPPED, STREAMING, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;

    // The local file the source is downloaded to
    public String filePath = "";

    // Set while the file at filePath holds the whole download
    public boolean flagged;

    // Bytes downloaded, or the position reached
    public int progress;

    /** The shared item for a URI that is not in the cache. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
