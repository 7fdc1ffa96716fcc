package com.meldavo.CM.music;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;


/** Writes the map registered under FILENAME to the file of that name **/
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	/**
	 * What the saver and AudioCacheUpdater show while in the foreground, on AudioCacheService's
	 * channel.
	 */
	static Notification newSavingNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.status_saving_cache))
			.setSmallIcon(android.R.drawable.stat_notify_sync).build();
	}

	/**
	 * Started with startForegroundService, so it is in the foreground while it writes. A key with
	 * no registered map gives ERROR.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(R.id.audio_cache_saver_notification, newSavingNotification(this));
		String key = intent.getStringExtra("com.meldavo.CM.music.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCache(key);
		boolean saved = false;
		if (cacheMap != null) {
			try {
				cacheMap.write(this, key);
				saved = true;
			} catch (IOException e) { }
		}
		Intent broadcast = new Intent(saved ? "com.meldavo.CM.music.AudioCacheSaver.broadcast.SAVED" : "com.meldavo.CM.music.AudioCacheSaver.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.meldavo.CM.music.extra.FILENAME", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
