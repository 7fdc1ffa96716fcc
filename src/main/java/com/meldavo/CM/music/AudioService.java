package com.meldavo.CM.music;

/**
 * Told by the PlaylistManagers of each playlist they load or expand. Nothing in the app plays
 * audio yet, so it only keeps the latest playlist.
 */
final class AudioService {
	/** The playlist last loaded or expanded. */
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
