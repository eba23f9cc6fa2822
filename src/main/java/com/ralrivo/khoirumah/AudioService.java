package com.ralrivo.khoirumah;

/**
 * The audio player's side of the playlist manager: it keeps the playlist that playback would use.
 * No player is part of this app.
 */
final class AudioService {

    /** The playlist that playback would use. */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
