package com.ralrivo.khoirumah;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of the audio player: its attributes and its tracks. PlaylistFile loads and saves it
 * as plain JSON in the app's files; PlaylistExpander builds one from string arrays.
 */
public class Playlist {

    public String id = "";
    public String name = "";
    public String title = "";
    public String description = "";
    public String author = "";
    public String artwork = "";
    public final List<Track> tracks = new ArrayList<>();

    /** One track: a file with its title, description and type. */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    Playlist() {
    }

    /**
     * The playlist that a file loaded.
     *
     * @param file A loader whose load finished
     * @param context The context it was loaded in
     */
    public Playlist(PlaylistFile file, Context context) {
        JSONObject data = file.data;
        id = data.optString("id");
        name = data.optString("name");
        title = data.optString("title");
        description = data.optString("description");
        author = data.optString("author");
        artwork = data.optString("artwork");
        JSONArray array = data.optJSONArray("tracks");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("type")));
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Track track : tracks) {
            array.put(new JSONObject().put("file", track.file).put("title", track.title)
                    .put("description", track.description).put("type", track.type));
        }
        return new JSONObject().put("id", id).put("name", name).put("title", title)
                .put("description", description).put("author", author).put("artwork", artwork)
                .put("tracks", array);
    }

    /** Loads and saves a playlist file; the file records when it was saved. */
    public static class PlaylistFile {

        public enum FileState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile FileState state = FileState.PENDING;
        /** When the file was saved, in milliseconds. */
        public long timestamp;
        private JSONObject data;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            try {
                data = playlist.toJson();
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isCancelled() {
            return FileState.CANCELLED == state;
        }

        /**
         * Reads the app's file of that name. A missing file throws FileNotFoundException; a file
         * that is no playlist leaves state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            if (FileState.PENDING == state) state = FileState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (InputStream in = context.openFileInput(filename)) {
                Reader reader = new InputStreamReader(in, "UTF-8");
                char[] buffer = new char[4096];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    if (isCancelled()) return;
                    text.append(buffer, 0, read);
                }
            }
            if (isCancelled()) return;
            try {
                data = new JSONObject(text.toString());
                timestamp = data.getLong("timestamp");
                state = FileState.FINISHED;
            } catch (JSONException e) {
                data = null;
                state = FileState.FAILED;
            }
        }

        /** Writes the playlist to the app's file of that name, stamped with the time. */
        public void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                data.put("timestamp", timestamp);
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(data.toString().getBytes("UTF-8"));
            }
            state = FileState.FINISHED;
        }
    }

    /** Builds a playlist with the given attributes and one track per index of the given arrays. */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, CANCELLED, FINISHED }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String title = "";
        public String description = "";
        public String author = "";
        public String artwork = "";
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track per index; stops once cancelled. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            if (ExpanderState.PENDING == state) state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.tracks.addAll(tracks);
            if (!isCancelled()) state = ExpanderState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return ExpanderState.CANCELLED == state;
        }
    }
}
