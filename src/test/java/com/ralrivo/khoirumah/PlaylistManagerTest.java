/*
 * Exercises the playlist manager service under Robolectric by writing JSON files into the app's
 * private storage, sending the service load, expand, save and cancel intents, and checking the
 * local broadcasts it sends and the status it leaves behind. Each intent normally goes to a newly
 * built service instance. State that outlives one run is read through static calls: the current
 * playlist, AudioService.playlist and getStatus(app). setUp clears that static state and records
 * the five broadcast actions before each test, so every test starts with no playlist and an empty
 * broadcast list.
 */
package com.ralrivo.khoirumah;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = Audioplayer_1605238571_d88fcadbc3_PlaylistManager.getNamePrefix();
    /**
     * Extra keys are built from this fixed string, while actions are built from PREFIX, so the two
     * can differ.
     */
    private static final String EXTRA = "com.ralrivo.khoirumah.PlaylistManager.extra.";
    private static final String PLAYLIST = "{\"id\":\"pl-1\",\"name\":\"yanbua\",\"title\":\"Yanbu'a\","
            + "\"description\":\"Lessons\",\"author\":\"Teacher\",\"artwork\":\"cover.jpg\",\"timestamp\":1500000000000,"
            + "\"tracks\":[{\"file\":\"a.mp3\",\"title\":\"A\",\"description\":\"first\",\"type\":\"audio\"}]}";

    private Application app;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        // The reset has to come before record below, so that the new receiver is registered on the
        // fresh manager and not on one left over from an earlier test.
        Services.reset();
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static, so without this a playlist loaded in one test would
        // still be set in the next.
        Audioplayer_1605238571_d88fcadbc3_PlaylistManager.setCurrentPlaylist(null);
        // Broadcasts are appended in the order they are delivered, so index 0 is the first one of
        // the test and last() returns the newest.
        broadcasts = Services.record(
                Audioplayer_1605238571_d88fcadbc3_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audioplayer_1605238571_d88fcadbc3_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audioplayer_1605238571_d88fcadbc3_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Audioplayer_1605238571_d88fcadbc3_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Audioplayer_1605238571_d88fcadbc3_PlaylistManager.BROADCAST_ERROR);
    }

    private void writeFile(String name, String text) throws Exception {
        // Mode 0 writes to the app's private files directory, which is where the loadIntent
        // filenames in these tests are found.
        try (FileOutputStream out = app.openFileOutput(name, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private void run(Intent intent) {
        // Each call builds and creates a new service instance, so anything set on an earlier
        // instance, such as a cancel, does not carry over; cancelEndsLoadAndExpansion keeps one
        // controller for that reason.
        Services.start(Robolectric.buildService(Audioplayer_1605238571_d88fcadbc3_PlaylistManager.class).create(), intent);
    }

    private Intent action(String name) {
        // The explicit component makes the intent target the manager class, and the action is the
        // shared prefix plus the given suffix.
        return new Intent(PREFIX + name, null, app, Audioplayer_1605238571_d88fcadbc3_PlaylistManager.class);
    }

    private Intent expand() {
        // The four extras are string-array resource ids; expandsSavesAndLoadsBackTheSamePlaylist
        // shows one expanded track per entry of playlist_files.
        return action("action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /**
     * This throws IndexOutOfBoundsException if no broadcast has been recorded, so a test that
     * calls it also checks that something was sent.
     */
    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private PlaylistStatus status() {
        return Audioplayer_1605238571_d88fcadbc3_PlaylistManager.getStatus(app);
    }

    @Test
    public void loadsSavedPlaylistWhateverItsAge() throws Exception {
        writeFile("playlist.json", PLAYLIST);
        run(Audioplayer_1605238571_d88fcadbc3_PlaylistManager.loadIntent(app, "playlist.json"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals("playlist.json", last().getStringExtra(EXTRA + "FILENAME"));
        assertEquals("pl-1", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audioplayer_1605238571_d88fcadbc3_PlaylistManager.getCurrentPlaylist();
        assertSame(playlist, AudioService.playlist);
        assertEquals("Teacher", playlist.author);
        assertEquals("a.mp3", playlist.tracks.get(0).file);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadFailures() throws Exception {
        run(Audioplayer_1605238571_d88fcadbc3_PlaylistManager.loadIntent(app, "missing.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

        writeFile("old.json", PLAYLIST);
        run(Audioplayer_1605238571_d88fcadbc3_PlaylistManager.loadIntent(app, "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

        run(Audioplayer_1605238571_d88fcadbc3_PlaylistManager.loadIntent(app, ""));
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // No playlist is current after any of the three attempts, which includes the STALE one.
        assertNull(Audioplayer_1605238571_d88fcadbc3_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void unparsableFileEndsInErrorLoadingWithoutPlaylist() throws Exception {
        writeFile("broken.json", "not a playlist");
        run(Audioplayer_1605238571_d88fcadbc3_PlaylistManager.loadIntent(app, "broken.json"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audioplayer_1605238571_d88fcadbc3_PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(Audioplayer_1605238571_d88fcadbc3_PlaylistManager.isExpanding(app));
        assertFalse(Audioplayer_1605238571_d88fcadbc3_PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void expandsSavesAndLoadsBackTheSamePlaylist() throws Exception {
        writeFile("playlist.json", PLAYLIST);
        run(Audioplayer_1605238571_d88fcadbc3_PlaylistManager.loadIntent(app, "playlist.json"));
        run(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json"));

        // Index 0 holds PLAYLIST_LOADED from the first run, so the expansion's broadcast is at
        // index 1, and SAVED comes last.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(1).getAction());
        assertEquals("pl-1", broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audioplayer_1605238571_d88fcadbc3_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        // Author and artwork come from the loaded JSON, while the track list comes from the
        // resource arrays.
        assertEquals("Teacher", expanded.author);
        assertEquals("cover.jpg", expanded.artwork);
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[2], expanded.tracks.get(2).file);

        run(Audioplayer_1605238571_d88fcadbc3_PlaylistManager.loadIntent(app, "expanded.json"));
        Playlist loaded = Audioplayer_1605238571_d88fcadbc3_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.title, loaded.title);
        assertEquals(expanded.tracks.size(), loaded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            Playlist.Track a = expanded.tracks.get(i), b = loaded.tracks.get(i);
            // The four fields of each track are joined into one string and compared as a whole.
            // The loop can use files.length because both track counts were already checked to
            // equal it.
            assertEquals(a.file + a.title + a.description + a.type, b.file + b.title + b.description + b.type);
        }
    }

    @Test
    public void expandAndSaveNeedAPlaylist() {
        // setUp cleared the current playlist, so both expanding and saving here have nothing to
        // work on.
        run(expand());
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));

        run(action("action.SAVE").putExtra(EXTRA + "FILENAME", "x.json"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void savesCurrentPlaylistOnlyWithAFileName() throws Exception {
        writeFile("playlist.json", PLAYLIST);
        run(Audioplayer_1605238571_d88fcadbc3_PlaylistManager.loadIntent(app, "playlist.json"));

        // With no FILENAME extra the save fails, even though a playlist is loaded.
        run(action("action.SAVE"));
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));

        run(action("action.SAVE").putExtra(EXTRA + "FILENAME", "copy.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
        // getFileStreamPath looks in the same private files directory that openFileOutput writes
        // to.
        assertTrue(app.getFileStreamPath("copy.json").exists());
    }

    @Test
    public void cancelEndsLoadAndExpansion() throws Exception {
        writeFile("playlist.json", PLAYLIST);
        ServiceController<Audioplayer_1605238571_d88fcadbc3_PlaylistManager> manager =
                Robolectric.buildService(Audioplayer_1605238571_d88fcadbc3_PlaylistManager.class).create();
        // The cancel reaches this instance before any work starts, and the load sent to the same
        // instance afterwards still ends as CANCELLED_LOADING. The cancelled state therefore stays
        // on the instance.
        Services.start(manager, action("action.CANCEL"));
        Services.start(manager, Audioplayer_1605238571_d88fcadbc3_PlaylistManager.loadIntent(app, "playlist.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNull(Audioplayer_1605238571_d88fcadbc3_PlaylistManager.getCurrentPlaylist());

        // run() uses a fresh instance, so this load succeeds. The expansion is then sent to the
        // instance that was cancelled earlier.
        run(Audioplayer_1605238571_d88fcadbc3_PlaylistManager.loadIntent(app, "playlist.json"));
        Services.start(manager, expand());
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void fileLoadStopsOnceCancelled() throws Exception {
        writeFile("playlist.json", PLAYLIST);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // The state is set to CANCELLED before load is called, so load sees the file as already
        // cancelled and leaves timestamp at 0.
        file.state = Playlist.PlaylistFile.FileState.CANCELLED;
        file.load(app, "playlist.json");
        assertTrue(file.isCancelled());
        assertEquals(0L, file.timestamp);
    }
}
