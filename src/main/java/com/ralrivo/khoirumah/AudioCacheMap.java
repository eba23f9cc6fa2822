package com.ralrivo.khoirumah;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items keyed by source URI, least recently used first. Adding past the capacity evicts the
 * least recently used entry and deletes its file in the background; the outcome goes to
 * deleteListener. Every status change goes to statusListener. The map is saved as plain JSON in
 * the app's files.
 */
public class AudioCacheMap {

    /** Stands for "no map yet"; AudioCacheService.onCreate replaces it. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface CacheDeleteListener {
        void onCacheDeleted(String fileName, String filePath, boolean success);
    }

    CacheDeleteListener deleteListener;
    AudioCacheController.StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) return false;
                evict(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void evict(final String key, final String path) {
        if (path == null || path.length() <= 0 || !new File(path).exists()) return;
        new FileDeleteTask((success) -> {
            CacheDeleteListener listener = deleteListener;
            if (listener != null) listener.onCacheDeleted(key, path, success);
        }).execute(path);
    }

    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void statusChanged(String key, CacheItem.CacheStatus status) {
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        item(key).status = status;
        statusChanged(key, status);
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        CacheItem item = item(key);
        item.progress = progress;
        item.status = status;
        statusChanged(key, status);
    }

    public void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** The URI is held as downloaded. */
    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public boolean isQueued(String key) {
        CacheItem.CacheStatus status = getItem(key).status;
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    public String getFilePath(String key) {
        return getItem(key).path;
    }

    /** The name part of the item's path, "" when there is none. */
    public String getFileName(String key) {
        return AudioCacheService.fileNameOf(getItem(key).path);
    }

    /** The app's folder in the shared Music directory. */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "Yanbu'a Jilid 1,2,3,4").getAbsolutePath();
    }

    public String getTargetPath(String fromUri) {
        return getDirectory() + File.separator + AudioCacheService.fileNameOf(fromUri);
    }

    /** Puts in the other map's entries, replacing the same keys. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /** Writes the map to the app's file of that name. */
    synchronized void writeTo(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("downloaded", item.downloaded)
                        .put("progress", item.progress)
                        .put("status", item.status.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /** Reads the app's file of that name; a missing file throws FileNotFoundException. */
    static AudioCacheMap readFrom(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) bytes.write(buffer, 0, read);
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = map.item(o.getString("key"));
                item.path = o.optString("path", "");
                item.downloaded = o.optBoolean("downloaded");
                item.progress = o.optInt("progress");
                item.status = CacheItem.CacheStatus.valueOf(o.optString("status", "READY"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
