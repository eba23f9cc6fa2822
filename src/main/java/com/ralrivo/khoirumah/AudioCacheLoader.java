package com.ralrivo.khoirumah;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a map and registers it under that name. The answers carry
 * MERGE_AND_DELETE as the request gave it.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        try {
            AudioCacheMap cache = AudioCacheMap.readFrom(this, filename);
            if (stopped) {
                send(answer(request, "CANCELLED"));
                return;
            }
            AudioCacheService.registerCache(filename, cache);
            send(answer(request, "LOADED"));
        } catch (FileNotFoundException e) {
            send(answer(request, "FILE_NOT_FOUND"));
        } catch (IOException e) {
            send(answer(request, "ERROR"));
        }
    }
}
