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
		new TrackInfoLookup(this, item, new Audioplayer_1594652963_91eaa9f810$16(this, item)).start();
	}

	/** Hands the lookup's result to the step that shows it. */
	static void access$3300(Audioplayer_1594652963_91eaa9f810 activity, AudioItem item, LookupResult result) {
		if (result.code == LookupResult.FOUND) {
			new Audioplayer_1594652963_91eaa9f810$17(activity, item).onTrackInfo(result.trackInfo);
		} else if (result.code == LookupResult.NO_TAGS) {
			activity.runOnUiThread(new Audioplayer_1594652963_91eaa9f810$18(activity, item));
		} else {
			activity.runOnUiThread(new Audioplayer_1594652963_91eaa9f810$19(activity));
		}
	}

	/** Makes the text of dialog 2 from the track fields. */
	static void access$5100(Audioplayer_1594652963_91eaa9f810 activity) {
		activity.trackInfoText = activity.getString(R.string.track_info,
				activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackPath);
	}

	/** Drops dialog 2 of an earlier track, so that showDialog(2) makes it anew. */
	static void access$5300(Audioplayer_1594652963_91eaa9f810 activity) {
		activity.removeDialog(2);
	}

	/** Shows what the lookup reported in the status line. */
	static void access$5500(Audioplayer_1594652963_91eaa9f810 activity) {
		activity.statusLine.setText(activity.statusMessage != null ? activity.statusMessage : "");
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
