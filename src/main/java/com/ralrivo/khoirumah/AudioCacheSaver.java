package com.ralrivo.khoirumah;

import android.content.Intent;

import java.io.IOException;

/** Writes the map registered under FILENAME to the app's file of that name. */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        startForeground();
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            send(answer(request, "ERROR"));
        } else if (stopped) {
            send(answer(request, "CANCELLED"));
        } else {
            try {
                cache.writeTo(this, filename);
                send(answer(request, "SAVED"));
            } catch (IOException e) {
                send(answer(request, "ERROR"));
            }
        }
    }
}
