package com.meldavo.CM.music;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Reads the tags of an item's local file on a thread of its own. Failures are reported through
 * {@link Callback#onStatus} with a negative code, and every lookup ends with
 * {@link Callback#onResult}. Both are called on the main thread.
 */
final class TrackInfoLookup implements Runnable {
	/** The file is missing. */
	static final int STATUS_FILE_NOT_FOUND = -1;
	/** The file could not be read. */
	static final int STATUS_UNREADABLE = -2;
	/** The file has no tags. */
	static final int STATUS_NO_TAGS = -3;

	interface Callback {
		void onResult(LookupResult result);
		void onStatus(String message, int code);
	}

	private final Context context;
	private final AudioItem item;
	private final Callback callback;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	TrackInfoLookup(Context context, AudioItem item, Callback callback) {
		this.context = context;
		this.item = item;
		this.callback = callback;
	}

	void start() {
		new Thread(this, "TrackInfoLookup").start();
	}

	@Override
	public void run() {
		LookupResult result;
		if (item.path == null || item.path.length() == 0 || !new File(item.path).isFile()) {
			postStatus(context.getString(R.string.track_file_not_found, item.title), STATUS_FILE_NOT_FOUND);
			result = new LookupResult(LookupResult.FAILED, null);
		} else {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(item.path);
				String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
				if (artist == null && album == null && genre == null) {
					postStatus(context.getString(R.string.track_has_no_tags, item.title), STATUS_NO_TAGS);
					result = new LookupResult(LookupResult.NO_TAGS, null);
				} else {
					result = new LookupResult(LookupResult.FOUND,
							new TrackInfo(orEmpty(artist), orEmpty(album), orEmpty(genre)));
				}
			} catch (RuntimeException e) {
				postStatus(context.getString(R.string.track_unreadable, item.title), STATUS_UNREADABLE);
				result = new LookupResult(LookupResult.FAILED, null);
			} finally {
				try {
					retriever.release();
				} catch (java.io.IOException | RuntimeException e) { }
			}
		}
		final LookupResult finalResult = result;
		mainHandler.post(() -> callback.onResult(finalResult));
	}

	private void postStatus(final String message, final int code) {
		mainHandler.post(() -> callback.onStatus(message, code));
	}

	private static String orEmpty(String value) {
		return (value != null ? value : "");
	}
}
