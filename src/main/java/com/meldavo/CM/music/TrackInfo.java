package com.meldavo.CM.music;

/** The tags read from a track's file. A tag that the file lacks is empty. */
final class TrackInfo {
	final String artist;
	final String album;
	final String genre;

	TrackInfo(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
