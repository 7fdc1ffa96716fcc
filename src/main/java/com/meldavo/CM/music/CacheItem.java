package com.meldavo.CM.music;


/** The cache state of one URI **/
public class CacheItem {
	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public CacheStatus status = CacheStatus.READY;
	public int progress;
	/**
	 * Empty until a download is started for the URI.
	 */
	public String path = "";
	public boolean downloaded;

	/**
	 * A new item each time, so a caller changing it changes no map.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
