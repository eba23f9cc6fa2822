package com.ralrivo.khoirumah;

/**
 * The audio cache as its clients see it. Status changes of cache items are told to a
 * StatusListener.
 */
public interface AudioCacheController {

    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheStatus status);
    }
}
