package com.meldavo.CM.music;

import android.app.PendingIntent;


/** What a client of AudioCacheService can ask of it once bound **/
public interface AudioCacheManager {
	/**
	 * Told of every status change of a URI in the map in use.
	 */
	interface StatusListener {
		void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
	}

	void updateProgress(String fromUri, int progress);

	void updateItemWithProgress(String fromUri, int progress, CacheItem.CacheStatus status);

	void setItemStatus(String fromUri, CacheItem.CacheStatus status);

	void markComplete(String fromUri, boolean complete);

	boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean download(String fromUri);

	void cancelDownload(String fromUri);

	boolean deleteCachedFile(String fromUri);

	CacheItem getCacheItem(String fromUri);

	boolean isCached(String fromUri);

	boolean isAvailable(String fromUri);

	String getCachedPath(String fromUri);

	String getTempPath(String fromUri);

	String getCacheDirectory();

	void setCurrentFile(String key);
}
