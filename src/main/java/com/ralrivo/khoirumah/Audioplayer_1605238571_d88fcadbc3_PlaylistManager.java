package com.ralrivo.khoirumah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ralrivo.khoirumah.Playlist.PlaylistExpander;
import com.ralrivo.khoirumah.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each intent one at a time on the IntentService worker thread. Status is kept in a field for
 * this instance's broadcasts and is also written to shared preferences, so other components can
 * read it through the static accessors. Cancel requests bypass the queue through onStartCommand.
 */
public class Audioplayer_1605238571_d88fcadbc3_PlaylistManager extends IntentService {
    /**
     * The intent action to load a playlist. Takes 2 mandatory extras, namely
     * {@link #EXTRA_FILENAME} and {@link #EXTRA_MAX_AGE_MILLISECS}.
     *
     * @param context The app context
     * @param filename The file name
     * @return An intent that can be used to start this service with
     * {@link IntentService#startService(Intent)}
     */
    static Intent loadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1605238571_d88fcadbc3_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A maxAge of 0 makes loadPlaylist accept the file however old it is.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Gets the prefix used for action and broadcast identifiers, based on this service's name.
     *
     * @return The prefix to be used for actions and broadcasts
     */
    public static String getNamePrefix() {
        return _NAME_PREFIX;
    }

    /**
     * Accesses the persisted status of the playlist manager. Deliberately
     * static to enable external components to identify the status without
     * relying on intents and broadcasts.
     *
     * @see #status
     *
     * @return The persisted status, or UNKNOWN if none has been stored
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

        // Thread-safety obtained via synchronization on SharedPreferences object
        SharedPreferences pref = cw.getSharedPreferences(_PREFS_NAME, Context.MODE_PRIVATE);

        if (null != pref && pref.contains(KEY_STATUS)) {
            // The stored text must be an exact PlaylistStatus constant name, since valueOf accepts
            // nothing else.
            return PlaylistStatus.valueOf(pref.getString(KEY_STATUS, defaultStatus.name()));
        } else {
            return defaultStatus;
        }
    }

    /**
     * Gets whether the playlist manager is expanding the playlist, based on
     * the persisted status.
     *
     * @param cw The context of the activity/service from which this object is
     *            being called
     *
     * @return true if expanding, and false otherwise
     */
    static boolean isExpanding(ContextWrapper cw) {
        return PlaylistStatus.EXPANDING == getStatus(cw);
    }

    /**
     * Gets whether the playlist manager is loading or expanding, based on the
     * persisted status.
     *
     * @param cw The context of the activity/service from which this object is
     *            being called
     *
     * @return true if loading or expanding, and false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    /**
     * Gets whether the playlist manager is saving or expanding, based on the
     * persisted status.
     *
     * @param cw The context of the activity/service from which this object is
     *            being called
     *
     * @return true if saving or expanding, and false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    /**
     * Gets the playlist currently associated with this interface. Marked static
     * so that the player thread and the UI thread will refer to the same
     * reference of the currentPlaylist. Accessor method implemented so as to
     * not mandate any restrictions on timing between calls and mutations.
     *
     * @see #currentPlaylist
     *
     * @return A reference to currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the playlist currently associated with the playlist manager. Marked
     * static so that the player thread and the UI thread will refer to the same
     * reference of the currentPlaylist. Accessor method implemented so as to
     * not mandate any restrictions on timing between calls and mutations.
     *
     * @see #currentPlaylist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** The current playlist. */
    private static Playlist currentPlaylist = null;

    /** The local broadcast manager used to notify other components. */
    private LocalBroadcastManager broadcastManager = null;

    /** The loader and saver of playlist files. */
    private volatile PlaylistFile playlistLoader = null;

    /** The expander of a playlist. Initialized only when needed. */
    private volatile PlaylistExpander playlistExpander = null;

    /** Id of the current status of this service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Whether this current instantiation of this object has been cancelled. */
    private volatile boolean cancelled = false;

    /*
     * Default settings
     */
    /** Default maximum age of a playlist before it is considered stale */
    private static final long _DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /*
     * Prefixes and keys
     */
    /** Prefix of actions and broadcasts. */
    private static final String _NAME_PREFIX =
            "com.ralrivo.khoirumah.Audioplayer_1605238571_d88fcadbc3.PlaylistManager.";

    /** Prefix of extras. */
    private static final String _EXTRA_PREFIX = "com.ralrivo.khoirumah.PlaylistManager.";

    /** Name of the shared preferences holding the status. */
    private static final String _PREFS_NAME =
            "com.ralrivo.khoirumah.Audioplayer_1605238571_d88fcadbc3.PlaylistManager";

    /** Shared preferences key of the status. */
    private static final String KEY_STATUS = "STATUS";

    /*
     * Intents
     */
    /** The operation for loading a playlist from a filesystem. */
    private static final String ACTION_LOAD = _NAME_PREFIX + "action.LOAD";

    /** The operation for expanding the current playlist held in the playlist manager. */
    private static final String ACTION_EXPAND = _NAME_PREFIX + "action.EXPAND";

    /**
     * The operation for saving the current playlist held in the playlist manager
     * to a file.
     */
    private static final String ACTION_SAVE = _NAME_PREFIX + "action.SAVE";

    /** The operation for cancelling a loading or expanding operation. */
    private static final String ACTION_CANCEL = _NAME_PREFIX + "action.CANCEL";

    /*
     * Extras
     */
    /** The name of the file a playlist is loaded from or saved to. */
    private static final String EXTRA_FILENAME = _EXTRA_PREFIX + "extra.FILENAME";

    /**
     * The number of milliseconds to wait before considering a playlist's definition to be stale,
     * and thus requiring to be fetched again when loading the playlist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = _EXTRA_PREFIX +
            "extra.MAX_AGE_MILLISECS";

    /**
     * Resource identifier for a String array that identifies the files
     * included when expanding a playlist.
     */
    private static final String EXTRA_FILES_RES_ID = _EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * Resource identifier for a String array that identifies the titles for
     * the files included when expanding a playlist.
     */
    private static final String EXTRA_TITLES_RES_ID = _EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * Resource identifier for a String array that identifies the description
     * for the files included when expanding a playlist.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = _EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource identifier for a String array that identifies the types of file each track is
     * classified as.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = _EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /** Stores whether an expanded playlist should be saved. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = _EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /** Stores the current status of the playlist. */
    private static final String EXTRA_STATUS = _EXTRA_PREFIX + "extra.STATUS";

    /** Stores the ID of the playlist that has been considered. */
    private static final String EXTRA_PLAYLIST_ID = _EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /*
     * Broadcasts
     */
    /** Action sent when a playlist has been saved */
    static final String BROADCAST_PLAYLIST_SAVED = _NAME_PREFIX +
            "broadcast.PLAYLIST_SAVED";
    /** Action sent when a playlist has been loaded successfully */
    static final String BROADCAST_PLAYLIST_LOADED = _NAME_PREFIX +
            "broadcast.PLAYLIST_LOADED";
    /** Action sent when a playlist could not be loaded */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = _NAME_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";
    /** Action sent when a playlist was expanded successfully */
    static final String BROADCAST_PLAYLIST_EXPANDED = _NAME_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";
    /** Action sent when an operation failed or was cancelled */
    static final String BROADCAST_ERROR = _NAME_PREFIX + "broadcast.ERROR";

    /** Representation of this class in logcat */
    private static final String _LOG_TAG = Audioplayer_1605238571_d88fcadbc3_PlaylistManager.class.getSimpleName();

    public Audioplayer_1605238571_d88fcadbc3_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super(_LOG_TAG);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stored in the field rather than a local so onStartCommand and onDestroy can mark it
        // CANCELLED from another thread while load runs.
        this.playlistLoader = new PlaylistFile();
        Playlist playlist = null;
        if (null != playlistLoader) {
            try {
                // Taken before load, so the age is measured from when the request started, not
                // from when reading finished.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A FAILED load that throws nothing ends in ERROR_LOADING.
                if (!playlistLoader.isCancelled() &&
                        PlaylistFile.FileState.FAILED != playlistLoader.state) {
                    // Check status of file
                    boolean isOldFile = ((now - playlistLoader.timestamp) > maxAge) ||
                            ((now - playlistLoader.timestamp) < 0L);
                    // A maxAge of zero or less turns off the staleness check; loadIntent relies on
                    // this by passing 0. Otherwise the file is stale when it is older than maxAge
                    // or stamped in the future. With the 86400000 ms (24 h) default, a file saved
                    // 25 h ago yields STALE and no playlist.
                    if (maxAge <= 0L || !isOldFile) {
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called before onHandleIntent stores the playlist in currentPlaylist and
                        // before the loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (PlaylistFile.FileState.FAILED == playlistLoader.state) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Could not find such a file
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                /*
                 * Set the intent extras
                 */
                // Set the status to inform everyone that this object is
                // preparing to run
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24 h default applies only when the extra is absent; loadIntent always
                // supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        _DEFAULT_MAX_AGE_MILLISECS);
                // Reported through BROADCAST_ERROR, not NOT_LOADED; a null file name is left off
                // that broadcast.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // This is checked after the load returns, so a cancel that arrives mid-load
                    // wins even if a playlist was built. The result is then dropped and ERROR is
                    // broadcast instead of LOADED.
                    if (cancelled || (null != playlistLoader && playlistLoader.isCancelled()) ||
                            (null != playlistExpander && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        if (null != playlist) {
                            // Send broadcast, playlist was fetched and loaded
                            // but not saved
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    Audioplayer_1605238571_d88fcadbc3_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Save the loaded playlist before broadcasting
                            // loaded status
                            Audioplayer_1605238571_d88fcadbc3_PlaylistManager.currentPlaylist = playlist;
                            // Attach the file name and the ID of the loaded playlist
                            broadcastIntent.putExtra(
                                    Audioplayer_1605238571_d88fcadbc3_PlaylistManager.EXTRA_FILENAME,
                                    filename);
                            broadcastIntent.putExtra(
                                    Audioplayer_1605238571_d88fcadbc3_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Send broadcast, but playlist was not fetched nor
                        // loaded
                        Intent broadcastIntent = new Intent();
                        // The attached status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent
                                .setAction(Audioplayer_1605238571_d88fcadbc3_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Attach the status and the file name
                        broadcastIntent.putExtra(Audioplayer_1605238571_d88fcadbc3_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Audioplayer_1605238571_d88fcadbc3_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set status first before attempting to run it because
                // we don't want any other threads to start another
                // concurrent instance
                setStatus(PlaylistStatus.EXPANDING);
                /*
                 * Get playlist. Retrieve a local reference and check against
                 * that reference instead of directly accessing this variable
                 */
                Playlist playlist = null;
                // setCurrentPlaylist may replace the static from another thread at any time. Every
                // later use reads this local copy, so the whole expansion works on one playlist.
                Playlist currentPlaylistRef = Audioplayer_1605238571_d88fcadbc3_PlaylistManager.currentPlaylist;
                if (null != currentPlaylistRef) {
                    // Keep it in a local reference for the meanwhile
                    final String fetchedPlaylistId = currentPlaylistRef.id;
                    // All four ids must name string-array resources. 0 is what comes back when an
                    // extra is absent, and getStringArray cannot resolve it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFileName = intent
                            .getStringExtra(Audioplayer_1605238571_d88fcadbc3_PlaylistManager.EXTRA_FILENAME);
                    // A null file name passes this test; savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING after the successful expansion.
                    final boolean savePlaylist = !"".equals(saveFileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistRef.id);
                    } else if (null != currentPlaylistRef) {
                        Resources res = getResources();
                        if (null != res) {
                            /*
                             * Set up the expander with the attributes of the
                             * current playlist
                             */
                            playlistExpander = new PlaylistExpander(currentPlaylistRef.id,
                                    currentPlaylistRef.name);
                            if (null != playlistExpander) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.title = currentPlaylistRef.title;
                                playlistExpander.description = currentPlaylistRef.description;
                                playlistExpander.author = currentPlaylistRef.author;
                                playlistExpander.artwork = currentPlaylistRef.artwork;
                                // Append the files specified by the
                                // resource ID
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    /*
                     * Do a second check in case a cancel request was issued
                     * during the previous checking and expansion phase
                     */
                    if (null != playlistExpander && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fetchedPlaylistId);
                    } else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the newly built playlist with the added tracks.
                        AudioService.onPlaylistExpanded(playlist);
                        if (null != playlist) {
                            // Send broadcast, playlist was expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(Audioplayer_1605238571_d88fcadbc3_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Save the expanded playlist before broadcasting
                            // expanded status
                            Audioplayer_1605238571_d88fcadbc3_PlaylistManager.currentPlaylist = playlist;
                            // Attach the ID of the expanded playlist
                            broadcastIntent.putExtra(Audioplayer_1605238571_d88fcadbc3_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast and overwrites the persisted
                        // status with SAVING, then SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(playlist, saveFileName);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, fetchedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set status to inform everyone of the status of the playlist manager
                setStatus(PlaylistStatus.SAVING);
                // Get the file name from the intent
                String saveFileName = intent
                        .getStringExtra(Audioplayer_1605238571_d88fcadbc3_PlaylistManager.EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds when this intent is handled; if that is
                // null, savePlaylist broadcasts ERROR_SAVING.
                savePlaylist(Audioplayer_1605238571_d88fcadbc3_PlaylistManager.currentPlaylist, saveFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 * Intent should be fulfilled via onStartCommand(), instead of
                 * via onHandleIntent()
                 */
            }
        }
    }

    /**
     * Saves a playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty file name, or an IOException from save all fall through
        // to ERROR_SAVING. Only a successful save returns early.
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Attempt to save the playlist
            playlistLoader = new PlaylistFile(playlist);
            if (null == playlistLoader) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Notify that the playlist was saved
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Broadcasts that an operation failed or was cancelled, along with the
     * current {@link Audioplayer_1605238571_d88fcadbc3_PlaylistManager#status}.
     *
     */
    private void broadcastError(String saveFileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus first for the broadcast to carry
        // the right reason.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != saveFileName) {
            // Broadcast attribute containing information about any playlist
            // being saved
            broadcastIntent.putExtra(EXTRA_FILENAME, saveFileName);
        }
        if (null != playlistId) {
            // Broadcast attribute containing information about any playlist
            // being focused/manipulated
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast information about what file the playlist was saved in.
     *
     */
    private void broadcastPlaylistSaved(String saveFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, saveFileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Persists the current status wherever it needs to be accessed by other
     * components.
     *
     * @see #status
     */
    private void persistStatus(String key, PlaylistStatus newStatus) {
        // Thread-safety obtained via synchronization on SharedPreferences
        // object
        SharedPreferences pref = getSharedPreferences(_PREFS_NAME, Context.MODE_PRIVATE);
        if (null != pref) {
            SharedPreferences.Editor editor = pref.edit();
            if (null != editor) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows. A receiver calling getStatus will see it.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds this instance's broadcasts; the preferences feed the static accessors
        // used elsewhere.
        status = newStatus;
        persistStatus(KEY_STATUS, newStatus);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as an intent arrives, while
        // onHandleIntent may still be busy with an earlier one. Cancellation is flagged here so it
        // reaches the running load or expansion. The intent is still passed to super, so it is
        // also queued and later reaches onHandleIntent, where it does nothing.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            // Notify the loader and expander that they have been cancelled
            cancelled = true;
            if (null != playlistLoader) {
                playlistLoader.state = PlaylistFile.FileState.CANCELLED;
            }
            if (null != playlistExpander) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled. onCreate runs before the first onHandleIntent,
        // and every broadcast path uses this without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on shutdown. Only loaders still PENDING or RUNNING
        // are marked, so finished results keep their state.
        if (PlaylistStatus.SAVING != status && null != playlistLoader &&
                (PlaylistFile.FileState.PENDING == playlistLoader.state ||
                        PlaylistFile.FileState.RUNNING == playlistLoader.state)) {
            playlistLoader.state = PlaylistFile.FileState.CANCELLED;
        }

        if (null != playlistExpander && (PlaylistExpander.ExpanderState.PENDING == playlistExpander.state ||
                PlaylistExpander.ExpanderState.RUNNING == playlistExpander.state)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }
    
}
