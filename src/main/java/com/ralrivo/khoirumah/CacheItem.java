package com.ralrivo.khoirumah;

/** One entry of an audio cache map. */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean downloaded;
    public int progress;
    public CacheStatus status = CacheStatus.READY;

    /** A fresh item: no path, not downloaded, READY. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
