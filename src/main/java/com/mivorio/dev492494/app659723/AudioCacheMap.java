/*
 * Keeps one cache file's per-URI state (status, downloaded flag, file path, progress) in an
 * insertion-ordered map with a fixed capacity. Writers go through itemFor, which creates missing
 * entries and, when full, evicts the oldest one and deletes its downloaded file; readers go
 * through getItem, which never adds entries and returns CacheItem.empty() for unknown URIs.
 * setStatus notifies statusListener, and eviction notifies deleteListener. Serialization keeps
 * size and items only; both listeners are transient.
 */
package com.mivorio.dev492494.app659723;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, by source URI, oldest first. AudioCacheSaver and
 * AudioCacheLoader serialize it; the listeners are the service's and are attached again after a load.
 * Every method locks the map, so the saver can write it while the main thread changes it.
 */
public class AudioCacheMap implements Serializable {

    /**
     * Fixed so that cache files written earlier still deserialize as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    public interface CacheDeleteListener {
        void onDelete(String fromUri, String toPath, boolean success);
    }

    // A shared map that holds nothing
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // The folder downloads go to, set by AudioCacheService from its context
    static String cacheDirectory = "";

    /**
     * Transient, so a map read back from a file has both listeners null until they are attached
     * again.
     */
    transient CacheStatusListener statusListener;
    transient CacheDeleteListener deleteListener;

    // The most items kept; beyond it the oldest item and its downloaded file go
    private final int size;
    /**
     * Insertion order; putting an existing key does not move it, so the first entry is always the
     * oldest URI added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, CacheDeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Eviction only happens when a new URI arrives. For example, with size 2 holding a then b,
     * writing to c removes a; if a was flagged and has a non-empty path, that file is deleted and
     * deleteListener gets the outcome, then c is appended.
     */
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            // The isEmpty check lets a map of size 0 still take its first entry instead of calling
            // next() on an empty iterator.
            if (!items.isEmpty() && items.size() >= size) {
                Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> entry = oldest.next();
                oldest.remove();
                String toPath = entry.getValue().filePath;
                if (entry.getValue().flagged && toPath != null && toPath.length() > 0) {
                    boolean success = new File(toPath).delete();
                    if (deleteListener != null) {
                        deleteListener.onDelete(entry.getKey(), toPath, success);
                    }
                }
            }
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /** Takes in every item of the other map; where both hold a URI, the other's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // The other map is copied under its own lock and merged under this one, so the two
            // locks are never held together and two maps merging into each other at once cannot
            // block each other on nested locks.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll keeps existing keys in their places and appends new ones, and it does not
            // trim the map to size.
            items.putAll(copy);
        }
    }

    public synchronized boolean containsItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setStatus(String fromUri, CacheItem.CacheState status) {
        itemFor(fromUri).state = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        itemFor(fromUri).flagged = downloaded;
    }

    public synchronized boolean isDownloaded(String fromUri) {
        return getItem(fromUri).flagged;
    }

    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    public synchronized void setPath(String fromUri, String toPath) {
        itemFor(fromUri).filePath = toPath;
    }

    /** What to play: the downloaded file when there is one, else the source itself. */
    public synchronized String getLocation(String fromUri) {
        CacheItem item = getItem(fromUri);
        return item.flagged && item.filePath.length() > 0 ? item.filePath : fromUri;
    }

    public synchronized void setProgress(String fromUri, int bytes) {
        itemFor(fromUri).progress = bytes;
    }

    /**
     * setStatus is called after progress is stored, so the listener sees the new progress when it
     * reads the item.
     */
    public synchronized void setProgressAndStatus(String fromUri, int bytes, CacheItem.CacheState status) {
        itemFor(fromUri).progress = bytes;
        setStatus(fromUri, status);
    }

    /**
     * A static value shared by every map, set from AudioCacheService.
     */
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    /** A file in the cache folder named after the source's last path segment, made unique by the URI's hash. */
    public String makeDownloadPath(String fromUri) {
        String name = fromUri;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash is taken from the whole URI, query included, so sources with the same file name
        // but different URIs get different prefixes; a URI ending in "/" yields a name ending in
        // "_".
        return new File(getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    /**
     * Holding the map's lock while serializing keeps other threads from changing items during the
     * write.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
