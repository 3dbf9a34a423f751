package com.Elrifen;

/** The player's side of the playlists: it keeps the playlist it was last given as the current one. */
public final class AudioService {

    /**
     * Both a loaded and an expanded playlist replace it. It is volatile because it is set on a
     * worker thread and read on others.
     */
    static volatile Playlist currentPlaylist;

    private AudioService() { }

    static void onPlaylistLoaded(Playlist playlist) { currentPlaylist = playlist; }

    static void onPlaylistExpanded(Playlist playlist) { currentPlaylist = playlist; }
}
