/*
 * Callback through which a cache map reports each item status it sets.
 */
package com.mivorio.dev492494.app659723;

/** Told by an AudioCacheMap whenever the status of one of its items is set. */
public interface CacheStatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
