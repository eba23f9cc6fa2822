/*
 * Drives AudioCacheService directly under Robolectric against a local HTTP server. The server
 * sends a fixed song as audio, or a small HTML page for paths beginning with /page. AsyncTask work
 * runs inline, start commands go straight to onStartCommand, and the service's broadcasts are
 * recorded by action so each test can check their order. Covered: download, its failures, reuse of
 * an existing file, foreground state, deletion, saving and loading the cache map, switching map
 * files mid-download, binding, and eviction from a full map.
 */
package com.ralrivo.khoirumah;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes the service's command, broadcast and extra names are built from; for example,
     * ACTION + "DELETE" names the delete command.
     */
    private static final String ACTION = "com.ralrivo.khoirumah.AudioCache.action.";
    private static final String BROADCAST = "com.ralrivo.khoirumah.AudioCache.broadcast.";
    private static final String EXTRA = "com.ralrivo.khoirumah.extra.";
    private static final byte[] SONG = new byte[200 * 1024];

    private HttpServer server;
    private Application app;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // Static state outlives a single test, so the Services helper is reset and the service's
        // static caches field is nulled first.
        Services.reset();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // Runs AsyncTask work on the calling thread, so a download finishes inside the call that
        // runs it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Fills 204,800 bytes with the repeating pattern 0 to 255 (as signed bytes), so a
        // truncated or shifted copy fails assertArrayEquals.
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
        // Port 0 lets the system choose a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any path starting with /page, even /page.mp3, gets HTML; every other path gets SONG
            // as audio/mpeg.
            boolean page = exchange.getRequestURI().getPath().startsWith("/page");
            byte[] body = page ? "<html></html>".getBytes("UTF-8") : SONG;
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is sent up front: 204,800 for the song.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Only create runs here; start commands are given by hand through command.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Collects every broadcast of these seven actions in arrival order; tests clear it before
        // the step they check.
        broadcasts = Services.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
    }

    @After
    public void tearDown() {
        // Stopped with no delay, so the port is freed for the next test.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String name) {
        // Explicit intent: the component is the service, and the action is the prefix plus the
        // command name.
        return new Intent(ACTION + name, null, app, AudioCacheService.class);
    }

    private void command(Intent intent) {
        // Flags 0 and start id 1; Services then idles and runs the services that were started, so
        // the command and any work it queued are done when this returns.
        service.onStartCommand(intent, 0, 1);
        Services.idle();
        Services.runStarted();
    }

    private List<String> actions() {
        List<String> names = new ArrayList<>();
        // Strips the prefix, so ...AudioCache.broadcast.SAVED is listed as SAVED.
        for (Intent intent : broadcasts) names.add(intent.getAction().substring(BROADCAST.length()));
        return names;
    }

    @Test
    public void downloadsIntoCacheAndSavesTheCurrentFile() throws Exception {
        // Loading songs.json first makes it the current file, so the later SAVED broadcast and the
        // on-disk check both refer to it.
        command(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "songs.json"));
        assertEquals("songs.json", service.currentFilename);
        broadcasts.clear();
        Intent played = new Intent("play");
        // Its broadcast, with action play, is expected first among the app's broadcast intents
        // once the download ends.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, played, PendingIntent.FLAG_IMMUTABLE);
        String uri = url("/song.mp3");

        // Sent straight to onStartCommand without running started services, so the item is only
        // queued when checked.
        service.onStartCommand(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(uri).status);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        // An intent matches only if every one of its categories is in the filter, so DEFAULT is
        // added to admit progress broadcasts that carry it.
        IntentFilter progress = new IntentFilter("com.ralrivo.khoirumah.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each progress broadcast snapshots the download notification, so the last
                // snapshot shows the final progress.
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progress);
        // Runs the download service started above; with inline AsyncTasks the whole transfer ends
        // here.
        Services.runStarted();

        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        assertEquals("song.mp3", service.getFileName(uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.path).toPath()));
        // Exact order: started, finished, then the map saved to songs.json.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), actions());
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        Notification last = shown.get(shown.size() - 1);
        // Progress and max both end at the full 204,800 bytes.
        assertEquals(SONG.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SONG.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // No download is left, so the service is expected out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(AudioCacheMap.readFrom(app, "songs.json").isCached(uri));

        broadcasts.clear();
        // A second request for a cached URI still returns true but fetches nothing: only
        // ALREADY_IN_CACHE follows, and the one service started is AudioCacheSaver.
        assertTrue(service.download(uri));
        Services.idle();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Null shows that no download service was started besides the saver.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(List.of("ALREADY_IN_CACHE"), actions());
    }

    @Test
    public void refusedOrUnreachableDownloadEndsInErrorWithoutFile() throws Exception {
        // Opening a socket on port 0 and closing it leaves a loopback port that most likely has no
        // listener just afterwards, so connecting is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // Two failures: a 200 response whose body is HTML, and a refused connection.
        for (String uri : new String[] { url("/page.mp3"), "http://127.0.0.1:" + closedPort + "/gone.mp3" }) {
            broadcasts.clear();
            assertTrue(service.download(uri));
            Services.runStarted();
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
            // Only the last broadcast is checked, since DOWNLOADING may come before it.
            assertEquals(List.of("ERROR"), actions().subList(actions().size() - 1, actions().size()));
            File target = new File(service.currentCache.getTargetPath(uri));
            assertFalse(target.exists());
            // Neither the target nor its .part file may remain after a failure.
            assertFalse(new File(target.getPath() + ".part").exists());
        }
    }

    @Test
    public void existingTargetFileIsKeptWithoutFetching() throws Exception {
        String uri = url("/kept.mp3");
        File target = new File(service.currentCache.getTargetPath(uri));
        target.getParentFile().mkdirs();
        // A one-byte file already sits at the target; after the download the single byte 7 must be
        // unchanged, so none of the server's 204,800 bytes were written.
        Files.write(target.toPath(), new byte[] { 7 });
        service.download(uri);
        Services.runStarted();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
        assertArrayEquals(new byte[] { 7 }, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void foregroundEndsOnceTheLastDownloadFinishes() {
        // An empty URI is refused, and the service is not in the foreground afterwards.
        assertFalse(service.download(""));
        assertTrue(shadowOf(service).isForegroundStopped());
        service.download(url("/one.mp3"));
        service.download(url("/two.mp3"));
        // Repeating /one.mp3 while it is queued returns true yet starts no third service: two
        // intents, then null.
        assertTrue(service.download(url("/one.mp3")));
        Intent first = shadowOf(app).getNextStartedService();
        Intent second = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());

        // After the first download ends the second is still pending, so the foreground stays; it
        // ends only once the second has run.
        Services.run(first);
        assertFalse(shadowOf(service).isForegroundStopped());
        Services.run(second);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesDownloadedFile() {
        String uri = url("/song.mp3");
        service.download(uri);
        Services.runStarted();
        File file = new File(service.getFilePath(uri));
        broadcasts.clear();

        command(action("DELETE").putExtra(EXTRA + "FROM_URI", uri));

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // A deleted item stays in the map with status READY.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(uri).status);
        assertEquals(List.of("DELETED"), actions());
        // Deleting a URI the map does not hold returns false.
        assertFalse(service.delete(url("/unknown.mp3")));
    }

    @Test
    public void savesOnlyIfChangedAndLoadsBackTheSameItems() throws Exception {
        Intent saveIfChanged = action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "a.json")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // Nothing has changed yet, so the only-if-changed save writes no a.json.
        command(saveIfChanged);
        assertFalse(app.getFileStreamPath("a.json").exists());

        // x in error, and y at 40 with a path: these changes make the next save write.
        service.setItemStatus("x", CacheItem.CacheStatus.ERROR);
        service.setItemProgressStatus("y", 40, CacheItem.CacheStatus.DOWNLOADING);
        service.currentCache.setPath("y", "/music/y.mp3");
        command(saveIfChanged);
        assertEquals(List.of("SAVED"), actions());
        // After the file is deleted, a further only-if-changed save writes nothing, showing the
        // save cleared the changed mark.
        assertTrue(app.getFileStreamPath("a.json").delete());
        command(saveIfChanged);
        assertFalse(app.getFileStreamPath("a.json").exists());

        // The unconditional save writes a.json back.
        command(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "a.json"));
        // With null registered under a.json, the LOAD_CACHE that follows is expected to rebuild x
        // and y from the saved file.
        AudioCacheService.registerCache("a.json", null);
        broadcasts.clear();
        command(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "a.json"));

        assertEquals(List.of("LOADED"), actions());
        assertEquals("a.json", service.currentFilename);
        // Status, progress and path all survive the round trip.
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem("x").status);
        CacheItem y = service.getItem("y");
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, y.status);
        assertEquals(40, y.progress);
        assertEquals("/music/y.mp3", y.path);

        broadcasts.clear();
        // A file that was never written yields a single ERROR broadcast.
        command(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals(List.of("ERROR"), actions());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The download is queued while first.json is current, and second.json is loaded before it
        // runs.
        command(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "first.json"));
        String uri = url("/song.mp3");
        service.download(uri);
        Intent download = shadowOf(app).getNextStartedService();
        command(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "second.json"));
        broadcasts.clear();

        Services.run(download);
        Services.runStarted();

        // The result lands in first.json, read from disk, and not in the map that is now current.
        assertFalse(service.isCached(uri));
        AudioCacheMap first = AudioCacheMap.readFrom(app, "first.json");
        assertTrue(first.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getItem(uri).status);
        // Only the first broadcast is checked; others may follow it.
        assertEquals("DOWNLOADED", actions().get(0));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void bindHandsOverTheService() {
        // The binder returns the service instance itself.
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).getService());
    }

    @Test
    public void fullMapEvictsLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        // A real file sits behind old, marked DOWNLOADED, so evicting it must delete the file.
        File old = new File(app.getCacheDir(), "old.mp3");
        assertTrue(old.createNewFile());
        service.currentCache.setPath("old", old.getPath());
        service.setItemStatus("old", CacheItem.CacheStatus.DOWNLOADED);
        // N new items after old make N + 1 entries, one more than getDefaultCacheSize(), so old,
        // the least recently touched, is the one expected to go.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus("new" + i, CacheItem.CacheStatus.READY);
        }
        // Idles before checking, so anything the eviction posted has run.
        Services.idle();

        assertFalse(old.exists());
        // An evicted item reports an empty path.
        assertEquals("", service.getFilePath("old"));
        Intent deleted = broadcasts.get(broadcasts.size() - 1);
        assertEquals(BROADCAST + "DELETED", deleted.getAction());
        // The DELETED broadcast names the evicted URI in FROM_URI.
        assertEquals("old", deleted.getStringExtra(EXTRA + "FROM_URI"));
    }
}
