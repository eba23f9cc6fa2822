/*
 * Keeps a map of cached audio items, keyed by source URI, for one named cache file at a time, and
 * runs the work around it through other services. Downloads go to FileDownloader, the map is
 * stored by AudioCacheSaver and read by AudioCacheLoader, and results for other cache files go to
 * AudioCacheUpdater. Those services answer through local broadcasts, which four inner receivers
 * turn into status changes on currentCache and into this service's own broadcasts. The shared
 * state is currentCache and currentFilename, the static caches registry, the pendingDownloads set,
 * and the activeDownloads count that holds the foreground notification. The change and save
 * timestamps decide whether a save is needed, and onCreate must run before any broadcast is sent.
 */
package com.ralrivo.khoirumah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Its controller methods delegate to currentCache. When there is no current map they do nothing,
 * or they return empty strings, false or CacheItem.empty().
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Name of the cache file that currentCache belongs to. It is set by switchCache and sent with
     * each download, so the downloader receiver can tell whether a result belongs to the current
     * file.
     */
    String currentFilename = "";
    /**
     * Cache file with a save in progress. startSaver refuses a second save of the same name while
     * it is set. It is reset to "" when SAVED, CANCELLED or ERROR arrives for that name, and in
     * onCreate and onDestroy.
     */
    private String savingFilename;
    /**
     * Cache file with a load in progress. startLoader refuses to load the same name again while it
     * is set. The loader receiver resets it to "" when it handles a result for that file.
     */
    private String loadingFilename;
    /**
     * When not empty, this file is loaded as soon as the running save ends in SAVED, CANCELLED or
     * ERROR. startLoader clears it if it loads that file anyway.
     */
    private String queuedFilename = "";
    /**
     * The map counts as unsaved while lastChangeTime is later than lastSaveTime. For example, a
     * change at 5000 ms and a save at 4000 ms give a dirty map.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Number of started downloads that keep the service in the foreground. startDownloadForeground
     * raises it and onDownloadFinished lowers it; when it falls to zero the map is saved and the
     * notification removed.
     */
    private int activeDownloads;
    /**
     * Static registry shared by every instance, created lazily by registerCache. startSaver
     * registers a map here under its name before starting the saver, whose intent carries only
     * that name.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * When it is not null, it receives every status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private AudioCacheController.StatusListener externalListener;

    /**
     * The four receivers are created and registered in onCreate and unregistered in onDestroy. A
     * null field means its receiver is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Built once and reused, so the start of a download and the later progress updates all change
     * the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * URIs whose downloads were started or reported as downloading. It is null when empty, because
     * removePendingDownload drops the set once it is emptied. It makes a second startDownload for
     * the same URI a no-op.
     */
    private Set<String> pendingDownloads;

    /**
     * Given to every map this service creates or adopts. It turns deletions done by the map into a
     * DELETED broadcast, or into an ERROR broadcast that carries the unable_to_delete_file message
     * with the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = (fileName, filePath, success) ->
    {
        if (success) {
            broadcastDeleted(fileName, filePath);
        }
        else {
            broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Created together with the service object. onCreate replaces it if it is null or
     * AudioCacheMap.EMPTY, and attaches the status listener.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Each status change of a map marks the cache dirty, broadcasts STATUS_CHANGE with the enum
     * name and the key, and then forwards the change. It uses broadcastManager, so it needs
     * onCreate to have run.
     */
    private AudioCacheController.StatusListener cacheStatusListener = (fileName, status) ->
    {
        touchChangeTime();
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.ralrivo.khoirumah.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.ralrivo.khoirumah.extra.STATUS", status.name());
        statusIntent.putExtra("com.ralrivo.khoirumah.extra.FILE", fileName);
        this.broadcastManager.sendBroadcast(statusIntent);
        if (externalListener != null) externalListener.onStatusChanged(fileName, status);
    };

    /**
     * Size passed to every new AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call raises the count and posts the same notification id as the foreground
     * notification, so several downloads share one notification.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    void touchChangeTime() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Used when a download finished for a cache file other than the current one; the key and path
     * are handed to AudioCacheUpdater, started as a foreground service. The extras of the
     * downloader's intent are copied first, so that AUTOPLAY and AUTOPLAY_INTENT travel along, and
     * the three explicit extras put after them override any copies. Nothing happens if any of the
     * three strings is null or empty.
     */
    void startSetDownloaded(String cacheFile, String key, String path, Intent intent) {
        if (cacheFile==null || cacheFile.isEmpty() || key==null || key.isEmpty() || path==null || path.isEmpty()) {
            return;
        }

        Intent updaterIntent = new Intent("com.ralrivo.khoirumah.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (intent!=null) {
            updaterIntent.putExtras(intent.getExtras());
        }
        updaterIntent.putExtra("com.ralrivo.khoirumah.extra.AUDIO_CACHE_FILENAME", cacheFile);
        updaterIntent.putExtra("com.ralrivo.khoirumah.extra.KEY", key);
        updaterIntent.putExtra("com.ralrivo.khoirumah.extra.PATH", path);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * A null map removes the entry for that name and an empty name is ignored. The registry is
     * created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {

        if (filename==null || filename.length()<=0) return;

        if (caches==null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches==null) return;

        if (cache != null) {
            caches.put(filename, cache);
        }
        else {
            caches.remove(filename);
        }
    }

    /**
     * Records the file as not found by writing the boolean "notfound_" plus the name into the
     * private preferences "AudioCacheService". apply() writes it in the background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename==null || filename.length()<=0) return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs==null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor==null) return;
        editor.putBoolean("notfound_"+filename, true);
        editor.apply();
    }

    /**
     * Nothing happens for an empty name, a null map, or a name already being saved. The map is
     * registered before savingFilename is set and the saver is started as a foreground service.
     */
    private void startSaver(String filename, AudioCacheMap cache) {

        if (filename==null || filename.length()<=0) return;

        if (cache==null) return;

        if (filename.equals(savingFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra("com.ralrivo.khoirumah.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for an empty name, and before anything has been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename==null || filename.length()<=0 || caches==null) return null;
        return caches.get(filename);
    }

    /**
     * Absorbs a separately loaded cache file into the current one. The loaded map takes this
     * service's listeners, merges the current map's entries into itself, becomes currentCache and
     * is registered under currentFilename. Its stored file is then deleted in the background,
     * marked not found, and dropped from the registry. For example, with current file "a" and
     * loaded file "b", map "b" gets a's entries and is registered as "a", and file "b" is deleted.
     * It returns false for an empty name, the current name, or an unregistered name.
     */
    boolean mergeAndDelete(String filename) {
        if (filename==null || filename.length()<=0 || filename.equals(currentFilename)) return false;

        AudioCacheMap cache = getCache(filename);
        if (cache==null) return false;

        if (cache != null) {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            if (cache != currentCache && currentCache != null) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
            registerCache(currentFilename, currentCache);
        }

        // getFileStreamPath resolves the name inside the app's private files directory. The
        // deletion result is ignored here.
        File file = getFileStreamPath(filename);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            new FileDeleteTask((success)->{}).execute(path);
        }

        markNotFound(this, filename);
        if (filename != null && filename.length()>0 && caches != null) {
            caches.remove(filename);
        }

        return true;
    }

    /**
     * Saves only the current map under currentFilename, and only while it is dirty.
     */
    private void saveIfChanged() {

        if (isDirty()) {
            startSaver(currentFilename, currentCache);
        }
    }

    void touchSaveTime() {
        lastSaveTime = System.currentTimeMillis();
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralrivo.khoirumah.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralrivo.khoirumah.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralrivo.khoirumah.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * For example, after SAVED sets lastSaveTime to now, this is false until the next status
     * change calls touchChangeTime.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. Later callers
     * change only the text and the progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                                    .setContentTitle(getString(R.string.status_downloading))
                                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                    .setSmallIcon(android.R.drawable.stat_sys_download)
                                    .setTicker("")
                                    .setOnlyAlertOnce(true)
                                    .setOngoing(true)
                                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is dropped when it becomes empty, so isPending fails at once on its null check.
     */
    void removePendingDownload(String fromUri) {
        if (pendingDownloads!=null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * While other downloads are still active it only lowers the count. At zero or below the count
     * is set back to 0, a dirty map is saved, and stopForeground(true) removes the notification.
     * For example, with 2 active downloads the first finish leaves 1 and returns, and the second
     * saves and removes the notification.
     */
    void onDownloadFinished() {

        activeDownloads--;
        if (activeDownloads > 0) return;

        activeDownloads = 0;
        saveIfChanged();
        stopForeground(true);
    }

    /* Получение имени файла из пути (или адреса). */
    static String fileNameOf(String fullPath) {
        // A null path gives "". A backslash is looked for only when there is no forward slash. For
        // example, "/a/b/c.mp3" gives "c.mp3", "C:\x\y.mp3" gives "y.mp3", and "name" is returned
        // unchanged.
        if (fullPath==null) return "";
        int ptrPosition = fullPath.lastIndexOf('/');
        if (ptrPosition<0) {
            ptrPosition = fullPath.lastIndexOf('\\');
        }
        if (ptrPosition>=0) {
            fullPath = fullPath.substring(ptrPosition+1);
        }
        return fullPath;
    }

    /**
     * The set is created on first use. ArraySet keeps a URI only once, so adding a URI twice has
     * no effect.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads==null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Saves the current map under the given name whether or not it is dirty. startSaver still
     * refuses an empty name or a save already running for that name.
     */
    final void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * These setters do nothing when there is no current map. Each change goes through the map's
     * status listener, so it marks the cache dirty.
     */
    public final void setItemProgress(String fromUri, int progress) {
        if (currentCache!=null) currentCache.setProgress(fromUri, progress);
    }

    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (currentCache!=null) currentCache.setProgressStatus(fromUri, progress, status);
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (currentCache!=null) currentCache.setStatus(fromUri, status);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralrivo.khoirumah.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralrivo.khoirumah.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralrivo.khoirumah.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the named file current. With no registered map, a new empty map is created, registered
     * and given to the loader to fill. With a registered map, this service's listeners are
     * attached to it again, and the current entries are merged into it when merge is true and it
     * is a different map. For example, switchCache("b", false) with nothing registered gives an
     * empty current map, currentFilename "b", and a loader started for "b".
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache==null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(filename, cache);
            startLoader(filename);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            if (merge && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
        }
        currentCache = cache;
        currentFilename = filename;
    }

    /**
     * Returns true without a second download when the URI is already pending. Every other path
     * first raises activeDownloads, and each path that does not start the downloader lowers it
     * again through onDownloadFinished. It returns false for a null or empty URI, with no current
     * map, or without network.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent play) {

        if (isPending(fromUri)) return true;

        // The notification text is reset, because the shared builder may still show the previous
        // file's name.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startDownloadForeground(notification);

        if (currentCache!=null && fromUri!=null && fromUri.length()>0) {

            // With overwrite false, an entry whose file still exists is only set READY and
            // announced; no download starts and the count raised above is lowered again. If the
            // file is gone, it is downloaded again.
            if (!overwrite && currentCache.isCached(fromUri)) {
                String toPath = currentCache.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    onDownloadFinished();
                    return true;
                }
            }

            // Without network nothing is queued and false is returned; the count raised above
            // is lowered again below.
            if (NetworkChecker.isAvailable()) {
                // The QUEUED status is set before the downloader starts. The downloader receiver
                // accepts broadcasts tagged with another cache file when their URI is queued in
                // the current map.
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                new File(currentCache.getDirectory()).mkdirs();
                // The map computes the target path and records it with setPath, so getFilePath
                // returns that path when the intent is filled in. The downloader is told to accept
                // audio, to reject text/html responses, and is sent OVERWRITE as false. The intent
                // is tagged with the current file name and a timestamp.
                String toPath = currentCache.getTargetPath(fromUri);
                currentCache.setPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ralrivo.khoirumah.extra.FROM_URI", fromUri);
                intent.putExtra("com.ralrivo.khoirumah.extra.TO_PATH", currentCache.getFilePath(fromUri));
                intent.putExtra("com.ralrivo.khoirumah.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ralrivo.khoirumah.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.ralrivo.khoirumah.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.ralrivo.khoirumah.extra.TIMESTAMP", System.currentTimeMillis());
                if (play!=null) intent.putExtra("com.ralrivo.khoirumah.extra.AUTOPLAY_INTENT", play);
                intent.putExtra("com.ralrivo.khoirumah.extra.OVERWRITE", false);
                ArrayList<String> badMimeTypes = new ArrayList<String>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.ralrivo.khoirumah.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(intent);
                // The URI is added to the pending set after the service starts, so a repeated call
                // before any result returns early.
                addPendingDownload(fromUri);
                return true;
            }

        }

        onDownloadFinished();
        return false;
    }

    public final String getCacheDirectory() {
        if (currentCache!=null) return currentCache.getDirectory();
        return "";
    }

    /**
     * Nothing happens for an empty name or for the file already loading. A matching queued name is
     * cleared, so it is not loaded again after the next save.
     */
    final void startLoader(String filename) {
        if (filename==null || filename.length()<=0 ||filename.equals(loadingFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ralrivo.khoirumah.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename)) queuedFilename = "";
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralrivo.khoirumah.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralrivo.khoirumah.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralrivo.khoirumah.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemDownloaded(String fromUri, boolean isDownloaded) {
        if (currentCache!=null) currentCache.setDownloaded(fromUri, isDownloaded);
    }

    /**
     * Sends ERROR with an empty FILE and no message, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ralrivo.khoirumah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralrivo.khoirumah.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ralrivo.khoirumah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralrivo.khoirumah.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ralrivo.khoirumah.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String fromUri) {
        return pendingDownloads!=null && fromUri!=null && pendingDownloads.contains(fromUri);
    }

    /**
     * Downloads with no overwrite, no autoplay and no playback intent.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * The argument is the map key, the same key the other methods call fromUri. It returns false
     * without network or when the item is not cached. Otherwise it returns true even while the
     * file deletion is still running, or when there is no path. The result of the deletion arrives
     * later as a DELETED or ERROR broadcast.
     */
    public final boolean delete(String filename) {

        if (currentCache==null || filename==null || filename.length()<=0 ||
            !NetworkChecker.isAvailable() || !currentCache.isCached(filename)) {
            return false;
        }
        String path = currentCache.getFilePath(filename);

        if (path!=null && path.length()>0) {
            if (new File(path).exists()) {
                // Runs after the background deletion and uses the currentCache of that moment.
                new FileDeleteTask((success)-> {
                    if (success) {
                        currentCache.setDownloaded(filename, false);
                        currentCache.setStatus(filename, CacheItem.CacheStatus.READY);
                        broadcastDeleted(filename, path);
                    }
                    else {
                        broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(path);
            }
            else {
                // The file is already gone, so the item is only reset, and no broadcast is sent.
                currentCache.setDownloaded(filename, false);
                currentCache.setStatus(filename, CacheItem.CacheStatus.READY);
            }
        }

        return true;
    }

    public final CacheItem getItem(String fromUri) {
        if (currentCache!=null) {
            return currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean isQueued(String fromUri) {
        if (currentCache!=null) {
            return currentCache.isQueued(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (currentCache!=null) {
            return currentCache.isCached(fromUri);
        }
        return false;
    }

    public final String getFilePath(String fromUri) {
        if (currentCache!=null) {
            return currentCache.getFilePath(fromUri);
        }
        return "";
    }

    public final String getFileName(String fromUri) {
        if (currentCache!=null) {
            return currentCache.getFileName(fromUri);
        }
        return "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralrivo.khoirumah.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralrivo.khoirumah.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralrivo.khoirumah.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralrivo.khoirumah.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns FileDownloader broadcasts into status changes and AudioCache broadcasts. An intent has
     * one action, so at most one of its blocks runs. Except for DOWNLOADED, a broadcast tagged
     * with another cache file is ignored unless its URI is queued in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.ralrivo.khoirumah.extra.AUDIO_CACHE_FILENAME");
            Boolean isLoadedCurrentFile = fileName!=null && fileName.equals(currentFilename);

            // Keeps the URI pending, so that a later DOWNLOADED, CANCELLED or ERROR for it lowers
            // the foreground count.
            if ("com.ralrivo.khoirumah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.ralrivo.khoirumah.extra.FROM_URI");
                if (fromUri==null || fromUri.length()<=0 ||
                    (!isLoadedCurrentFile && !currentCache.isQueued(fromUri))) {
                    return;
                }

                String toPath = intent.getStringExtra("com.ralrivo.khoirumah.extra.TO_PATH");

                currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                addPendingDownload(fromUri);

                Intent outputIntent = new Intent();
                outputIntent.setAction("com.ralrivo.khoirumah.AudioCache.broadcast.DOWNLOADING");
                outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                outputIntent.putExtra("com.ralrivo.khoirumah.extra.FROM_URI", fromUri);
                outputIntent.putExtra("com.ralrivo.khoirumah.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(outputIntent);
            }

            // A DOWNLOADED for another cache file is also passed on to the updater. Both parts run
            // when that file's URI is queued in the current map as well.
            if ("com.ralrivo.khoirumah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.ralrivo.khoirumah.extra.FROM_URI");
                if (fromUri==null || fromUri.length()<=0) {
                    return;
                }

                if (isLoadedCurrentFile || currentCache.isQueued(fromUri)) {

                    String toPath = intent.getStringExtra("com.ralrivo.khoirumah.extra.TO_PATH");
                    currentCache.setDownloaded(fromUri, true);
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                    // A cancelled PendingIntent is ignored, and the result is still recorded.
                    if (intent.getBooleanExtra("com.ralrivo.khoirumah.extra.AUTOPLAY", false)) {
                        PendingIntent playback = intent.getParcelableExtra("com.ralrivo.khoirumah.extra.AUTOPLAY_INTENT");
                        if (playback!=null) {
                            try {
                                playback.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // This is computed before removePendingDownload, which would make isPending
                    // false.
                    boolean onFinished = isLoadedCurrentFile || isPending(fromUri);

                    removePendingDownload(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    if (onFinished) {
                        onDownloadFinished();
                    }
                }

                // Hands the key and path to the updater, so that the other cache file records the
                // item.
                if (!isLoadedCurrentFile) {
                    String toPath = intent.getStringExtra("com.ralrivo.khoirumah.extra.TO_PATH");
                    startSetDownloaded(fileName, fromUri, toPath, intent);
                }
            }

            // Only updates the notification. The byte counts are cast to int for setProgress, and
            // the text is the file name of TO_PATH, or "" when there is none.
            if ("com.ralrivo.khoirumah.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.ralrivo.khoirumah.extra.FROM_URI");
                if (fromUri==null || fromUri.length()<=0 ||
                    (!isLoadedCurrentFile && !currentCache.isQueued(fromUri))) {
                    return;
                }

                /*отображение прогресса в уведомлении*/
                long progress = intent.getLongExtra("com.ralrivo.khoirumah.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.ralrivo.khoirumah.extra.TOTAL_BYTES", 0);
                String file = "";
                String toPath = intent.getStringExtra("com.ralrivo.khoirumah.extra.TO_PATH");
                if (toPath!=null) {
                    file = fileNameOf(toPath);
                }

                Notification notification = getNotificationBuilder()
                        .setContentText(file)
                        .setProgress((int) total, (int) progress, false)
                        .build();

                // Uses the same id as the foreground notification, so the notification is replaced
                // in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            // The count is lowered only for a download of the current file or one still pending.
            if ("com.ralrivo.khoirumah.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.ralrivo.khoirumah.extra.FROM_URI");
                if (fromUri==null || fromUri.length()<=0 ||
                    (!isLoadedCurrentFile && !currentCache.isQueued(fromUri))) {
                    return;
                }

                currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                if (isLoadedCurrentFile || isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    onDownloadFinished();
                }
            }

            // The downloader's message is forwarded when present, without a FILE extra; otherwise
            // the generic error is sent. The count is lowered as for CANCELLED.
            if ("com.ralrivo.khoirumah.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.ralrivo.khoirumah.extra.FROM_URI");
                if (fromUri==null || fromUri.length()<=0 ||
                    (!isLoadedCurrentFile && !currentCache.isQueued(fromUri))) {
                    return;
                }

                currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                String error = intent.getStringExtra("com.ralrivo.khoirumah.extra.ERROR_MESSAGE");
                if (error!=null && error.length()>0) {
                    Intent outputIntent = new Intent();
                    outputIntent.setAction("com.ralrivo.khoirumah.AudioCache.broadcast.ERROR");
                    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outputIntent.putExtra("com.ralrivo.khoirumah.extra.ERROR_MESSAGE", error);
                    broadcastManager.sendBroadcast(outputIntent);
                }
                else {
                    broadcastError();
                }

                if (isLoadedCurrentFile || isPending(fromUri)) {
                    removePendingDownload(fromUri);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Only results for savingFilename count; stale results for other names are ignored. Each of
     * the three end states frees savingFilename and then starts the queued load, and only SAVED
     * marks the map clean.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralrivo.khoirumah.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.ralrivo.khoirumah.extra.FILENAME");
                if (filename==null || !filename.equals(savingFilename)) {
                    return;
                }

                // The save time is taken when the result arrives, so isDirty stays false until the
                // next change.
                touchSaveTime();
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.ralrivo.khoirumah.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.ralrivo.khoirumah.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(savedIntent);
                savingFilename = "";

                // The field is cleared here as well, because startLoader returns early for a file
                // that is already loading.
                if (queuedFilename!=null && queuedFilename.length()>0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            }

            if ("com.ralrivo.khoirumah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.ralrivo.khoirumah.extra.FILENAME");
                if (filename==null || !filename.equals(savingFilename)) {
                    return;
                }

                broadcastCancelled(filename);
                savingFilename = "";

                if (queuedFilename!=null && queuedFilename.length()>0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            }

            if ("com.ralrivo.khoirumah.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.ralrivo.khoirumah.extra.FILENAME");
                if (filename==null || !filename.equals(savingFilename)) {
                    return;
                }

                broadcastError();
                savingFilename = "";

                if (queuedFilename!=null && queuedFilename.length()>0) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE set, a result refers to a file being
     * merged into the current one and is handled apart from loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralrivo.khoirumah.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.ralrivo.khoirumah.extra.FILENAME");
                if (filename==null || filename.length()<=0) {
                    return;
                }

                // Touches the change time after a successful merge, so the merged map counts as
                // unsaved.
                if (intent.getBooleanExtra("com.ralrivo.khoirumah.extra.MERGE_AND_DELETE", false)) {
                    boolean merged = mergeAndDelete(filename);
                    if (merged) {
                        touchChangeTime();
                        broadcastLoaded(filename);
                    }
                    return;
                }

                // A load is applied only while its file is still current; otherwise the result is
                // dropped.
                if (filename.equals(currentFilename)) {
                    // The registered map for the file takes this service's listeners. A merge
                    // happens only when it differs from currentCache.
                    switchCache(filename, true);
                    if (filename.equals(queuedFilename)) queuedFilename = "";
                    touchChangeTime();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            }

            if ("com.ralrivo.khoirumah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.ralrivo.khoirumah.extra.FILENAME");
                if (filename==null || !filename.equals(loadingFilename)) {
                    return;
                }

                broadcastCancelled(filename);
                loadingFilename = "";
            }

            // With MERGE_AND_DELETE set, the missing file is recorded in preferences whatever is
            // loading. Otherwise only the load in progress produces an error.
            if ("com.ralrivo.khoirumah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.ralrivo.khoirumah.extra.FILENAME");

                if (intent.getBooleanExtra("com.ralrivo.khoirumah.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename==null || !filename.equals(loadingFilename)) {
                    return;
                }

                broadcastError();
                loadingFilename = "";
            }

            // Errors in merge-and-delete loads are ignored.
            if ("com.ralrivo.khoirumah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralrivo.khoirumah.extra.FILENAME");

                if ( intent.getBooleanExtra("com.ralrivo.khoirumah.extra.MERGE_AND_DELETE", false) ||
                    (filename==null || !filename.equals(loadingFilename))) {
                    return;
                }

                broadcastError();
                loadingFilename = "";
            }
        }
    }

    /**
     * Handles the results of startSetDownloaded. The autoplay extras arrive here because
     * startSetDownloaded copied them from the downloader's intent.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralrivo.khoirumah.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.ralrivo.khoirumah.extra.KEY");
                if (key==null || key.length()<=0) {
                    return;
                }

                String path = intent.getStringExtra("com.ralrivo.khoirumah.extra.PATH");

                if (intent.getBooleanExtra("com.ralrivo.khoirumah.extra.AUTOPLAY", false)) {
                    PendingIntent playback = intent.getParcelableExtra("com.ralrivo.khoirumah.extra.AUTOPLAY_INTENT");
                    if (playback!=null) {
                        try {
                            playback.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // DOWNLOADED is broadcast in both cases. Only a pending key also lowers the
                // foreground count.
                boolean onFinished = isPending(key);
                if (onFinished) {
                    removePendingDownload(key);
                    broadcastDownloaded(key, path);
                    onDownloadFinished();
                }
                else {
                    broadcastDownloaded(key, path);
                }
            }

            // CANCELLED and ERROR only release a pending key and lower the count, and they
            // broadcast nothing.
            if ("com.ralrivo.khoirumah.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.ralrivo.khoirumah.extra.KEY");
                if (key!=null && key.length()>0 && isPending(key)) {
                    removePendingDownload(key);
                    onDownloadFinished();
                }
            }

            if ("com.ralrivo.khoirumah.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.ralrivo.khoirumah.extra.KEY");
                if (key!=null && key.length()>0 && isPending(key)) {
                    removePendingDownload(key);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Set in onCreate. Every broadcast method and the status listener use it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Hands out a new ServiceBinder holding this service on each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * The broadcast manager is set first, since the listeners and receivers use it. The O+ channel
     * is created before any notification is built, with low importance, hidden on the lock screen,
     * and with no badge, lights or vibration. Then the current map is ensured and the receivers
     * are registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (currentCache==null || currentCache==AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = cacheStatusListener;

        if (downloaderReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.ralrivo.khoirumah.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ralrivo.khoirumah.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ralrivo.khoirumah.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ralrivo.khoirumah.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ralrivo.khoirumah.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.ralrivo.khoirumah.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ralrivo.khoirumah.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ralrivo.khoirumah.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A new saver receiver starts with no save in progress. The same holds for the
                // loader receiver and loadingFilename.
                savingFilename = "";
            }
        }

        if (loaderReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.ralrivo.khoirumah.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ralrivo.khoirumah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ralrivo.khoirumah.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ralrivo.khoirumah.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.ralrivo.khoirumah.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ralrivo.khoirumah.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ralrivo.khoirumah.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }

    /**
     * Receivers are unregistered first, so that no broadcast touches the map after it is cleared.
     * savingFilename is reset before saveIfChanged, so a pending save is not refused. Listeners
     * are detached because the map can stay in the static registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentCache!=null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action, which must not be null. START and SET_ITEM only keep the
     * service started. Every branch returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals("com.ralrivo.khoirumah.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.ralrivo.khoirumah.AudioCache.action.SAVE_CACHE")) {
            // An empty name falls back to currentFilename. With ONLY_IF_CHANGED set and
            // lastChangeTime not later than lastSaveTime, nothing is saved.
            String filename =  intent.getStringExtra("com.ralrivo.khoirumah.extra.FILENAME");
            if ((filename==null || filename.length()==0) &&
                (currentFilename!=null && currentFilename.length()>0)) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.ralrivo.khoirumah.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                saveCache(filename);
            }
            return START_NOT_STICKY;
        }
        if (action.equals("com.ralrivo.khoirumah.AudioCache.action.LOAD_CACHE")) {
            String filename =  intent.getStringExtra("com.ralrivo.khoirumah.extra.FILENAME");
            if ((filename==null || filename.length()==0) &&
                    (currentFilename!=null && currentFilename.length()>0)) {
                filename = currentFilename;
            }
            // Another file becomes current through switchCache, so that its LOADED result is applied.
            if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                switchCache(filename, false);
            } else {
                // The current name, or an empty one when none is current, goes straight to
                // startLoader, which ignores an empty name.
                startLoader(filename);
            }
            return START_NOT_STICKY;
        }
        if (action.equals("com.ralrivo.khoirumah.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }
        // The extras go straight to startDownload. OVERWRITE defaults to false, so a cached item
        // whose file still exists is only announced.
        if (action.equals("com.ralrivo.khoirumah.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ralrivo.khoirumah.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ralrivo.khoirumah.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ralrivo.khoirumah.extra.AUTOPLAY", false);
            PendingIntent playback = intent.getParcelableExtra("com.ralrivo.khoirumah.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, playback);
            return START_NOT_STICKY;
        }
        if (action.equals("com.ralrivo.khoirumah.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ralrivo.khoirumah.extra.FROM_URI");

            delete(fromUri);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

}
