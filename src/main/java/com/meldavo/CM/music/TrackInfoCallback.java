package com.meldavo.CM.music;

/** Receives the tags of a track, or null when there are none. */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
