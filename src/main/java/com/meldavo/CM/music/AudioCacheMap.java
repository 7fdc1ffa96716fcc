package com.meldavo.CM.music;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;


/**
 * Maps each URI to its CacheItem. Past the capacity the least recently used entry is dropped, and
 * a dropped entry's downloaded file is deleted. Methods are synchronized because worker threads
 * read and write maps that the main thread uses.
 **/
public class AudioCacheMap {
	public interface CacheDeleteListener {
		void onDeleted(String key, String value, boolean success);
	}

	/**
	 * A shared map that holds nothing: capacity 0 drops every entry at once.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	/**
	 * Set by AudioCacheService.onCreate to the app's cache folder.
	 */
	static String defaultDirectory = "";
	/**
	 * A download is written here next to its path and renamed when complete.
	 */
	static final String TEMP_SUFFIX = ".part";

	public AudioCacheManager.StatusListener statusListener;
	public CacheDeleteListener deleteListener;
	private final LinkedHashMap<String, CacheItem> items;

	/**
	 * Access order, so the eldest entry is the least recently used. The listener is read when a
	 * deletion completes, so the one set then is told.
	 */
	public AudioCacheMap(final int capacity, CacheDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected final boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= capacity) {
					return false;
				}
				final String key = eldest.getKey();
				final String path = eldest.getValue().path;
				if (eldest.getValue().downloaded && path.length() > 0) {
					new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
						@Override
						public final void onResult(boolean success) {
							CacheDeleteListener listener = AudioCacheMap.this.deleteListener;
							if (listener != null) {
								listener.onDeleted(key, path, success);
							}
						}
					}).execute(path);
				}
				return true;
			}
		};
	}

	/**
	 * Creates the entry when the URI has none.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * The other map's entries replace this map's entries for the same URI and count as the most
	 * recently used.
	 */
	public void mergeFrom(AudioCacheMap other) {
		ArrayList<Map.Entry<String, CacheItem>> entries;
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * An unknown URI gives an empty item, which is not added.
	 */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return (item != null ? item : CacheItem.empty());
	}

	public synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	public synchronized CacheItem.CacheStatus getStatus(String uri) {
		return getItem(uri).status;
	}

	/**
	 * The status listener is told only when the status differs from the one before.
	 */
	public synchronized void setStatus(String uri, CacheItem.CacheStatus status) {
		CacheItem item = item(uri);
		if (item.status != status) {
			item.status = status;
			AudioCacheManager.StatusListener listener = statusListener;
			if (listener != null) {
				listener.onStatusChanged(uri, status);
			}
		}
	}

	public synchronized void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status) {
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	public synchronized void setCached(String uri, boolean cached) {
		item(uri).downloaded = cached;
	}

	public synchronized boolean isDownloaded(String uri) {
		return getItem(uri).downloaded;
	}

	public synchronized String getPath(String uri) {
		return getItem(uri).path;
	}

	public synchronized void setPath(String uri, String path) {
		item(uri).path = path;
	}

	/**
	 * A new file name in the directory that keeps the extension of the URI's last segment, e.g.
	 * "http://host/a/song.mp3" gives "<directory>/<random>.mp3". Nothing is created.
	 */
	public String createPath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		String extension = "";
		if (name != null && name.lastIndexOf('.') >= 0) {
			extension = name.substring(name.lastIndexOf('.'));
		}
		return new File(getDirectory(), UUID.randomUUID() + extension).getAbsolutePath();
	}

	/**
	 * Where a download of the URI is written until it completes; empty while it has no path.
	 */
	public synchronized String getTempPath(String uri) {
		String path = getPath(uri);
		return (path.length() > 0 ? path + TEMP_SUFFIX : "");
	}

	public String getDirectory() {
		return defaultDirectory;
	}

	/* Files: in the app's files dir, named by the key */

	/**
	 * Throws FileNotFoundException when no map was saved under the key.
	 */
	static AudioCacheMap read(Context context, String key) throws IOException {
		AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(key)));
		try {
			// Eldest first, as written, so the access order survives.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = new CacheItem();
				String uri = in.readUTF();
				item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
				item.progress = in.readInt();
				item.path = in.readUTF();
				item.downloaded = in.readBoolean();
				cacheMap.items.put(uri, item);
			}
		} finally {
			in.close();
		}
		return cacheMap;
	}

	/**
	 * Held locked while writing, so a second writer of the same map waits for the first.
	 */
	synchronized void write(Context context, String key) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE)));
		try {
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
				out.writeUTF(item.path);
				out.writeBoolean(item.downloaded);
			}
		} finally {
			out.close();
		}
	}
}
