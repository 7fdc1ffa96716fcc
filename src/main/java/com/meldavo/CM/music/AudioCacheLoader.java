package com.meldavo.CM.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;


/** Reads the map saved under FILENAME and registers it under that key **/
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	/**
	 * The map is registered before LOADED is sent, where the receiver looks for it.
	 * MERGE_AND_DELETE is echoed so the receiver knows which kind of load it was.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String key = intent.getStringExtra("com.meldavo.CM.music.extra.FILENAME");
		String action;
		try {
			AudioCacheService.registerCache(key, AudioCacheMap.read(this, key));
			action = "com.meldavo.CM.music.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			action = "com.meldavo.CM.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			action = "com.meldavo.CM.music.AudioCacheLoader.broadcast.ERROR";
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.meldavo.CM.music.extra.FILENAME", key);
		broadcast.putExtra("com.meldavo.CM.music.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.meldavo.CM.music.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
