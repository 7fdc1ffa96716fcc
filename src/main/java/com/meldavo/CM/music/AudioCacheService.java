/*
 * Runs an Android service that keeps one current AudioCacheMap of audio entries keyed by source
 * URI, runs its downloads, deletions, loads and saves through separate worker services, and
 * reports changes as local broadcasts. Calls arrive through the bound AudioCacheManager interface
 * or through start intents. Each asynchronous step starts a worker (FileDownloader,
 * AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater), and the matching inner receiver handles
 * that worker's result broadcasts. Maps are kept by key in a static registry, and the saver is
 * handed only the key under which the map was just registered. Status changes stamp lastChangeTime
 * and confirmed saves stamp lastSaveTime, so the map is saved when the last running download ends
 * or the service is destroyed. onCreate must run first, since it creates the broadcast manager,
 * the status listener and the receivers the rest relies on.
 */
package com.meldavo.CM.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;


/** Manages downloading of audio files and caching them locally **/
public class AudioCacheService extends Service implements AudioCacheManager {
	/**
	 * Returns the first constructor argument used for each AudioCacheMap this service builds.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Name of the private SharedPreferences file that holds the not-found flags; each flag's name
	 * is KEY_NOTFOUND followed by a cache key, so key "a" gives "notfound_a".
	 */
	private static final String PREF_FILE = "AudioCacheService";
	private static final String KEY_NOTFOUND = "notfound_";

	/**
	 * pendingKey is a load to start once the running save ends. loadingFileName and savingFileName
	 * hold the key of the load or save in flight, or "" when there is none, so the same key is not
	 * started twice.
	 */
	private String pendingKey = "", loadingFileName, savingFileName;
	/**
	 * Counts downloads started with the foreground notification and not yet ended. End events
	 * decrement it and clamp it at zero, and reaching zero saves the map if it changed and leaves
	 * the foreground.
	 */
	private int activeDownloads;
	/**
	 * lastChangeTime is set by each status change and by each applied load, and lastSaveTime by
	 * each confirmed save. A change newer than the last save means the map has unsaved changes.
	 */
	private long lastChangeTime, lastSaveTime;
	/**
	 * Key under which the map in use is registered and saved; it is "" until setCurrentFile names
	 * one.
	 */
	private String currentKey = "";
	LocalBroadcastManager localBroadcastManager;
	/**
	 * broadcastListener is created in onCreate and installed on each map made current. It passes
	 * status changes on to statusListener when that field is set.
	 */
	private AudioCacheManager.StatusListener broadcastListener, statusListener;
	/**
	 * Installed on maps so that a deletion the map reports becomes a DELETED or an ERROR
	 * broadcast. It is declared before cache because field initializers run in order, so the map
	 * built just below gets a non-null listener.
	 */
	private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
		@Override
		public final void onDeleted(String key, String value, boolean success) {
			if (success) {
				broadcastDeleted(key, value);

			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, value));
			}
		}
	};
	/**
	 * The map in use. It has no status listener until onCreate installs one, and onDestroy sets it
	 * to null, which is why the public methods check it.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	/**
	 * URIs whose download request has gone to FileDownloader and not yet ended; the field is set
	 * to null, not left empty, when none remain.
	 */
	private Set<String> pendingDownloads;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Static, so the registry outlives a service instance and is reachable by any code that calls
	 * getCache. It is a ConcurrentHashMap created on first registration.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Each download start is counted here. Posting again under the same id replaces the single
	 * notification instead of adding another.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Null or empty keys are ignored, and a null map removes the key, so registerCache(k, null)
	 * unregisters k.
	 */
	static public void registerCache(String key, AudioCacheMap cacheMap) {
		if (key != null && key.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMap != null) {
				cacheMaps.put(key, cacheMap);
			} else {
				cacheMaps.remove(key);
			}
		}
	}

	/**
	 * Returns null for a null or empty key, and before anything has been registered.
	 */
	static public AudioCacheMap getCache(String key) {
		if (key != null && key.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(key);
		} else {
			return null;
		}
	}

	/**
	 * Persists a flag that makes requestLoad stop asking the loader for this key; apply writes it
	 * asynchronously.
	 */
	private static void markNotFound(Context context, String key) {
		if (key != null && key.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean(KEY_NOTFOUND + key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The saver receives only the key, so the map is registered under that key first. A second
	 * save of the key already being saved is dropped until the saver's result clears
	 * savingFileName. ContextCompat picks startForegroundService on Android 8 and later, and
	 * startService before.
	 */
	private void startSaving(String key, AudioCacheMap cacheMap) {
		if (key != null && key.length() > 0 && cacheMap != null && !key.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(key, cacheMap);
			intent.putExtra("com.meldavo.CM.music.extra.FILENAME", key);
			savingFileName = key;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * With no map registered for the key, the map in use (when existing is true) or a fresh empty
	 * map becomes current and is registered under the key, and an asynchronous load fills it.
	 * Otherwise the registered map is reused and rewired to this service's
	 * listeners. currentKey changes only after the map is in place.
	 */
	private void setCurrentCache(String key, boolean existing) {
		AudioCacheMap cacheMap = getCache(key);
		if (cacheMap == null) {
			if (!existing || cache == null) {
				cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			}
			cache.statusListener = broadcastListener;
			registerCache(key, cache);
			// The load fills the newly registered map. If the key is still current when its LOADED
			// result arrives, the receiver calls back here with existing true.
			startLoading(key);
		} else {
			cacheMap.deleteListener = deleteListener;
			cacheMap.statusListener = broadcastListener;
			// A merge happens only when adopting the map in use. If a different map is now
			// registered under the key, mergeFrom is called on it with the in-use map before that
			// map is replaced. With existing false the registered map is taken as it is.
			if (existing && cache != null && cacheMap != cache) {
				cacheMap.mergeFrom(cache);
			}
			cache = cacheMap;
		}
		currentKey = key;
	}

	/**
	 * Saves under currentKey only when a status change is newer than the last confirmed save.
	 */
	private void saveCacheIfChanged() {
		if (hasUnsavedChanges()) {
			startSaving(currentKey, cache);
		}
	}

	/**
	 * Tells clients that the requested file is already on disk and gives its stored path; no
	 * download is started.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toFile) {
		Intent intent = new Intent();
		intent.setAction("com.meldavo.CM.music.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meldavo.CM.music.extra.FROM_URI", fromUri);
		intent.putExtra("com.meldavo.CM.music.extra.TO_PATH", toFile);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The comparison is strict: a change stamped in the same millisecond as the last save, for
	 * example both at 5000, counts as saved.
	 */
	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSaveTime);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder around this service, which gives clients the
		// AudioCacheManager interface.
		return new ServiceBinder<AudioCacheManager>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Points AudioCacheMap's static default directory at this app's cache directory.
		AudioCacheMap.defaultDirectory = getCacheDir().getAbsolutePath();
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Since android 8 a channel is needed for notifications
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			// The id "audio_cache" must match the one getNotificationBuilder uses. Low importance
			// and these settings keep download progress silent, unbadged and off the lock screen.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The map built by the field initializer is normally kept; only null or the shared EMPTY
		// map is replaced.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		broadcastListener = new AudioCacheManager.StatusListener() {
			@Override
			public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
				// Any status change marks the map as changed, which is what saveCacheIfChanged and
				// ONLY_IF_CHANGED saves test.
				lastChangeTime = System.currentTimeMillis();
				Intent intent = new Intent();
				intent.setAction("com.meldavo.CM.music.AudioCache.broadcast.STATUS_CHANGE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.meldavo.CM.music.extra.STATUS", status.name());
				intent.putExtra("com.meldavo.CM.music.extra.FILE", fromUri);
				localBroadcastManager.sendBroadcast(intent);
				StatusListener statusListener = AudioCacheService.this.statusListener;
				if (statusListener != null) {
					statusListener.onStatusChanged(fromUri, status);
				}
			}
		};
		cache.statusListener = broadcastListener;
		// Each receiver is registered only while its field is null, so it is never registered
		// twice. onDestroy unregisters each one and sets its field back to null.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.meldavo.CM.music.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.meldavo.CM.music.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.meldavo.CM.music.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.meldavo.CM.music.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.meldavo.CM.music.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.meldavo.CM.music.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.meldavo.CM.music.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.meldavo.CM.music.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			// Reset along with the registration, so startSaving's duplicate check starts with no
			// save in flight.
			savingFileName = "";
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.meldavo.CM.music.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.meldavo.CM.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.meldavo.CM.music.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.meldavo.CM.music.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			// Reset along with the registration, so startLoading's duplicate check starts with no
			// load in flight.
			loadingFileName = "";
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.meldavo.CM.music.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.meldavo.CM.music.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.meldavo.CM.music.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before cache is set to null, because their handlers use cache
		// without null checks.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The save is requested while cache and currentKey are still set. The saver runs as its
		// own service, and its result no longer reaches this instance's unregistered receiver.
		saveCacheIfChanged();
		if (cache != null) {
			// Detaching the listeners stops a map still held in the static registry from calling
			// back into this destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String extra;
		String action = intent.getAction();
		if (action.equals("com.meldavo.CM.music.AudioCache.action.START")) {
		} else if (action.equals("com.meldavo.CM.music.AudioCache.action.SAVE_CACHE")) {
			// An absent or empty FILENAME falls back to currentKey. For example, SAVE_CACHE with
			// no extra while currentKey is "a" saves the map in use as "a".
			extra = intent.getStringExtra("com.meldavo.CM.music.extra.FILENAME");
			if ((extra == null || extra.length() == 0) && currentKey != null && currentKey.length() > 0) {
				extra = currentKey;
			}
			// With ONLY_IF_CHANGED true the save happens only if hasUnsavedChanges returns true;
			// otherwise it always happens.
			if (!intent.getBooleanExtra("com.meldavo.CM.music.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				saveCache(extra);
			}

		} else if (action.equals("com.meldavo.CM.music.AudioCache.action.LOAD_CACHE")) {
			extra = intent.getStringExtra("com.meldavo.CM.music.extra.FILENAME");
			// The same fallback to currentKey as for saving applies, and startLoading then drops
			// the request if that key is already loading.
			if ((extra == null || extra.length() == 0) && currentKey != null && currentKey.length() > 0) {
				extra = currentKey;
			}
			startLoading(extra);

		} else if (action.equals("com.meldavo.CM.music.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.meldavo.CM.music.AudioCache.action.DOWNLOAD")) {
			extra = intent.getStringExtra("com.meldavo.CM.music.extra.FROM_URI");
			// The AUTOPLAY_INTENT is passed on so that the downloader's result can start playback.
			downloadFile(extra, intent.getBooleanExtra("com.meldavo.CM.music.extra.OVERWRITE", false), intent.getBooleanExtra("com.meldavo.CM.music.extra.AUTOPLAY", false), intent.getParcelableExtra("com.meldavo.CM.music.extra.AUTOPLAY_INTENT"));

		} else if (action.equals("com.meldavo.CM.music.AudioCache.action.DELETE")) {
			extra = intent.getStringExtra("com.meldavo.CM.music.extra.FROM_URI");
			deleteCachedFile(extra);
		}
		// START_NOT_STICKY: if the process is killed, Android does not recreate the service only
		// to deliver a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind when a client binds again after all clients
		// had unbound.
		return true;
	}

	/**
	 * Saves the map in use under the given key, which need not be currentKey.
	 */
	private void saveCache(String key) {
		startSaving(key, cache);
	}

	/**
	 * ArraySet keeps each URI once, so adding a URI that is already pending leaves a single entry.
	 */
	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	/* Internal methods */

	final void startLoading(String key) {
		// A key that is already loading is not sent again until the loader's result clears
		// loadingFileName.
		if (key != null && key.length() > 0 && !key.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.meldavo.CM.music.extra.FILENAME", key);
			loadingFileName = key;
			// The loader is started as a plain service, and its result comes back to
			// loaderReceiver as an AudioCacheLoader broadcast.
			startService(intent);
			// Clear the pending key if it is the one being loaded.
			if (key.equals(pendingKey)) {
				pendingKey = "";
			}
		}
	}

	/* External methods */

	@Override
	public final void updateProgress(String fromUri, int progress) {
		// This and the next three mutators do nothing once onDestroy has set cache to null.
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void updateItemWithProgress(String fromUri, int progress, CacheItem.CacheStatus status) {
		if (cache != null) {
			cache.setProgressAndStatus(fromUri, progress, status);
		}
	}

	@Override
	public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	@Override
	public final void markComplete(String fromUri, boolean complete) {
		if (cache != null) {
			cache.setCached(fromUri, complete);
		}
	}

	@Override
	public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URI that is already in flight returns true without a second request or another
		// foreground count.
		if (isPending(fromUri)) {
			return true;
		}

		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// A downloaded entry whose file is missing falls through to a new download, and
			// overwrite true always skips this shortcut.
			if (!overwrite && cache.isDownloaded(fromUri)) {
				String toFile = cache.getPath(fromUri);
				if (new File(toFile).exists()) {
					cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(fromUri, toFile);
					return true;
				}
			}

			// Without a network nothing is queued, and false is returned unless the shortcut above
			// applied.
			if (NetworkUtils.isAvailable()) {
				cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
				// The map's directory is created first, and the new path is stored in the map
				// before the request is built, so TO_PATH reads it back.
				new File(cache.getDirectory()).mkdirs();
				String toFile = cache.createPath(fromUri);
				cache.setPath(fromUri, toFile);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.meldavo.CM.music.extra.FROM_URI", fromUri);
				intent.putExtra("com.meldavo.CM.music.extra.TO_PATH", cache.getPath(fromUri));
				intent.putExtra("com.meldavo.CM.music.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.meldavo.CM.music.extra.AUTOPLAY", autoplay);
				// currentKey tags the request, so that FileDownloaderReceiver can tell whether a
				// result belongs to the map in use when it arrives.
				intent.putExtra("com.meldavo.CM.music.extra.AUDIO_CACHE_FILENAME", currentKey);
				intent.putExtra("com.meldavo.CM.music.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.meldavo.CM.music.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader is always sent OVERWRITE false; the overwrite argument only
				// decides whether the in-cache shortcut above is tried.
				intent.putExtra("com.meldavo.CM.music.extra.OVERWRITE", false);
				ArrayList<String> mimeTypes = new ArrayList<>();
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.meldavo.CM.music.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				// Raises activeDownloads and shows the shared notification with empty text, which
				// the downloader's PROGRESS broadcasts fill in later.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				startService(intent);
				// Once the URI is recorded, a repeated call for it returns early at isPending.
				addPendingDownload(fromUri);
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean download(String fromUri) {
		// A plain download: no overwrite and no autoplay.
		return downloadFile(fromUri, false, false, null);
	}

	@Override
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// Only QUEUED or DOWNLOADING entries are cancelled. The map's status changes only when
			// FileDownloader reports CANCELLED.
			CacheItem.CacheStatus status = cache.getStatus(fromUri);
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("com.meldavo.CM.music.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.meldavo.CM.music.extra.FROM_URI", fromUri);
				intent.putExtra("com.meldavo.CM.music.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.meldavo.CM.music.extra.AUDIO_CACHE_FILENAME", currentKey);
				startService(intent);
			}
		}
	}

	@Override
	public final boolean deleteCachedFile(String fromUri) {
		// Requires a map, a non-empty URI, an available network and a downloaded entry; without
		// any of these the method returns false.
		if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isAvailable() && cache.isDownloaded(fromUri)) {
			String toFile = cache.getPath(fromUri);
			if (toFile != null && toFile.length() > 0) {
				if (new File(toFile).exists()) {
					final AudioCacheMap deletedFrom = cache;
					// Deletion runs asynchronously, so true is returned before it finishes. The
					// callback updates the map the file was deleted from, even after onDestroy.
					new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
						@Override
						public final void onResult(boolean success) {
							if (success) {
								deletedFrom.setCached(fromUri, false);
								deletedFrom.setStatus(fromUri, CacheItem.CacheStatus.READY);
								broadcastDeleted(fromUri, toFile);

							} else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toFile));
							}
						}
					}).execute(toFile);

				} else {
					// The file is already gone, so the entry is reset at once and no DELETED
					// broadcast is sent.
					cache.setCached(fromUri, false);
					cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
				}
			}
			// Also returns true when the stored path is empty, in which case nothing changes.
			return true;
		}
		return false;
	}

	@Override
	public final CacheItem getCacheItem(String fromUri) {
		// After onDestroy, these lookups answer as they would for an unknown URI: an empty item,
		// false or "".
		return (cache != null ? cache.getItem(fromUri) : CacheItem.empty());
	}

	@Override
	public final boolean isCached(String fromUri) {
		return (cache != null ? cache.contains(fromUri) : false);
	}

	@Override
	public final boolean isAvailable(String fromUri) {
		return (cache != null ? cache.isDownloaded(fromUri) : false);
	}

	@Override
	public final String getCachedPath(String fromUri) {
		return (cache != null ? cache.getPath(fromUri) : "");
	}

	@Override
	public final String getTempPath(String fromUri) {
		return (cache != null ? cache.getTempPath(fromUri) : "");
	}

	@Override
	public final String getCacheDirectory() {
		return (cache != null ? cache.getDirectory() : "");
	}

	@Override
	public final void setCurrentFile(String key) {
		if (key.length() > 0) {
			if (cache != null) {
				// Switching to the key already in use does nothing.
				if (key.equals(currentKey)) {
					return;
				}
				// With no key yet, the map in use, including anything recorded before a key was
				// set, is adopted and registered under the new key.
				if (currentKey == null || currentKey.length() <= 0) {
					setCurrentCache(key, true);
					return;
				}
				// Save the current cache
				registerCache(currentKey, cache);
				// For example, when switching from "a" to "b", the map is registered and saved as
				// "a". Then setCurrentCache("b", false) reuses a map registered as "b", or starts
				// an empty one and loads "b".
				saveCache(currentKey);
			}
			// Also reached when cache is null, in which case nothing is saved first.
			setCurrentCache(key, false);
		}
	}

	/**
	 * Asks the loader to load a stored map in merge mode, skipping keys flagged as not found and
	 * the current key. The result is handled by the MERGE_AND_DELETE branch of
	 * AudioCacheLoaderReceiver.
	 */
	public final void requestLoad(String key) {
		if (key.length() > 0) {
			boolean notFound = false;
			SharedPreferences preferences = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
			if (preferences != null) {
				notFound = preferences.getBoolean(KEY_NOTFOUND + key, false);
			}
			if (!notFound && !key.equals(currentKey)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.meldavo.CM.music.extra.FILENAME", key);
				intent.putExtra("com.meldavo.CM.music.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// Built once and reused, so values set on it for one notification, such as progress,
			// stay for the next build until overwritten.
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	final boolean isPending(String fromUri) {
		// Returns false for a null URI or when nothing is pending.
		return (pendingDownloads != null && fromUri != null
		        && pendingDownloads.contains(fromUri));
	}

	/* Broadcasting */

	final void broadcastDeleted(String fromUri, String toFile) {
		// Used both by deleteListener and by the FileDeleteTask callback in deleteCachedFile.
		Intent intent = new Intent();
		intent.setAction("com.meldavo.CM.music.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meldavo.CM.music.extra.FROM_URI", fromUri);
		intent.putExtra("com.meldavo.CM.music.extra.TO_PATH", toFile);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toFile) {
		Intent intent = new Intent();
		intent.setAction("com.meldavo.CM.music.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meldavo.CM.music.extra.FROM_URI", fromUri);
		intent.putExtra("com.meldavo.CM.music.extra.TO_PATH", toFile);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends a generic error with an empty FILE extra, for failures that have no message or URI to
	 * report.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.meldavo.CM.music.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meldavo.CM.music.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.meldavo.CM.music.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meldavo.CM.music.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.meldavo.CM.music.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String key) {
		Intent intent = new Intent();
		intent.setAction("com.meldavo.CM.music.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meldavo.CM.music.extra.FILENAME", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent for cancelled loads and cancelled saves alike, carrying the key.
	 */
	final void broadcastCancelled(String key) {
		Intent intent = new Intent();
		intent.setAction("com.meldavo.CM.music.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meldavo.CM.music.extra.FILENAME", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/* Broadcast Receivers */

	/** This class handles AudioCacheUpdater broadcasts **/
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * Handles the results of AudioCacheUpdater requests, which FileDownloaderReceiver sends
		 * for downloads not tagged with the current key; KEY carries the source URI.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String fromUri;
			String action = intent.getAction();
			// Saved
			if ("com.meldavo.CM.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				fromUri = intent.getStringExtra("com.meldavo.CM.music.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toFile = intent.getStringExtra("com.meldavo.CM.music.extra.PATH");

					boolean autoPlay = intent.getBooleanExtra("com.meldavo.CM.music.extra.AUTOPLAY", false);
					// Autoplay runs here because FileDownloaderReceiver clears AUTOPLAY for URIs
					// the map in use already held and played. A cancelled PendingIntent is
					// ignored.
					if (autoPlay) {
						PendingIntent play = intent.getParcelableExtra("com.meldavo.CM.music.extra.AUTOPLAY_INTENT");
						if (play != null) {
							try {
								play.send();
							} catch (PendingIntent.CanceledException ce) { }
						}
					}

					// Only a download still pending ends its foreground count here. If
					// FileDownloaderReceiver already ended it, only the DOWNLOADED broadcast is
					// sent, so the count drops once.
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toFile);
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Check if the cache is dirty and save it.
							saveCacheIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, toFile);
					}
				}
			}

			// Cancelled
			else if ("com.meldavo.CM.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// A cancelled update only releases a pending download; no status change or
				// broadcast follows.
				fromUri = intent.getStringExtra("com.meldavo.CM.music.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Check if the cache is dirty and save it.
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			// Error
			else if ("com.meldavo.CM.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// A failed update is handled like a cancelled one.
				fromUri = intent.getStringExtra("com.meldavo.CM.music.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// Check if the cache is dirty and save it.
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/** This class handles loader broadcasts **/
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * Applies loader results. Normal loads install the current key's map, and merge-mode loads
		 * from requestLoad fold another stored map into the one in use.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String key;
			String action = intent.getAction();
			// Loaded
			if ("com.meldavo.CM.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				key = intent.getStringExtra("com.meldavo.CM.music.extra.FILENAME");
				if (key != null && key.length() > 0) {
					boolean complete = false;
					// Merge mode: the map registered under key takes in the map in use and becomes
					// current. The stored file for key is deleted, the key is flagged not found
					// and unregistered, so the key is merged once.
					if (intent.getBooleanExtra("com.meldavo.CM.music.extra.MERGE_AND_DELETE", false)) {
						if (!key.equals(currentKey)) {
							AudioCacheMap cacheMap = getCache(key);
							if (cacheMap != null) {
								cacheMap.deleteListener = deleteListener;
								cacheMap.statusListener = broadcastListener;
								// If another map exists, merge it into this one
								if (cacheMap != cache && cache != null) {
									cacheMap.mergeFrom(cache);
								}
								cache = cacheMap;
								// registerCache ignores an empty currentKey, so with no current
								// key the merged map stays unregistered until setCurrentFile names
								// one.
								registerCache(currentKey, cache);
								String toFile = null;
								// getFileStreamPath resolves key as a file name inside the app's
								// private files directory.
								File file = getFileStreamPath(key);
								if (file != null) {
									toFile = file.getAbsolutePath();
								}
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
										@Override
										public final void onResult(boolean success) { }
									}).execute(toFile);
								}
								markNotFound(AudioCacheService.this, key);
								cacheMaps.remove(key);
								complete = true;
							}
						}
						if (complete) {
							// Stamping a change makes the merged result count as unsaved, so the
							// next end of downloads or onDestroy saves it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(key);
						}
					} else {
						// A normal load is applied only if its key is still current, and it clears
						// pendingKey and loadingFileName for that key.
						if (key.equals(currentKey)) {
							setCurrentCache(key, true);
							if (key.equals(pendingKey)) {
								pendingKey = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(key);
							loadingFileName = "";
						}
					}
				}
			}
			// Cancelled
			else if ("com.meldavo.CM.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra("com.meldavo.CM.music.extra.FILENAME");
				// Only the load in flight is reported; a cancellation for any other key is
				// dropped.
				if (key != null && key.equals(loadingFileName)) {
					broadcastCancelled(key);
					loadingFileName = "";
				}
			}
			// File not found
			else if ("com.meldavo.CM.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				key = intent.getStringExtra("com.meldavo.CM.music.extra.FILENAME");
				// In merge mode a missing file is only flagged, so requestLoad stops asking for
				// it, and no error is broadcast.
				if (intent.getBooleanExtra("com.meldavo.CM.music.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, key);
				} else {
					if (key != null && key.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			// Error
			else if ("com.meldavo.CM.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("com.meldavo.CM.music.extra.FILENAME");
				// Merge-mode failures produce no broadcast.
				if (!intent.getBooleanExtra("com.meldavo.CM.music.extra.MERGE_AND_DELETE", false)) {
					if (key != null && key.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/** This class handles saver broadcasts **/
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String key;
			String action = intent.getAction();
			// Saved
			if ("com.meldavo.CM.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				key = intent.getStringExtra("com.meldavo.CM.music.extra.FILENAME");
				// Only results for savingFileName are handled, so a late result for an earlier
				// save is ignored.
				if (key != null && key.equals(savingFileName)) {
					// Time the cache was saved
					lastSaveTime = System.currentTimeMillis();
					// Relays the save to clients as an AudioCache SAVED broadcast carrying the
					// key.
					Intent broadcast = new Intent();
					broadcast.setAction("com.meldavo.CM.music.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.meldavo.CM.music.extra.FILENAME", key);
					localBroadcastManager.sendBroadcast(broadcast);

					// Cleared before any pending load starts, so a later save of the same key is
					// accepted.
					savingFileName = "";

					// A load request is pending, start loading now that the cache is saved
					if (pendingKey != null && pendingKey.length() > 0) {
						startLoading(pendingKey);
						pendingKey = "";
					}
				}
			}
			// Cancelled
			else if ("com.meldavo.CM.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra("com.meldavo.CM.music.extra.FILENAME");
				if (key != null && key.equals(savingFileName)) {
					broadcastCancelled(key);
					savingFileName = "";

					// A load request is pending, start loading now that saving has stopped
					if (pendingKey != null && pendingKey.length() > 0) {
						startLoading(pendingKey);
						pendingKey = "";
					}
				}
			}
			// Error
			else if ("com.meldavo.CM.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("com.meldavo.CM.music.extra.FILENAME");
				if (key != null && key.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					// A load request is pending, start loading now that saving has stopped
					if (pendingKey != null && pendingKey.length() > 0) {
						startLoading(pendingKey);
						pendingKey = "";
					}
				}
			}
		}
	}

	/** This class handles downloader broadcasts **/
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * A downloader result is applied to the map in use when its request was tagged with
		 * currentKey, or when that map holds the URI.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String audioCacheFilename, fromUri, toFile;
			String action = intent.getAction();
			audioCacheFilename = intent.getStringExtra("com.meldavo.CM.music.extra.AUDIO_CACHE_FILENAME");
			boolean isForCurrentFile = (audioCacheFilename != null && audioCacheFilename.equals(currentKey));
			// Downloading
			if ("com.meldavo.CM.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				fromUri = intent.getStringExtra("com.meldavo.CM.music.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Marks the entry DOWNLOADING and records the URI as pending. For a URI
					// already pending this changes nothing, since the set keeps one copy.
					if (isForCurrentFile || cache.contains(fromUri)) {
						toFile = intent.getStringExtra("com.meldavo.CM.music.extra.TO_PATH");
						cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
						addPendingDownload(fromUri);
						Intent localIntent = new Intent();
						localIntent.setAction("com.meldavo.CM.music.AudioCache.broadcast.DOWNLOADING");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.meldavo.CM.music.extra.FROM_URI", fromUri);
						localIntent.putExtra("com.meldavo.CM.music.extra.TO_PATH", toFile);
						localBroadcastManager.sendBroadcast(localIntent);
					}
				}
			}
			// Downloaded
			if ("com.meldavo.CM.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				fromUri = intent.getStringExtra("com.meldavo.CM.music.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					boolean done = false;
					if (isForCurrentFile || cache.contains(fromUri)) {
						toFile = intent.getStringExtra("com.meldavo.CM.music.extra.TO_PATH");
						cache.setCached(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

						boolean autoPlay = intent.getBooleanExtra("com.meldavo.CM.music.extra.AUTOPLAY", false);
						if (autoPlay) {
							PendingIntent play = intent.getParcelableExtra("com.meldavo.CM.music.extra.AUTOPLAY_INTENT");
							if (play != null) {
								try {
									play.send();
								} catch (PendingIntent.CanceledException e) { }
							}
						}

						// done decides whether this event ends a foreground count. A download
						// tagged with another key and no longer pending leaves the count alone.
						if (isForCurrentFile || isPending(fromUri)) {
							done = true;
						}

						// Remove the request from the pending list
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Send cache manager broadcast
						broadcastDownloaded(fromUri, toFile);
						if (done) {
							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// Check if the cache is dirty and save it.
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
					// Update cache file if it isn't for the current file
					if (!isForCurrentFile) {
						// For example, a download starts under "a" and the current key is now "b".
						// Map "b" lacks the URI, so the block above is skipped and the URI stays
						// pending. The updater's SAVED result later releases it, broadcasts
						// DOWNLOADED and lowers the count.
						toFile = intent.getStringExtra("com.meldavo.CM.music.extra.TO_PATH");
						// Ensure audioCacheFilename, fromUri, and toFile aren't empty.
						if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toFile != null && !toFile.isEmpty()) {
							Intent cacheIntent = new Intent("com.meldavo.CM.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// Copies all the downloader's extras, including TO_PATH and any
							// autoplay intent, before the updater-specific keys are added.
							cacheIntent.putExtras(intent.getExtras());
							// The current map's copy was already played above, so it is not played again.
							if (cache.contains(fromUri)) {
								cacheIntent.putExtra("com.meldavo.CM.music.extra.AUTOPLAY", false);
							}
							cacheIntent.putExtra("com.meldavo.CM.music.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							cacheIntent.putExtra("com.meldavo.CM.music.extra.KEY", fromUri);
							cacheIntent.putExtra("com.meldavo.CM.music.extra.PATH", toFile);
							ContextCompat.startForegroundService(AudioCacheService.this, cacheIntent);
						}
					}
				}
			}
			// Progress
			else if ("com.meldavo.CM.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
				fromUri = intent.getStringExtra("com.meldavo.CM.music.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isForCurrentFile || cache.contains(fromUri)) {
						long bytes = intent.getLongExtra("com.meldavo.CM.music.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.meldavo.CM.music.extra.TOTAL_BYTES", 0);
						String destination = intent.getStringExtra("com.meldavo.CM.music.extra.TO_PATH");

						// The notification shows only the file name, so "/x/y/song.mp3" gives
						// "song.mp3". A backslash is looked for only when there is no slash, and
						// with no separator the whole path is shown.
						String text = "";
						int startIndex;
						if (destination != null) {
							text = destination;
							startIndex = text.lastIndexOf('/');
							if (startIndex < 0) {
								startIndex = text.lastIndexOf('\\');
							}
							if (startIndex >= 0) {
								text = text.substring(startIndex + 1);
							}
						}

						Notification notification = getNotificationBuilder()
							.setContentText(text)
							.setProgress((int) total, (int) bytes, false).build();
						// Updates the same notification id that startForeground posted.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			// Cancelled
			else if ("com.meldavo.CM.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
				fromUri = intent.getStringExtra("com.meldavo.CM.music.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isForCurrentFile || cache.contains(fromUri)) {
						// A cancellation ends a pending or current-key download the same way
						// DOWNLOADED does, releasing its foreground count.
						cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
						if (isForCurrentFile || isPending(fromUri)) {
							// Remove the request from the pending list
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// Check if the cache is dirty and save it.
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			// Error
			else if ("com.meldavo.CM.music.FileDownloader.broadcast.ERROR".equals(action)) {
				fromUri = intent.getStringExtra("com.meldavo.CM.music.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isForCurrentFile || cache.contains(fromUri)) {
						cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
						String message = intent.getStringExtra("com.meldavo.CM.music.extra.ERROR_MESSAGE");
						// A non-empty ERROR_MESSAGE is forwarded with the URI; otherwise only a
						// generic error with an empty FILE goes out.
						if (message != null && message.length() > 0) {
							broadcastErrorMessage(fromUri, message);

						} else {
							broadcastError();
						}
						if (isForCurrentFile || isPending(fromUri)) {
							// Remove the request from the pending list
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								// Check if the cache is dirty and save it.
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
}
