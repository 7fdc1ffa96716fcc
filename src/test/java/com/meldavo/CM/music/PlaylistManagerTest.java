/*
 * Drives both PlaylistManager services the way a caller would: it starts intents, lets
 * ServiceRunner deliver them, and checks the status each manager stores and the broadcasts it
 * sends. setUp clears each manager's playlist and registers one local receiver for both managers'
 * broadcast actions. The receiver fills got and last. intent and expand choose the action prefix
 * and the service class from toOtherManager, and run reads the status back from that same manager.
 * stamp and mix supply playlist files and a one-track playlist, and dump compares playlists field
 * by field, with array contents included.
 */
package com.meldavo.CM.music;

import static com.meldavo.CM.music.Audioplayer_1594652963_91eaa9f810_PlaylistManager.*;
import static com.meldavo.CM.music.PlaylistStatus.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Loading, expanding, saving and cancelling in both PlaylistManagers (the activity's and the
 * other), started by intent as a caller starts them, then the rules of Playlist they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Every extra key is this prefix plus a name such as FILENAME or MAX_AGE_MILLISECS.
	 */
	private static final String EXTRA = "com.meldavo.CM.music.PlaylistManager.extra.";
	/**
	 * One hour in milliseconds: 60 × 60 × 1000.
	 */
	private static final long HOUR = 3600000L;

	private Application app;
	/** The last part of each broadcast's action, in order, and the last broadcast. */
	private final List<String> got = new ArrayList<>();
	private Intent last;
	/** Whether the intents go to the other PlaylistManager rather than to the activity's. */
	private boolean toOtherManager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every test starts with no playlist in either manager, so loads and expansions see only
		// what the test itself sets.
		setLoadedPlaylist(null);
		Audioplayer_1594649179_f5eacc5e74_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String prefix : new String[] {getActionPrefix(),
				Audioplayer_1594649179_f5eacc5e74_PlaylistManager.getActionPrefix()}) {
			// Five names under two prefixes give ten actions in one filter, so a single receiver
			// hears both managers.
			for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
				filter.addAction(prefix + "broadcast." + name);
			}
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the text after the last dot, so prefix + "broadcast.PLAYLIST_SAVED"
				// becomes PLAYLIST_SAVED whichever manager sent it.
				got.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
				last = intent;
			}
		}, filter);
	}

	@Test
	public void savedPlaylistLoadsBackFreshAndEqual() {
		Playlist mix = mix();
		setLoadedPlaylist(mix);
		assertEquals(SAVED, run(intent("SAVE", "mix")));
		// Clearing the loaded playlist means the later equality can only come from reading the
		// file.
		setLoadedPlaylist(null);
		assertEquals(FRESH, run(newLoadIntent(app, "mix")));
		assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED]", got.toString());
		// The last broadcast is PLAYLIST_LOADED, and it carries mix's id.
		assertEquals("p1", last.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(dump(mix), dump(getLoadedPlaylist()));
	}

	@Test
	public void loadWithoutAUsablePlaylistSaysWhy() throws IOException {
		// A stamp of 1 ms is far past a one-hour limit, so the file exists but loads as STALE.
		stamp("old", 1L);
		Files.write(app.getFileStreamPath("bad").toPath(), "not a playlist".getBytes());
		assertEquals(STALE, run(newLoadIntent(app, "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", HOUR)));
		assertEquals(NOT_FOUND, run(newLoadIntent(app, "none")));
		assertEquals(ERROR_LOADING, run(newLoadIntent(app, "bad")));
		assertEquals(ERROR_LOADING, run(newLoadIntent(app, "")));
		// Only the empty filename broadcasts ERROR; the other three failed loads send
		// PLAYLIST_NOT_LOADED.
		assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_NOT_LOADED, ERROR]",
				got.toString());
		assertNull(getLoadedPlaylist());
	}

	@Test
	public void expandAppendsTheTocTracksAndSavesWhenAsked() {
		Playlist mix = mix();
		setLoadedPlaylist(mix);
		assertEquals(EXPANDED, run(expand("x", false)));
		assertFalse(app.getFileStreamPath("x").exists());
		// The first expansion replaced the loaded playlist, so mix is set again to start from one
		// track.
		setLoadedPlaylist(mix);
		assertEquals(SAVED, run(expand("x", true)));
		Playlist expanded = getLoadedPlaylist();
		assertSame(expanded, AudioService.playlist);
		// Mix's Intro comes first, then the three toc titles; creator and image carry over.
		assertEquals("[Intro, Track One, Track Two, Track Three] Ann mix.png",
				Arrays.toString(expanded.titles) + " " + expanded.creator + " " + expanded.image);
		assertEquals(FRESH, run(newLoadIntent(app, "x")));
		assertEquals(dump(expanded), dump(getLoadedPlaylist()));
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]",
				got.toString());
	}

	@Test
	public void expandOrSaveWithoutPlaylistOrNameFails() {
		// setUp left no playlist loaded, so there is nothing to expand.
		assertEquals(ERROR_EXPANDING, run(expand("x", true)));
		assertEquals(ERROR_SAVING, run(intent("SAVE", "x")));
		setLoadedPlaylist(mix());
		assertEquals(ERROR_SAVING, run(intent("SAVE", "")));
		assertEquals("[ERROR, ERROR, ERROR]", got.toString());
		assertFalse(app.getFileStreamPath("x").exists());
	}

	@Test
	public void cancelledLoadAndExpansionKeepTheLoadedPlaylist() throws IOException {
		Playlist mix = mix();
		setLoadedPlaylist(mix);
		// A fresh stamp ensures a failed load here comes from the cancel and not from the file's
		// age.
		stamp("mix", System.currentTimeMillis());
		// The cancel's onStartCommand runs before the worker takes the next intent.
		assertEquals(CANCELLED_LOADING, run(intent("CANCEL", null), newLoadIntent(app, "mix")));
		assertEquals(CANCELLED_EXPANDING, run(intent("CANCEL", null), expand("x", true)));
		assertSame(mix, getLoadedPlaylist());
		// Each cancellation broadcasts ERROR.
		assertEquals("[ERROR, ERROR]", got.toString());
	}

	@Test
	public void statusQueriesAnswerTheStoredStatus() {
		assertEquals(UNKNOWN, readStatus(app));
		// Writes the enum name under STATUS in the preferences that readStatus answers from; mode
		// 0 is MODE_PRIVATE.
		SharedPreferences prefs = app.getSharedPreferences(
				"com.meldavo.CM.music.Audioplayer_1594652963_91eaa9f810.PlaylistManager", 0);
		List<PlaylistStatus> expanding = new ArrayList<>();
		List<PlaylistStatus> loading = new ArrayList<>();
		List<PlaylistStatus> saving = new ArrayList<>();
		for (PlaylistStatus status : PlaylistStatus.values()) {
			prefs.edit().putString("STATUS", status.name()).commit();
			assertEquals(status, readStatus(app));
			if (isExpanding(app)) expanding.add(status);
			if (isLoadingOrExpanding(app)) loading.add(status);
			if (isSavingOrExpanding(app)) saving.add(status);
		}
		// Only EXPANDING counts as expanding, and EXPANDING also satisfies both the loading and
		// the saving query.
		assertEquals("[EXPANDING] [LOADING, EXPANDING] [EXPANDING, SAVING]",
				expanding + " " + loading + " " + saving);
	}

	@Test
	public void otherManagerLoadsExpandsSavesAndCancelsUnderItsOwnNames() {
		// From here on, intent and run go to the other manager.
		toOtherManager = true;
		Audioplayer_1594649179_f5eacc5e74_PlaylistManager.setCurrentPlaylist(mix());
		assertEquals(SAVED, run(expand("a", true)));
		Playlist expanded = Audioplayer_1594649179_f5eacc5e74_PlaylistManager.getCurrentPlaylist();
		assertSame(expanded, AudioService.playlist);
		// Unlike the activity's manager, this expansion keeps only the three toc tracks and drops
		// mix's Intro.
		assertEquals("Songs Ann mix.png http://localhost:8080/ [Track One, Track Two, Track Three]",
				expanded.description + " " + expanded.creator + " " + expanded.image + " "
				+ expanded.info + " " + Arrays.toString(expanded.titles));
		assertEquals(FRESH, run(Audioplayer_1594649179_f5eacc5e74_PlaylistManager.createLoadIntent(app, "a")));
		assertEquals(dump(expanded), dump(Audioplayer_1594649179_f5eacc5e74_PlaylistManager.getCurrentPlaylist()));
		assertEquals(SAVED, run(intent("SAVE", "b")));
		assertEquals(CANCELLED_LOADING, run(intent("CANCEL", null), intent("LOAD", "b")));
		assertEquals(CANCELLED_EXPANDING, run(intent("CANCEL", null), expand("b", true)));
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_SAVED, ERROR, ERROR]",
				got.toString());
		// The other manager's work leaves the activity manager's stored status untouched.
		assertEquals(UNKNOWN, readStatus(app));
	}

	@Test
	public void ageLimitKeepsPlaylistsFromNowBackToTheMaximumAge() throws IOException {
		long now = System.currentTimeMillis();
		// Those within the limit have a minute to spare for the test's own run time.
		long[][] cases = {{now, HOUR}, {now - HOUR + 60000L, HOUR}, {now - HOUR - 1L, HOUR},
				{now + 60000L, HOUR}, {now + 60000L, 0L}};
		List<PlaylistStatus> results = new ArrayList<>();
		for (long[] c : cases) {
			stamp("p", c[0]);
			results.add(run(newLoadIntent(app, "p").putExtra(EXTRA + "MAX_AGE_MILLISECS", c[1])));
		}
		// Trace: a 59-minute-old stamp is FRESH, one 1 ms past the hour is STALE, and a stamp a
		// minute ahead is STALE under the hour limit but FRESH with a maximum age of 0.
		assertEquals("[FRESH, FRESH, STALE, STALE, FRESH]", results.toString());
	}

	@Test
	public void cancelStopsAReadAndABuild() throws IOException {
		stamp("p", 1L);
		Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		store.open(app, "p");
		// The state is set directly, before the read begins.
		store.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
		assertNull(store.readPlaylist(app));
		// Cancelled is reported apart from reading and failed.
		assertTrue(store.isCancelled() && !store.isReading() && !store.isFailed());
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", "P");
		builder.cancel();
		String[] one = {"1"};
		assertNull(builder.addTracks(one, one, one, one).build());
		assertTrue(builder.isCancelled() && !builder.isRunning() && !builder.isWaiting());
		// A cancelled builder leaves files empty, not null.
		assertEquals(0, builder.files.length);
	}

	@Test
	public void builderLeavesTheOriginalArraysUntouched() {
		Playlist mix = mix();
		String before = dump(mix);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(mix.playlistId, mix.name);
		// The builder is given mix's own arrays, so the dump below shows whether adding a track
		// wrote into them.
		builder.files = mix.files;
		builder.titles = mix.titles;
		builder.trackTypes = mix.trackTypes;
		String[] one = {"1"};
		Playlist built = builder.addTracks(one, one, one, one).build();
		assertEquals(before, dump(mix));
		// A track given through the files field has an empty description.
		assertEquals("[Intro, 1] [, 1]", Arrays.toString(built.titles) + " "
				+ Arrays.toString(built.descriptions));
	}

	/** Starts the intents in order, lets the service run them and returns its stored status. */
	private PlaylistStatus run(Intent... intents) {
		for (Intent intent : intents) {
			app.startService(intent);
		}
		// Each call makes a new ServiceRunner, so every run gets newly created service instances.
		new ServiceRunner(app).run();
		return (toOtherManager ? Audioplayer_1594649179_f5eacc5e74_PlaylistManager.readStatus(app) : readStatus(app));
	}

	private Intent intent(String action, String filename) {
		// The action is prefix + "action." + name on an explicit component; the filename is null
		// for CANCEL.
		return new Intent((toOtherManager ? Audioplayer_1594649179_f5eacc5e74_PlaylistManager.getActionPrefix()
				: getActionPrefix()) + "action." + action, null, app,
				toOtherManager ? Audioplayer_1594649179_f5eacc5e74_PlaylistManager.class
				: Audioplayer_1594652963_91eaa9f810_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", filename);
	}

	private Intent expand(String filename, boolean save) {
		// Resource ids of the toc arrays that the expansion appends.
		return intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.toc_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.toc_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.toc_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.toc_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
	}

	/** Saves a playlist file, then stamps it with the given time. */
	private void stamp(String name, long time) throws IOException {
		new Playlist.PlaylistStore(mix()).write(app, name);
		// RandomAccessFile.writeLong replaces the file's first eight bytes with the time,
		// big-endian.
		try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath(name), "rw")) {
			file.writeLong(time);
		}
	}

	private static Playlist mix() {
		// A one-track playlist with id p1 and every text field set, so that dump checks them all.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p1", "Mix");
		builder.description = "Songs";
		builder.creator = "Ann";
		builder.image = "mix.png";
		builder.info = "http://localhost:8080/";
		return builder.addTracks(new String[] {"http://localhost:8080/intro.mp3"},
				new String[] {"Intro"}, new String[] {"Opening"}, new String[] {"audio/mpeg"}).build();
	}

	private static String dump(Playlist p) {
		// deepToString prints arrays by content, so two equal playlists give equal strings.
		return Arrays.deepToString(new Object[] {p.playlistId, p.name, p.description, p.creator,
				p.image, p.info, p.files, p.titles, p.descriptions, p.trackTypes});
	}
}
