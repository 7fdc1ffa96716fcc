package com.meldavo.CM.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * in the background.
 * <p>
 * The service stores its current state (status) in the
 * saved preferences file (SharedPreferences) named 
 * com.meldavo.CM.music.Audioplayer_1594652963_91eaa9f810.PlaylistManager.
 */
public class Audioplayer_1594652963_91eaa9f810_PlaylistManager extends IntentService {
	
	/** Intent action: request service simply load a playlist. */
	private static final String ACTION_LOAD = 
			getActionPrefix() + "action.LOAD";
	/** Intent action: request service expand a given loaded playlist. */
	private static final String ACTION_EXPAND = 
			getActionPrefix() + "action.EXPAND";
	/** Intent action: request service save a given loaded playlist. */
	private static final String ACTION_SAVE = 
			getActionPrefix() + "action.SAVE";
	/** Intent action: request service cancel any current action. */
	public static final String ACTION_CANCEL = 
			getActionPrefix() + "action.CANCEL";
	
	/** Intent extra data label: the playlist filename. */
	private static final String EXTRA_FILENAME = 
			"com.meldavo.CM.music.PlaylistManager.extra.FILENAME";
	/** Intent extra data label used with action: the playlist "maximum age".
	 * This is only used if it's larger than zero: 
	 * the maximum number of milliseconds for the saved playlist's age.
	 * A saved playlist that is older, or has a timestamp in the future,
	 * is reported as stale. */
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.meldavo.CM.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Intent extra data label used with action: resource id of the string array containing the file list. */
	private static final String EXTRA_FILES = 
			"com.meldavo.CM.music.PlaylistManager.extra.FILES_RES_ID";
	/** Intent extra data label used with action: resource id of the string array containing track titles. */
	private static final String EXTRA_TITLES = 
			"com.meldavo.CM.music.PlaylistManager.extra.TITLES_RES_ID";
	/** Intent extra data label used with action: resource id of the string array containing track descriptions. */
	private static final String EXTRA_DESCRIPTIONS = 
			"com.meldavo.CM.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Intent extra data label used with action: resource id of the string array containing track types. */
	private static final String EXTRA_TRACK_TYPES = 
			"com.meldavo.CM.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Intent extra data label used with action: boolean, whether to store expanded playlist file. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.meldavo.CM.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Intent extra data label used with action: the service's latest operating status (state). */
	private static final String EXTRA_STATUS = 
			"com.meldavo.CM.music.PlaylistManager.extra.STATUS";
	/** Intent extra data label used with action: the playlist's ID. */
	private static final String EXTRA_PLAYLIST_ID = 
			"com.meldavo.CM.music.PlaylistManager.extra.PLAYLIST_ID";	
	
	/** Name of the SharedPreferences file holding the service status. */
	private static final String PREFS_NAME =
			"com.meldavo.CM.music.Audioplayer_1594652963_91eaa9f810.PlaylistManager";
	/** SharedPreferences key of the service status. */
	private static final String PREF_STATUS = "STATUS";
	
	/** Intent broadcast action, local (within this application), sent when service has 
	 * loaded a playlist. */
	public static final String BROADCAST_PLAYLIST_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/** Like {@link #BROADCAST_PLAYLIST_LOADED}, this Intent broadcast action is 
	 * sent when the service has finished loading a playlist,
	 * but no playlist was loaded. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** Intent broadcast action, local (within this application), sent when service has 
	 * finished expanding a playlist. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/** Intent broadcast action, local (within this application), sent when service has 
	 * finished saving a playlist to the file specified by {@link #EXTRA_FILENAME}.
	 * The Intent extra data 
	 * includes the file name {@link #EXTRA_FILENAME}.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = 
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/** Intent broadcast action, local (within this application), sent when an
	 * operation fails or is cancelled.
	 * The Intent extra data 
	 * includes the service status {@link #EXTRA_STATUS}
	 * and, where known, the file name {@link #EXTRA_FILENAME}
	 * (e.g. if a load or save operation fails). When expanding,
	 * the playlist ID {@link #EXTRA_PLAYLIST_ID} extra will be used instead.
	 */
	public static final String BROADCAST_ERROR = 
			getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Assigned in onCreate(). Every broadcast helper uses it without a null check, so no broadcast
	 * may be sent before onCreate() has run.
	 */
	private LocalBroadcastManager broadcastManager;

	/** Set when a cancel request has been received. */
	private volatile boolean cancelled;

	/** Used while loading or saving a playlist. */
	private volatile Playlist.PlaylistStore playlistFile;
	/** Valid only during the EXPANDING status. */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Static, so it outlives each service instance. ACTION_EXPAND and ACTION_SAVE act on whatever
	 * was loaded by an earlier intent, even if the service was destroyed in between.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * In-memory copy of the status. Static callers only see the copy that setStatus() writes to
	 * SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Creates an {@link IntentService} instance, with the 
	 * name <code>"Audioplayer_1594652963_91eaa9f810_PlaylistManager"</code>.  
	 */
	public Audioplayer_1594652963_91eaa9f810_PlaylistManager() {
		super(Audioplayer_1594652963_91eaa9f810_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an Intent to start the service and load (only) a saved 
	 * customized playlist.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1594652963_91eaa9f810_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check. Without this extra, onHandleIntent() falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist ret = null;
		playlistFile = new Playlist.PlaylistStore();
		PlaylistStatus errStatus = null;
		try {
			long now = System.currentTimeMillis();
			// The time is taken before opening, so time spent opening the file does not count
			// towards the playlist's age.
			playlistFile.open(this, filename);
			// On a cancelled or failed open, null is returned. A failure sets ERROR_LOADING; a
			// cancel is reported by the caller.
			if (playlistFile.isCancelled() || playlistFile.isFailed()) {
				// Nothing to read.
				if (playlistFile.isFailed()) {
					errStatus = PlaylistStatus.ERROR_LOADING;
				}
			} else {
				// Example: now = 10000 and timestamp = 4000 gives an age of 6000. With a
				// maximum of 5000 that is STALE. A timestamp after now gives a negative age,
				// which is also STALE.
				long age = (now - playlistFile.timestamp);
				if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
					// Too old (or timestamp in the future):
					setStatus(PlaylistStatus.STALE);
				}  else {
					ret = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException ex) {
			// FileNotFoundException is a subclass of IOException, so this catch has to stay
			// before the general one.
			errStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException ex) {
			ex.printStackTrace();
			errStatus = PlaylistStatus.ERROR_LOADING;
		}
		if (errStatus != null) {
			setStatus(errStatus);
		}
		return ret;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf() throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, 
				Context.MODE_PRIVATE
		);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

	/**
	 * Static because the static action constants are built from it during class initialisation.
	 * The trailing dot separates the prefix from each action suffix.
	 */
	public static String getActionPrefix() {
		return "com.meldavo.CM.music.Audioplayer_1594652963_91eaa9f810.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast.
	 * On success the early return skips that path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistStore(playlist);
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}



	/**
	 * Keeps the field and the stored preference in step, so readStatus() callers elsewhere see the
	 * same state.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		this.saveStatus(PREF_STATUS, value);
	}

	private void broadcastPlaylistSaved(String dataFileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, dataFileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously. That is acceptable here because callers run on
				// the IntentService worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so setStatus() must be called before this to report the right
	 * failure.
	 */
	private void broadcastError(String dataFileName, String expansionPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (dataFileName != null) {
			intent.putExtra(EXTRA_FILENAME, dataFileName);
		}
		if (expansionPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, expansionPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}


	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus curStatus = readStatus(context);
		return ((curStatus == PlaylistStatus.LOADING) || (curStatus == PlaylistStatus.EXPANDING))
			;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus curStatus = readStatus(context);
		return ((curStatus == PlaylistStatus.SAVING) || (curStatus == PlaylistStatus.EXPANDING))
			;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() { 
		// A save in progress is left to finish. Reads, writes that are not part of SAVING, and
		// expansion are marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isReading() || playlistFile.isWriting()) {
					playlistFile.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isWaiting()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	

    /**
     * @param intent An Intent with action and extra data set.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time. ACTION_CANCEL is acted on in
		// onStartCommand() on the main thread, which is why the shared fields are volatile.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS
					);
				Playlist playlist = null;
				// A missing or empty filename is reported as ERROR_LOADING without touching any
				// file.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result. A playlist read just before a
					// cancel is discarded, and loadedPlaylist is left unchanged.
					if (cancelled 
							|| ((playlistFile != null) && (playlistFile.isCancelled())) 
							|| ((expander != null) && (expander.isCancelled())) 
						) {
						// e.g. ACTION_CANCEL was received.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Notify listeners of the loaded playlist:
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						AudioService.onPlaylistLoaded(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// Notify listeners that nothing was loaded:
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason nothing was loaded, e.g. STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					String expansionPlaylistId = playlist.playlistId;
					// Each id must name a string array resource. A missing extra gives 0, and
					// Resources.getStringArray() throws NotFoundException for an unknown id.
					int filesRes = intent.getIntExtra(EXTRA_FILES, 0);
					int titlesRes = intent.getIntExtra(EXTRA_TITLES, 0);
					int descsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
					int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist() then rejects it with
					// ERROR_SAVING.
					boolean save = (!("".equals(filename)) 
							&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
						);
					if (cancelled) {
						// e.g. ACTION_CANCEL was received.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expansionPlaylistId);
						playlist = null;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.name);
							String[] files = resources.getStringArray(filesRes);
							String[] titles = resources.getStringArray(titlesRes);
							String[] descriptions = resources.getStringArray(descsRes);
							String[] types = resources.getStringArray(typesRes);
							expander.description = playlist.description;
							expander.creator = playlist.creator;
							expander.image = playlist.image;
							expander.info = playlist.info;
							// The builder starts from the loaded playlist's tracks before the
							// resource tracks are added.
							expander.files = playlist.files;
							expander.titles = playlist.titles;
							expander.trackTypes = playlist.trackTypes;
							playlist = expander.addTracks(files, titles, descriptions, types).build();
						} else {
							playlist = null;
						}
					}
					// Checked after build(), so a cancel that arrives during expansion discards
					// the result.
					if ((expander != null) && (expander.isCancelled())) {
						// e.g. ACTION_CANCEL was received.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expansionPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// Notify listeners of the updated playlist:
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.sendBroadcast(broadcastIntent);
						if (save) {
							// Saving overwrites the EXPANDED status with SAVING, then SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expansionPlaylistId);
					}
				} else {
					// No playlist loaded to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist is loaded, so there is no playlist ID to report.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// loadedPlaylist may be null here, which makes savePlaylist() report ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is queued, so a cancel takes effect while another intent is still
        // being handled. cancelled is never cleared, so it lasts for the rest of this instance's
        // life.
        if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (playlistFile != null) {
					playlistFile.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start id stops the service even if intents are still
				// queued. onDestroy() then cancels running work.
				stopSelf();
			}
		}
        // The super call still queues ACTION_CANCEL, and onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
