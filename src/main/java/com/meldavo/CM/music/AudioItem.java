package com.meldavo.CM.music;

/** A track as the track info flow sees it: its title and the path of its local file. */
final class AudioItem {
	final String title;
	/** Empty when the track has no local file. */
	final String path;

	AudioItem(String title, String path) {
		this.title = title;
		this.path = path;
	}
}
