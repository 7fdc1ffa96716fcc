/*
 * Launches the player activity under Robolectric and checks the playlist's first and later runs,
 * the grid's column count, and the tap and long-press handling of tracks. setUp clears the
 * manager's loaded playlist and makes a service runner for the audio cache. launch builds the
 * activity, runs until the grid has items, then idles the main looper for 100 ms so tiles are laid
 * out before findViewByPosition reads them. Tests that need real downloads first save a two-track
 * playlist whose URLs point to a local server, so the launched activity loads that file.
 */
package com.meldavo.CM.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceRunner runner;
	private ActivityController<Audioplayer_1594652963_91eaa9f810> controller;
	private HttpServer server;

	@Before
	public void setUp() {
		// The loaded playlist is held in a static field, so it is cleared before each test for
		// launch to go through the manager again.
		Audioplayer_1594652963_91eaa9f810_PlaylistManager.setLoadedPlaylist(null);
		runner = new ServiceRunner(app, AudioCacheService.class);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	private Audioplayer_1594652963_91eaa9f810 launch() throws Exception {
		controller = Robolectric.buildActivity(Audioplayer_1594652963_91eaa9f810.class).setup();
		Audioplayer_1594652963_91eaa9f810 activity = controller.get();
		// Waits up to 10000 ms for the playlist to reach the grid's adapter.
		assertTrue(runner.runUntil(() -> activity.grid.getAdapter().getItemCount() > 0, 10000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return activity;
	}

	private static String tileText(Audioplayer_1594652963_91eaa9f810 activity, int position) {
		return ((TextView) activity.grid.getLayoutManager().findViewByPosition(position)).getText().toString();
	}

	@Test
	public void firstRunBuildsAndSavesThePlaylistFromTheTocAndALaterRunLoadsIt() throws Exception {
		Audioplayer_1594652963_91eaa9f810 activity = launch();
		// The first run builds the playlist from the TOC and ends having saved it.
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1594652963_91eaa9f810_PlaylistManager.readStatus(app));
		assertEquals("Track One", tileText(activity, 0));
		assertEquals("Track Three", tileText(activity, 2));
		controller.pause().stop().destroy();

		// Cleared again so the second launch reads the saved file, which the status FRESH then
		// shows.
		Audioplayer_1594652963_91eaa9f810_PlaylistManager.setLoadedPlaylist(null);
		activity = launch();
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1594652963_91eaa9f810_PlaylistManager.readStatus(app));
		assertEquals("Track Two", tileText(activity, 1));
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
	public void largeScreenGetsTheColumnCountNearestThePreferredTileWidthAfterLayout() throws Exception {
		// 320dp preferred over 2 fixed columns is 160px a column: 1280px holds 8 of them.
		Audioplayer_1594652963_91eaa9f810 activity = launch();
		assertEquals(8, ((GridLayoutManager) activity.grid.getLayoutManager()).getSpanCount());
		// Detached and attached again, it keeps the count.
		ViewGroup parent = (ViewGroup) activity.grid.getParent();
		parent.removeView(activity.grid);
		parent.addView(activity.grid);
		// Lets the layout work posted by the reattach run before the count is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(8, ((GridLayoutManager) activity.grid.getLayoutManager()).getSpanCount());
	}

	@Test
	public void smallScreenGetsTheFixedColumnCount() throws Exception {
		// The default screen gets the fixed count of 2 columns.
		assertEquals(2, ((GridLayoutManager) launch().grid.getLayoutManager()).getSpanCount());
	}

	/** Saves a playlist of two tracks served by this test, for the activity to load. */
	private Audioplayer_1594652963_91eaa9f810 launchWithServedTracks() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// 2048 zero bytes, which tapAndDownload's caller checks as the cached file's length.
			byte[] body = new byte[2048];
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		Playlist playlist = new Playlist.PlaylistBuilder("served", "Served")
				.addTracks(new String[] {base + "a.mp3", base + "b.mp3"}, new String[] {"Song A", "Song B"},
						new String[] {"", ""}, new String[] {"audio/mpeg", "audio/mpeg"}).build();
		// Written under the activity's playlist file name, so launch finds and loads this
		// playlist.
		new Playlist.PlaylistStore(playlist).write(app, Audioplayer_1594652963_91eaa9f810.PLAYLIST_FILE);
		return launch();
	}

	private String tapAndDownload(Audioplayer_1594652963_91eaa9f810 activity, int position) throws Exception {
		String uri = activity.playlist.files[position];
		activity.grid.getLayoutManager().findViewByPosition(position).performClick();
		// The tile's click starts the download; the wait ends once the cache reports the URI
		// available.
		assertTrue(runner.runUntil(() -> activity.cacheManager.isAvailable(uri), 10000));
		return activity.cacheManager.getCachedPath(uri);
	}

	private void longPressAndWait(Audioplayer_1594652963_91eaa9f810 activity, int position) throws Exception {
		activity.grid.getLayoutManager().findViewByPosition(position).performLongClick();
		// Dialog 3 shows the lookup message as soon as the long press starts the lookup.
		assertEquals(app.getString(R.string.looking_up_track_info),
				shadowOf((AlertDialog) shadowOf(activity).getDialogById(3)).getMessage().toString());
		// Dialog 3 goes when the lookup ends.
		assertTrue(runner.runUntil(() -> shadowOf(activity).getDialogById(3) == null, 5000));
	}

	@Test
	public void tapDownloadsTheTrackAndLongPressShowsItsTags() throws Exception {
		Audioplayer_1594652963_91eaa9f810 activity = launchWithServedTracks();
		String path = tapAndDownload(activity, 0);
		assertEquals(2048, new java.io.File(path).length());
		// Tags are registered for the cached path, the path the lookup reads, after the download
		// has made it.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Rock");

		longPressAndWait(activity, 0);
		assertTrue(activity.trackInfoShown);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Song A", shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(R.string.track_info, "The Band", "First", "Rock", path),
				shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void longPressOnAFileWithoutTagsShowsTitleAndPathOnly() throws Exception {
		Audioplayer_1594652963_91eaa9f810 activity = launchWithServedTracks();
		String path = tapAndDownload(activity, 1);
		// Set beforehand to show that a lookup finding no tags resets the artist to empty.
		activity.trackArtist = "earlier";

		longPressAndWait(activity, 1);
		assertTrue(activity.trackInfoShown);
		assertEquals("", activity.trackArtist);
		// The no-tags status message from the lookup is kept by the activity and shown on its
		// status line.
		assertEquals(app.getString(R.string.track_has_no_tags, "Song B"), activity.statusMessage);
		assertEquals(activity.statusMessage, activity.statusLine.getText().toString());
		assertEquals(app.getString(R.string.track_info, "", "", "", path),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void longPressOnATrackNotInTheCacheToastsThatTheInfoIsUnavailable() throws Exception {
		Audioplayer_1594652963_91eaa9f810 activity = launchWithServedTracks();

		// With no tap first, the track is not cached, so the lookup reports the file as not found
		// and no info dialog is shown.
		longPressAndWait(activity, 0);
		assertFalse(activity.trackInfoShown);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.track_file_not_found, "Song A"), activity.statusMessage);
	}
}
