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
 * One intent is handled at a time on the worker thread. The current playlist is held statically
 * and the status in shared preferences, so other components can query both with the static methods
 * and without a reference to this service.
 */
public class Audioplayer_1594649179_f5eacc5e74_PlaylistManager extends IntentService {
    // actions this IntentService can perform, e.g. ACTION_LOAD
	private static final String ACTION_LOAD =
        "com.meldavo.CM.music.Audioplayer_1594649179_f5eacc5e74.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL =
        "com.meldavo.CM.music.Audioplayer_1594649179_f5eacc5e74.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND =
        "com.meldavo.CM.music.Audioplayer_1594649179_f5eacc5e74.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.meldavo.CM.music.Audioplayer_1594649179_f5eacc5e74.PlaylistManager.action.SAVE";

    // key under which the PlaylistStatus is stored in the shared preferences file PREFERENCE_FILE_KEY
    private static final String STATUS ="STATUS";

    // keys for the extras of PlaylistManager Intents
    private static final String EXTRA_FILE_NAME =
        "com.meldavo.CM.music.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.meldavo.CM.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.meldavo.CM.music.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.meldavo.CM.music.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_TOC_FILES_RES_ID =
        "com.meldavo.CM.music.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TOC_TITLES_RES_ID =
        "com.meldavo.CM.music.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TOC_DESCRIPTIONS_RES_ID =
        "com.meldavo.CM.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TOC_TRACK_TYPES_RES_ID =
        "com.meldavo.CM.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.meldavo.CM.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // actions of the broadcasts sent by this IntentService
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.meldavo.CM.music.Audioplayer_1594649179_f5eacc5e74.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.meldavo.CM.music.Audioplayer_1594649179_f5eacc5e74.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
	"com.meldavo.CM.music.Audioplayer_1594649179_f5eacc5e74.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
	"com.meldavo.CM.music.Audioplayer_1594649179_f5eacc5e74.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.meldavo.CM.music.Audioplayer_1594649179_f5eacc5e74.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// name of the shared preferences file in which the PlaylistStatus is stored
	private static final String PREFERENCE_FILE_KEY =
			"com.meldavo.CM.music.Audioplayer_1594649179_f5eacc5e74.PlaylistManager";
	/**
	 * Static because the service instance is destroyed once its queue is empty. LOAD and EXPAND
	 * replace it; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;

	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Volatile because onStartCommand() and onDestroy() write or read these on the main thread
	 * while onHandleIntent() runs on the worker thread.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1594649179_f5eacc5e74_PlaylistManager() {
        super("Audioplayer_1594649179_f5eacc5e74_PlaylistManager");
    }

    /**
	 * Creates an Intent that will start this service, via a call to Context.startService(Intent),
	 * to load the specified playlist without any limit on its age
	 * @see IntentService
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1594649179_f5eacc5e74_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_NAME, filename);
		// 0 means no age limit. If this extra is absent, onHandleIntent() falls back to
		// DateUtils.DAY_IN_MILLIS, which is 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 *
	 * @param fileName the name of the playlist file
	 * @param maxAgeMillisecs if > 0, the amount of time in milliseconds that a playlist is valid; if
	 *                        the playlist is older than this then it is not considered valid
	 * @return a Playlist if it was loaded successfully from a file, otherwise null. Sets
	 * STATUS in the shared preferences file identified by PREFERENCE_FILE_KEY, according to the error
	 * encountered if there were any.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		playlistStore = new Playlist.PlaylistStore();
		Playlist playlist = null;
		try {
			// The time is taken before reading, so time spent reading does not count towards
			// the playlist's age.
			long now = System.currentTimeMillis();
			playlistStore.open(this, fileName);
			if (playlistStore.isCancelled() || playlistStore.isFailed()) {
				// playlistStore was cancelled or failed; a cancel is reported by the caller
				if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			else {
				long playlistAge = now - playlistStore.timestamp;
				// A negative age, from a timestamp later than now, is never valid under a
				// limit. For example, with a limit of 3,600,000 ms, an age of 5,000,000 ms
				// gives STALE and an age of 60,000 ms gives FRESH.
				boolean validAge = maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs);

				if (!validAge) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistStore.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException fe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 *
	 * @return true if a playlist is currently being expanded
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param contextWrapper
	 * @return the current PlaylistStatus of the PlaylistManager, as stored in the shared preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	/**
	 *
	 * @return true if a playlist is currently being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 *
	 * @return true if a playlist is currently being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return the prefix of the names used by the PlaylistManager
	 */
	public static String getActionPrefix() {
		return "com.meldavo.CM.music.Audioplayer_1594649179_f5eacc5e74.PlaylistManager.";
	}

	/**
	 *
	 * @return the playlist that is currently held by the PlaylistManager, or null if there is none
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 *
	 * @param playlist the playlist that is expanded and saved by ACTION_EXPAND and ACTION_SAVE
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// local broadcasts are only delivered within this app
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the store keeps its state even if it is writing. Only a reading or writing
		// store in any other status is marked CANCELLED.
		if (status == PlaylistStatus.SAVING) {
			// a playlist that is being saved is not cancelled
		}
		else if (playlistStore != null &&
				(playlistStore.isReading() || playlistStore.isWriting())) {
			playlistStore.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
		}

		if (playlistBuilder != null &&
				(playlistBuilder.isRunning() ||
				playlistBuilder.isWaiting())) {
			playlistBuilder.cancel();
		}


		super.onDestroy();
	}

	/**
     * Runs on a worker thread.
	 * Loads, expands or saves a playlist according to the action of the intent, and broadcasts
	 * the result.
	 * @param intent the intent started by the activity, with the extras of the action
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILE_NAME );
				// createLoadIntent() always passes 0 here, so the 24-hour default applies only to
				// intents built without this extra.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked before the result. A playlist that finished loading
					// just as a cancel arrived is discarded, and currentPlaylist is left
					// unchanged.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()
							|| (playlistBuilder != null && playlistBuilder.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// loadPlaylist() has already set the status
						Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_STATUS, status.name());
						errorIntent.putExtra(EXTRA_FILE_NAME, filename);
						broadcastManager.sendBroadcast(errorIntent);
						} else {
						// send the playlist as a broadcast
						Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						AudioService.onPlaylistLoaded(playlist);
						loadIntent.putExtra(EXTRA_FILE_NAME, filename);
						loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.sendBroadcast(loadIntent);
						}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The snapshot keeps one playlist for the whole expansion, even if
				// setCurrentPlaylist() is called meanwhile.
				final Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist expandedPlaylist = null;
					String playlistId = playlistToExpand.playlistId;
					// resource ids for the playlist being built
					int fileResId = intent.getIntExtra(EXTRA_TOC_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(EXTRA_TOC_TITLES_RES_ID, 0);
					int descriptionResId = intent.getIntExtra(EXTRA_TOC_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TOC_TRACK_TYPES_RES_ID, 0);
					String fileNameToSave = intent.getStringExtra(EXTRA_FILE_NAME);
					// A null file name passes this test, but savePlaylist() then sets
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileNameToSave)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.playlistId);
					} else {
						// build a new playlist
						Resources resources = getResources();
						if (resources != null) {
							playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.playlistId,
									playlistToExpand.name);
							String[] files = resources.getStringArray(fileResId);
							String[] titles = resources.getStringArray(titleResId);
							String[] descriptions = resources.getStringArray(descriptionResId);
							String[] trackTypes = resources.getStringArray(trackTypeResId);
							// preserve the properties of the playlist being expanded
							playlistBuilder.description = playlistToExpand.description;
							playlistBuilder.creator = playlistToExpand.creator;
							playlistBuilder.image = playlistToExpand.image;
							playlistBuilder.info = playlistToExpand.info;
							expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// A builder cancelled during addTracks() or build() wins over any playlist it
					// returned.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							// send the playlist as a broadcast
							Intent expandIntent = new Intent();
							expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success. After an error or a
							// cancel it still holds the unexpanded playlist.
							currentPlaylist = expandedPlaylist;
							expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
							broadcastManager.sendBroadcast(expandIntent);

							// Saving happens after the EXPANDED broadcast, so the status moves
							// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, fileNameToSave);
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILE_NAME);
				// A null currentPlaylist or empty file name ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// a cancel request stops the running work and this Service
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancelling is done here, not in onHandleIntent(), because queued intents run one at
			// a time and a cancel would only be reached after the current work finished. The flag
			// stays set for any intents still queued in this instance.
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent() then ignores it.
		return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Saves the specified expandedPlaylist to the specified filename. Blocks until
	 * saved or an error occurs. Records the resulting status in the shared preferences.
	 * @param expandedPlaylist the Playlist to save
	 * @param filename the filename of the file to write; an error occurs if this is empty
	 */
	private void savePlaylist(Playlist expandedPlaylist, String filename) {
		// Empty and null file names are both rejected before any store is created.
		if (expandedPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(expandedPlaylist);
			try {
				// SAVED is set only after write() returns. Only IOException is turned into
				// ERROR_SAVING.
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Broadcast that a playlist was saved with the specified filename. This intent can only be received by this app.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent saveIntent = new Intent();
		saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra(EXTRA_FILE_NAME, filename);
		broadcastManager.sendBroadcast(saveIntent);
	}

	/**
	 * Stores the specified status in the shared preferences identified by PREFERENCE_FILE_KEY,
	 * under key STATUS
	 * @param playlistStatus the new status of the PlaylistManager
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		// The field and the stored value are kept equal. broadcastError() and onDestroy() read the
		// field, other components read the stored value.
		writeStatus(STATUS, playlistStatus);
	}

	/**
	 * Stores in the shared preferences identified by PREFERENCE_FILE_KEY, under the specified
	 * key, the name of the specified PlaylistStatus.
	 */
	private void writeStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows, and readStatus() in a receiver sees it.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast that an error occurred with the current status and the specified filename and
	 * playlist id. Only goes to this app.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, so this extra carries the reason for the error.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILE_NAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
  }
