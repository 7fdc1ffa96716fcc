/*
 * Runs the audio cache service under a Robolectric service runner against a local HTTP server that
 * serves a fixed 20000-byte body, and checks files on disk, broadcast order, notification progress
 * and the foreground state. setUp binds to the service to get the manager and registers a receiver
 * that records statuses, event names and errors; runner.run and until then let the service's
 * queued work go on before the assertions. The server sends the first 100 bytes and then waits on
 * the gate latch, so a test that closes the gate holds a download part way until it counts the
 * gate down. The last four tests check the rules that this behaviour rests on: the foreground,
 * loads for a key switched away from, the map file and merging.
 */
package com.meldavo.CM.music;

import static com.meldavo.CM.music.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.*;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio cache as a client uses it: start intents, or calls on the bound AudioCacheManager. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefixes for extra keys and action names: act("DOWNLOAD") gives AUDIO_CACHE +
	 * "action.DOWNLOAD", and the receiver's filter uses AUDIO_CACHE + "broadcast." plus each event
	 * name.
	 */
	static final String EXTRA = "com.meldavo.CM.music.extra.", AUDIO_CACHE = "com.meldavo.CM.music.AudioCache.";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled from Random(1) in setUp, so the bytes are the same on every run and the cached file
	 * can be compared byte for byte.
	 */
	final byte[] body = new byte[20000];
	final List<String> statuses = new ArrayList<>(), events = new ArrayList<>();
	final List<Boolean> stopped = new ArrayList<>();
	/**
	 * Given as the autoplay intent; tests expect its "play" broadcast once the download ends.
	 */
	final PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
	/**
	 * Volatile because the server thread reads it while a test thread may have changed it.
	 */
	volatile String type = "audio/mpeg";
	/**
	 * A count of zero lets the server's await return at once; tests swap in a latch of one to hold
	 * a download after its first 100 bytes.
	 */
	volatile CountDownLatch gate = new CountDownLatch(0);
	String note, error;
	HttpServer server;
	ServiceRunner runner;
	AudioCacheService service;
	AudioCacheManager manager;

	/** Statuses, AudioCache broadcasts (lower case), the notification at each PROGRESS. */
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.endsWith("STATUS_CHANGE")) {
				statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
			} else if (action.endsWith("PROGRESS")) {
				// Read at each progress broadcast, so note keeps the latest notification text with
				// its progress, for example "name 20000/20000" at the end.
				Bundle extras = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification).extras;
				note = extras.getCharSequence(Notification.EXTRA_TEXT) + " " + extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX);
			} else {
				// Other actions are kept by their last segment in lower case, so
				// "...broadcast.ALREADY_IN_CACHE" is recorded as "already_in_cache".
				events.add(action.substring(action.lastIndexOf('.') + 1).toLowerCase());
				if (action.endsWith("ERROR")) error = intent.getStringExtra(EXTRA + "FILE") + "|" + intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
				// Records whether the foreground had already stopped when each DOWNLOADED
				// broadcast arrived.
				if (action.endsWith("DOWNLOADED")) stopped.add(shadowOf(service).isForegroundStopped());
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		new Random(1).nextBytes(body);
		// Port 0 lets the system pick a free port, which url reads back from the server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			x.getResponseHeaders().add("Content-Type", type);
			// The full 20000 bytes are declared before only 100 are sent, so while the gate is
			// closed the client sees a download in progress rather than an ended one.
			x.sendResponseHeaders(200, body.length);
			OutputStream o = x.getResponseBody();
			o.write(body, 0, 100);
			o.flush();
			try {
				// The wait is bounded so a test that never opens its gate still lets the exchange
				// finish.
				gate.await(9, TimeUnit.SECONDS);
			} catch (InterruptedException e) { }
			o.write(body, 100, body.length - 100);
			x.close();
		});
		server.start();
		runner = new ServiceRunner(app, AudioCacheService.class);
		service = runner.service(AudioCacheService.class);
		// manager is only set once this connection is delivered; the tests use it after setUp's
		// final runner.run.
		app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName n, IBinder b) {
				manager = (AudioCacheManager) ((ServiceBinder<?>) b).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName n) { }
		}, Context.BIND_AUTO_CREATE);
		IntentFilter f = new IntentFilter("com.meldavo.CM.music.FileDownloader.broadcast.PROGRESS");
		for (String a : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR LOADED SAVED".split(" ")) {
			f.addAction(AUDIO_CACHE + "broadcast." + a);
		}
		// An intent matches a filter only if the filter holds each of the intent's categories, so
		// this admits broadcasts that carry the default category.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, f);
		runner.run();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		runner.destroyAll();
		server.stop(0);
	}

	String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	Intent act(String action) {
		return new Intent(AUDIO_CACHE + "action." + action, null, app, AudioCacheService.class);
	}

	void until(BooleanSupplier condition) throws Exception {
		// Fails the test if the condition is still false after 9000 ms, the same length as the
		// server's gate wait.
		assertTrue(runner.runUntil(condition, 9000));
	}

	@Test
	public void downloadStoresTheBytesAndReports() throws Exception {
		String u = url("a.mp3");
		app.startService(act("DOWNLOAD").putExtra(EXTRA + "FROM_URI", u).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
		until(() -> events.contains("downloaded"));
		String path = manager.getCachedPath(u);
		assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses.toString());
		assertEquals(new File(path).getName() + " 20000/20000", note);
		assertEquals("[true]", stopped.toString());
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// A second request for a URL already cached still returns true, but the events show only
		// already_in_cache after the first downloading and downloaded.
		assertTrue(manager.download(u));
		runner.run();
		assertEquals("[downloading, downloaded, already_in_cache]", events.toString());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadRefusesAnUnacceptableType() throws Exception {
		// The charset suffix is part of the type, and the error message is expected to name the
		// type.
		type = "text/html; charset=utf-8";
		String u = url("b.mp3");
		assertTrue(manager.download(u));
		until(() -> error != null);
		assertTrue(error.contains("text/html"));
		assertEquals(ERROR, manager.getCacheItem(u).status);
		assertFalse(new File(manager.getCachedPath(u)).exists());
	}

	@Test
	public void cancelLeavesNoFile() throws Exception {
		gate = new CountDownLatch(1);
		String u = url("c.mp3");
		manager.download(u);
		until(() -> note != null);
		// With the gate closed, the first progress note comes while only 100 bytes are written, so
		// the temp file exists but the download has not ended.
		assertTrue(new File(manager.getTempPath(u)).exists());
		manager.cancelDownload(u);
		runner.run();
		// Opening the gate after the cancel lets the server finish its exchange; the item must
		// still end CANCELLED with neither file left.
		gate.countDown();
		until(() -> manager.getCacheItem(u).status == CANCELLED);
		assertFalse(new File(manager.getCachedPath(u)).exists() || new File(manager.getTempPath(u)).exists());
	}

	@Test
	public void deleteRemovesTheFileOrReportsWhy() throws Exception {
		String u = url("d.mp3"), v = url("e.mp3"), w = url("w.mp3");
		manager.download(u);
		manager.download(v);
		manager.download(w);
		until(() -> manager.isAvailable(u) && manager.isAvailable(v) && manager.isAvailable(w));
		String pu = manager.getCachedPath(u), pv = manager.getCachedPath(v);
		app.startService(act("DELETE").putExtra(EXTRA + "FROM_URI", u));
		until(() -> events.contains("deleted"));
		assertFalse(new File(pu).exists() || manager.isAvailable(u));
		new File(pv).delete();
		// The cached file is replaced by a directory with a child in it, so deleting that path
		// fails and the error reads "url|message".
		new File(pv, "x").mkdirs();
		assertTrue(manager.deleteCachedFile(v));
		until(() -> error != null);
		assertEquals(v + "|" + app.getString(R.string.unable_to_delete_file, pv), error);
		// A deletion that ends after the service is destroyed.
		assertTrue(manager.deleteCachedFile(w));
		runner.destroyAll();
		until(() -> Collections.frequency(events, "deleted") == 2);
	}

	@Test
	public void saveWritesOnlyAChangedMapWhenAsked() throws Exception {
		manager.setCurrentFile("save");
		manager.setItemStatus("u", QUEUED);
		app.startService(act("SAVE_CACHE"));
		until(() -> events.contains("saved"));
		assertTrue(AudioCacheMap.read(app, "save").contains("u"));
		// With the file gone and no change since the save, an ONLY_IF_CHANGED save must not write
		// it again.
		app.getFileStreamPath("save").delete();
		app.startService(act("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		runner.run();
		assertFalse(app.getFileStreamPath("save").exists());
	}

	@Test
	public void loadMergesTheSavedMapOrReportsNoFile() throws Exception {
		manager.setItemStatus("c", QUEUED);
		manager.setCurrentFile("load");
		runner.run();
		manager.setItemStatus("b", QUEUED);
		AudioCacheMap saved = new AudioCacheMap(9, null);
		saved.setStatus("a", DOWNLOADED);
		saved.write(app, "load");
		app.startService(act("LOAD_CACHE"));
		runner.run();
		assertTrue(manager.isCached("a") && manager.isCached("b") && manager.isCached("c"));
		app.startService(act("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "none"));
		runner.run();
		// Two errors from lookups of missing files, with the one successful load of "load" between
		// them.
		assertEquals("[error, loaded, error]", events.toString());
	}

	@Test
	public void switchSavesTheOldMapAndLoadsTheNew() throws Exception {
		manager.setCurrentFile("s1");
		manager.setItemStatus("a", QUEUED);
		manager.setCurrentFile("s2");
		runner.run();
		assertFalse(manager.isCached("a"));
		AudioCacheService.registerCache("s1", null);
		manager.setCurrentFile("s1");
		runner.run();
		assertEquals(QUEUED, manager.getCacheItem("a").status);
	}

	@Test
	public void requestLoadMergesAndDeletesTheOtherFileOnce() throws Exception {
		manager.setCurrentFile("m1");
		manager.setItemStatus("b", QUEUED);
		AudioCacheMap other = new AudioCacheMap(9, null);
		other.setStatus("a", DOWNLOADED);
		other.write(app, "m2");
		// The merge takes the saved entry "a" alongside the in-use "b", and the other file is
		// deleted afterwards, which until waits for.
		service.requestLoad("m2");
		until(() -> !app.getFileStreamPath("m2").exists());
		assertTrue(manager.isCached("a") && manager.isCached("b"));
		service.requestLoad("m2");
		// With "m2" gone, a second request starts no service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aDownloadForAnOldKeyIsRecordedInItsFile() throws Exception {
		manager.setCurrentFile("u1");
		gate = new CountDownLatch(1);
		String u = url("f.mp3");
		manager.downloadFile(u, false, true, play);
		until(() -> note != null);
		// Switching keys while the download is held; the result must go to "u1"'s file rather than
		// to the map now in use.
		manager.setCurrentFile("u2");
		runner.run();
		gate.countDown();
		until(() -> events.contains("downloaded"));
		assertTrue(AudioCacheMap.read(app, "u1").isDownloaded(u));
		assertFalse(manager.isCached(u));
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void binderQueriesAndUpdates() throws Exception {
		manager.setItemStatus("q", QUEUED);
		manager.updateProgress("q", 5);
		manager.updateItemWithProgress("q", 7, DOWNLOADING);
		manager.markComplete("q", true);
		CacheItem i = manager.getCacheItem("q");
		// The later update wins for progress, 7 over 5, and markComplete sets downloaded without
		// changing the DOWNLOADING status.
		assertEquals("DOWNLOADING 7 true", i.status + " " + i.progress + " " + i.downloaded);
		assertTrue(manager.isCached("q") && manager.isAvailable("q") && !manager.isCached("r"));
		// The concatenation is empty only if both paths are empty, as for an item that was never
		// downloaded.
		assertEquals("", manager.getCachedPath("q") + manager.getTempPath("q"));
		assertEquals(app.getCacheDir().getAbsolutePath(), manager.getCacheDirectory());
		runner.run();
		assertEquals("[QUEUED, DOWNLOADING]", statuses.toString());
	}

	@Test
	public void theLeastRecentlyUsedIsDroppedPastCapacity() throws Exception {
		String u = url("g.mp3");
		manager.download(u);
		until(() -> manager.isAvailable(u));
		String path = manager.getCachedPath(u);
		// Adding as many new keys as the default size pushes g.mp3 out as the least recently used,
		// deleting its file, while k0 stays.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
			manager.setItemStatus("k" + i, QUEUED);
		}
		until(() -> events.contains("deleted"));
		assertFalse(manager.isCached(u) || new File(path).exists());
		assertTrue(manager.isCached("k0"));
	}

	/* The rules that these rest on */

	@Test
	public void theForegroundEndsWithTheLastPendingDownload() throws Exception {
		String u = url("h.mp3"), v = url("i.mp3");
		manager.download(u);
		// A repeat request while the first is pending still returns true.
		assertTrue(manager.download(u));
		manager.download(v);
		until(() -> stopped.size() == 2);
		// The foreground must stay on at the first DOWNLOADED, with i.mp3 still pending, and stop
		// at the second.
		assertEquals("[false, true]", stopped.toString());
	}

	@Test
	public void aLoadForAKeySwitchedAwayFromIsIgnored() throws Exception {
		AudioCacheMap saved = new AudioCacheMap(9, null);
		saved.setStatus("a", DOWNLOADED);
		saved.write(app, "r0");
		manager.setCurrentFile("r0");
		manager.setCurrentFile("r1");
		// The switch to "r1" comes before any queued work runs, so the load for "r0" must neither
		// merge "a" nor broadcast loaded.
		runner.run();
		assertFalse(manager.isCached("a") || events.contains("loaded"));
	}

	@Test
	public void theMapFileKeepsEveryField() throws Exception {
		AudioCacheMap a = new AudioCacheMap(9, null);
		a.setProgressAndStatus("x", 3, DOWNLOADING);
		a.setPath("x", "p");
		a.setCached("x", true);
		a.setStatus("y", ERROR);
		a.write(app, "f");
		AudioCacheMap b = AudioCacheMap.read(app, "f");
		CacheItem x = b.getItem("x");
		assertEquals("DOWNLOADING 3 p true ERROR", x.status + " " + x.progress + " " + x.path + " " + x.downloaded + " " + b.getStatus("y"));
	}

	@Test
	public void mergedEntriesWinAndCountAsRecentlyUsed() {
		AudioCacheMap loaded = new AudioCacheMap(2, null), inUse = new AudioCacheMap(2, null);
		loaded.setStatus("x", DOWNLOADED);
		loaded.setStatus("y", DOWNLOADED);
		inUse.setStatus("y", QUEUED);
		// Merging into a map with a first argument of 2 keeps the in-use status for "y" and counts
		// "y" as recently used, so adding "z" drops "x" instead.
		loaded.mergeFrom(inUse);
		loaded.setStatus("z", QUEUED);
		assertTrue(!loaded.contains("x") && loaded.contains("y"));
		assertEquals(QUEUED, loaded.getStatus("y"));
	}
}
