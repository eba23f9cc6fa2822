package com.ralrivo.khoirumah;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded with PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file) and saves it.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        startForeground();
        if (!"com.ralrivo.khoirumah.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) return;
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        String path = request.getStringExtra(EXTRA + "PATH");
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.readFrom(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            if (stopped) {
                send(answer(request, "CANCELLED"));
                return;
            }
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.writeTo(this, filename);
            send(answer(request, "SAVED"));
        } catch (IOException e) {
            send(answer(request, "ERROR"));
        }
    }
}
