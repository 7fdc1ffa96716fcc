package com.meldavo.CM.music;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;


/** Records a finished download in the saved map of a key that is no longer current **/
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	/**
	 * SET_DOWNLOADED marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME: the
	 * registered map if there is one, else the saved one, else a new one. The map is then saved
	 * under that name. KEY, PATH and the autoplay extras are echoed.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.newSavingNotification(this));
		String fileName = intent.getStringExtra("com.meldavo.CM.music.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.meldavo.CM.music.extra.KEY");
		String path = intent.getStringExtra("com.meldavo.CM.music.extra.PATH");
		boolean saved = false;
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
			if (cacheMap == null) {
				try {
					cacheMap = AudioCacheMap.read(this, fileName);
				} catch (FileNotFoundException e) {
					cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			cacheMap.setPath(key, path);
			cacheMap.setCached(key, true);
			cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			cacheMap.write(this, fileName);
			saved = true;
		} catch (IOException e) { }
		Intent broadcast = new Intent(saved ? "com.meldavo.CM.music.AudioCacheUpdater.broadcast.SAVED" : "com.meldavo.CM.music.AudioCacheUpdater.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.meldavo.CM.music.extra.KEY", key);
		broadcast.putExtra("com.meldavo.CM.music.extra.PATH", path);
		broadcast.putExtra("com.meldavo.CM.music.extra.AUTOPLAY", intent.getBooleanExtra("com.meldavo.CM.music.extra.AUTOPLAY", false));
		broadcast.putExtra("com.meldavo.CM.music.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.meldavo.CM.music.extra.AUTOPLAY_INTENT"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
