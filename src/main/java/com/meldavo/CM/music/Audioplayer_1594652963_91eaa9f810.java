package com.meldavo.CM.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The launcher activity: shows the loaded playlist's tracks in a grid. A tap downloads a track
 * into the cache, a long-press shows its track info (dialog 3 while the lookup runs, then
 * dialog 2).
 */
public class Audioplayer_1594652963_91eaa9f810 extends Activity {
	/** The file the playlist is saved in, also the id of the playlist built on the first run. */
	static final String PLAYLIST_FILE = "playlist";
	/** The key of the audio cache map this activity uses. */
	static final String CACHE_KEY = "audio_cache";
	/** Prefix of the PlaylistManager's intent extras. */
	private static final String EXTRA_PREFIX = "com.meldavo.CM.music.PlaylistManager.extra.";

	String statusMessage, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
	boolean trackInfoShown;
	/** The text of dialog 2, made from the track fields. */
	String trackInfoText;

	AudioCacheManager cacheManager;
	Playlist playlist;
	TextView statusLine;
	RecyclerView grid;
	private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
	private final CacheConnection cacheConnection = new CacheConnection();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		statusLine = new TextView(this);
		layout.addView(statusLine);
		// Created in code: the RecyclerView's XML attributes would need the library's own resources.
		grid = new RecyclerView(this);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_columns)));
		grid.setAdapter(new TrackAdapter());
		layout.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(layout);

		IntentFilter filter = new IntentFilter(Audioplayer_1594652963_91eaa9f810_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1594652963_91eaa9f810_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_1594652963_91eaa9f810_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// Started as well as bound, so that it runs its downloads in the foreground.
		startService(new Intent("com.meldavo.CM.music.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		startService(Audioplayer_1594652963_91eaa9f810_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			Dialog dialog = new AlertDialog.Builder(this).setTitle(trackTitle).setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null).create();
			dialog.setOnDismissListener(shown -> trackInfoShown = false);
			return dialog;
		} else if (id == 3) {
			return new AlertDialog.Builder(this).setMessage(R.string.looking_up_track_info).create();
		}
		return super.onCreateDialog(id);
	}

	void showPlaylist(Playlist playlist) {
		this.playlist = playlist;
		grid.getAdapter().notifyDataSetChanged();
	}

	/** A tap on a track: it is downloaded into the cache. */
	void downloadTrack(int position) {
		if (cacheManager != null) {
			cacheManager.download(playlist.files[position]);
		}
	}

	/** A long-press on a track: dialog 3 shows while the tags of its cached file are read. */
	void showTrackInfo(int position) {
		String uri = playlist.files[position];
		String path = (cacheManager != null && cacheManager.isAvailable(uri) ? cacheManager.getCachedPath(uri) : "");
		AudioItem item = new AudioItem(playlist.titles[position], path);
		statusMessage = null;
		showDialog(3);
		new TrackInfoLookup(this, item, new LookupCallback(this, item)).start();
	}

	/** Hands the lookup's result to the step that shows it. */
	static void onLookupResult(Audioplayer_1594652963_91eaa9f810 activity, AudioItem item, LookupResult result) {
		if (result.code == LookupResult.FOUND) {
			new TrackInfoShower(activity, item).onTrackInfo(result.trackInfo);
		} else if (result.code == LookupResult.NO_TAGS) {
			activity.runOnUiThread(new UntaggedTrackInfoShower(activity, item));
		} else {
			activity.runOnUiThread(new LookupFailureToast(activity));
		}
	}

	/** Makes the text of dialog 2 from the track fields. */
	static void makeTrackInfoText(Audioplayer_1594652963_91eaa9f810 activity) {
		activity.trackInfoText = activity.getString(R.string.track_info,
				activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackPath);
	}

	/** Drops dialog 2 of an earlier track, so that showDialog(2) makes it anew. */
	static void removeTrackInfoDialog(Audioplayer_1594652963_91eaa9f810 activity) {
		activity.removeDialog(2);
	}

	/** Shows what the lookup reported in the status line. */
	static void showStatusMessage(Audioplayer_1594652963_91eaa9f810 activity) {
		activity.statusLine.setText(activity.statusMessage != null ? activity.statusMessage : "");
	}

	static final class LookupCallback implements TrackInfoLookup.Callback {

		final Audioplayer_1594652963_91eaa9f810 activity;
		/**
		 * The item the lookup was started for, passed on with the result.
		 */
		final AudioItem item;

		LookupCallback(Audioplayer_1594652963_91eaa9f810 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResult(LookupResult result) {
			// The result is handed to the outer instance together with the item it belongs to.
			onLookupResult(this.activity, item, result);
		}

		@Override
		public final void onStatus(String message, int code) {
			// only the messages of codes STATUS_NO_TAGS and STATUS_FILE_NOT_FOUND are kept
			if (code == TrackInfoLookup.STATUS_NO_TAGS || code == TrackInfoLookup.STATUS_FILE_NOT_FOUND) {
				this.activity.statusMessage = message;
			}
		}
	}

	static final class TrackInfoShower implements TrackInfoCallback {

		final Audioplayer_1594652963_91eaa9f810 activity;
		final AudioItem item;

		TrackInfoShower(Audioplayer_1594652963_91eaa9f810 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			this.activity.removeDialog(3);
			removeTrackInfoDialog(this.activity);
			// Title and path always come from the item, not from trackInfo.
			this.activity.trackTitle = item.title;

			if (trackInfo != null) {
				this.activity.trackArtist = trackInfo.artist;
				this.activity.trackAlbum = trackInfo.album;
				this.activity.trackGenre = trackInfo.genre;
			}
			else {
				// Fields are cleared on a null result so values of an earlier track are not shown.
				this.activity.trackArtist = "";
				this.activity.trackAlbum = "";
				this.activity.trackGenre = "";
			}

			this.activity.trackComment = "";
			this.activity.trackPath = item.path;
			makeTrackInfoText(this.activity);
			// The flag is set before dialog 2 is shown. Dialog 3 was removed first.
			this.activity.trackInfoShown = true;
			showStatusMessage(this.activity);
			this.activity.showDialog(2);
		}
	}

	static final class UntaggedTrackInfoShower
			implements Runnable {

		final Audioplayer_1594652963_91eaa9f810 activity;
		final AudioItem item;

		UntaggedTrackInfoShower(Audioplayer_1594652963_91eaa9f810 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			// Same end state as the null-trackInfo path of TrackInfoShower. Here, though,
			// showStatusMessage is called before the track fields are set, not after.
			this.activity.removeDialog(3);
			removeTrackInfoDialog(this.activity);
			showStatusMessage(this.activity);

			this.activity.trackTitle = item.title;
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackGenre = "";
			this.activity.trackComment = "";
			this.activity.trackPath = item.path;
			makeTrackInfoText(this.activity);
			this.activity.trackInfoShown = true;
			this.activity.showDialog(2);
		}
	}

	static final class LookupFailureToast
			implements Runnable {

		final Audioplayer_1594652963_91eaa9f810 activity;

		LookupFailureToast(Audioplayer_1594652963_91eaa9f810 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// Dialog 3 is removed before the long toast is shown.
			this.activity.removeDialog(3);
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/** Shows the loaded playlist, or builds it on the first run from the table of contents. */
	final class PlaylistReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Audioplayer_1594652963_91eaa9f810_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				Audioplayer_1594652963_91eaa9f810_PlaylistManager.setLoadedPlaylist(
						new Playlist.PlaylistBuilder(PLAYLIST_FILE, getString(R.string.playlist_name)).build());
				Intent expand = new Intent(Audioplayer_1594652963_91eaa9f810_PlaylistManager.getActionPrefix() + "action.EXPAND",
						null, context, Audioplayer_1594652963_91eaa9f810_PlaylistManager.class);
				expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.toc_files);
				expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.toc_titles);
				expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.toc_descriptions);
				expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.toc_track_types);
				expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
				expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
				startService(expand);
			} else {
				showPlaylist(Audioplayer_1594652963_91eaa9f810_PlaylistManager.getLoadedPlaylist());
			}
		}
	}

	/** Takes the cache manager that AudioCacheService hands out, and names its cache map. */
	final class CacheConnection implements ServiceConnection {
		@SuppressWarnings("unchecked")
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheManager = ((ServiceBinder<AudioCacheManager>) binder).getService();
			cacheManager.setCurrentFile(CACHE_KEY);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheManager = null;
		}
	}

	final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView view = new TextView(parent.getContext());
			int padding = getResources().getDimensionPixelSize(R.dimen.tile_padding);
			view.setPadding(padding, padding, padding, padding);
			return new TrackHolder(view);
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			((TextView) holder.itemView).setText(playlist.titles[position]);
		}

		@Override
		public int getItemCount() {
			return (playlist != null ? playlist.titles.length : 0);
		}
	}

	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		TrackHolder(View view) {
			super(view);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view) {
			downloadTrack(getAdapterPosition());
		}

		@Override
		public boolean onLongClick(View view) {
			showTrackInfo(getAdapterPosition());
			return true;
		}
	}
}
