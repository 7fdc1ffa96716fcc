package com.meldavo.CM.music;

/** How a {@link TrackInfoLookup} ended, with the tags when it found some. */
final class LookupResult {
	/** The file was read and has tags. */
	static final int FOUND = 0;
	/** The file was read but has no tags. */
	static final int NO_TAGS = 1;
	/** The file is missing or could not be read. */
	static final int FAILED = 2;

	final int code;
	/** Null unless code is FOUND. */
	final TrackInfo trackInfo;

	LookupResult(int code, TrackInfo trackInfo) {
		this.code = code;
		this.trackInfo = trackInfo;
	}
}
