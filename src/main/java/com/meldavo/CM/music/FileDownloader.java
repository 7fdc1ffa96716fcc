package com.meldavo.CM.music;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;


/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on a thread of its own. The file
 * is written to TO_PATH + TEMP_SUFFIX and renamed when complete, so TO_PATH never holds a partial
 * file.
 **/
public class FileDownloader extends Service {
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * The latest CANCEL time for each URI. A request made at or before it is cancelled, whether
	 * running or queued.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	private LocalBroadcastManager localBroadcastManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Interrupts a running download and drops the queued ones.
		executor.shutdownNow();
		super.onDestroy();
	}

	/**
	 * CANCEL acts at once, on the main thread, so it is not queued behind the download it stops.
	 * An intent without an action is a download request.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if ("com.meldavo.CM.music.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra("com.meldavo.CM.music.extra.FROM_URI"), intent.getLongExtra("com.meldavo.CM.music.extra.TIMESTAMP", 0));
		} else {
			executor.execute(new Runnable() {
				@Override
				public final void run() {
					download(intent);
					stopSelf(startId);
				}
			});
		}
		return START_NOT_STICKY;
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra("com.meldavo.CM.music.extra.FROM_URI"));
		return (cancelTime != null && request.getLongExtra("com.meldavo.CM.music.extra.TIMESTAMP", 0) <= cancelTime);
	}

	/**
	 * Cancellation is checked after every read, so a cancelled download stops at its next block.
	 */
	private void download(Intent request) {
		String toPath = request.getStringExtra("com.meldavo.CM.music.extra.TO_PATH");
		File tempFile = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
		if (isCancelled(request)) {
			broadcast(request, "com.meldavo.CM.music.FileDownloader.broadcast.CANCELLED");
			return;
		}
		broadcast(request, "com.meldavo.CM.music.FileDownloader.broadcast.DOWNLOADING");
		boolean cancelled = false;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.getStringExtra("com.meldavo.CM.music.extra.FROM_URI")).openConnection();
			connection.setRequestProperty("Accept", request.getStringExtra("com.meldavo.CM.music.extra.ACCEPT_HEADER"));
			// "text/html; charset=utf-8" is compared as "text/html".
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra("com.meldavo.CM.music.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				Intent error = newBroadcast(request, "com.meldavo.CM.music.FileDownloader.broadcast.ERROR");
				error.putExtra("com.meldavo.CM.music.extra.ERROR_MESSAGE", getString(R.string.unacceptable_mime_type, type));
				localBroadcastManager.sendBroadcast(error);
				return;
			}
			long total = connection.getContentLengthLong();
			long bytes = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tempFile);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					if (isCancelled(request)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					bytes += count;
					Intent progress = newBroadcast(request, "com.meldavo.CM.music.FileDownloader.broadcast.PROGRESS");
					progress.putExtra("com.meldavo.CM.music.extra.PROGRESS_BYTES", bytes);
					progress.putExtra("com.meldavo.CM.music.extra.TOTAL_BYTES", total);
					localBroadcastManager.sendBroadcast(progress);
				}
			} finally {
				out.close();
				in.close();
			}
			if (!cancelled && !tempFile.renameTo(new File(toPath))) {
				throw new IOException(toPath);
			}
		} catch (IOException e) {
			tempFile.delete();
			Intent error = newBroadcast(request, "com.meldavo.CM.music.FileDownloader.broadcast.ERROR");
			error.putExtra("com.meldavo.CM.music.extra.ERROR_MESSAGE", e.toString());
			localBroadcastManager.sendBroadcast(error);
			return;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (cancelled) {
			tempFile.delete();
			broadcast(request, "com.meldavo.CM.music.FileDownloader.broadcast.CANCELLED");
		} else {
			broadcast(request, "com.meldavo.CM.music.FileDownloader.broadcast.DOWNLOADED");
		}
	}

	/**
	 * Every broadcast carries FROM_URI and TO_PATH, and echoes the request's cache file name and
	 * autoplay extras.
	 */
	private Intent newBroadcast(Intent request, String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meldavo.CM.music.extra.FROM_URI", request.getStringExtra("com.meldavo.CM.music.extra.FROM_URI"));
		intent.putExtra("com.meldavo.CM.music.extra.TO_PATH", request.getStringExtra("com.meldavo.CM.music.extra.TO_PATH"));
		intent.putExtra("com.meldavo.CM.music.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.meldavo.CM.music.extra.AUDIO_CACHE_FILENAME"));
		intent.putExtra("com.meldavo.CM.music.extra.AUTOPLAY", request.getBooleanExtra("com.meldavo.CM.music.extra.AUTOPLAY", false));
		intent.putExtra("com.meldavo.CM.music.extra.AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra("com.meldavo.CM.music.extra.AUTOPLAY_INTENT"));
		return intent;
	}

	private void broadcast(Intent request, String action) {
		localBroadcastManager.sendBroadcast(newBroadcast(request, action));
	}
}
