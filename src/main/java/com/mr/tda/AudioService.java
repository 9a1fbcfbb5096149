/*
 * Holds, in a volatile static field, the last playlist PlaylistManager loaded or expanded. Each
 * call replaces it, so the later one wins.
 */
package com.mr.tda;

/**
 * Stand-in for the app's player, which is not part of this project: it only keeps the playlist
 * that PlaylistManager last handed it as the one to play.
 */
public class AudioService {
	static volatile Playlist playlist;

	static void playlistLoaded(Playlist loaded) {

		playlist = loaded;
	}

	static void playlistExpanded(Playlist expanded) {

		playlist = expanded;
	}
}
