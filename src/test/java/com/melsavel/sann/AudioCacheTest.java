/*
 * Starts AudioCacheService by intents, then takes each service it started from the shadow
 * application and runs it by hand with startNext, so the order of starts can be checked. A local
 * HttpServer serves a full audio body, an HTML answer and a slow trickle. The screen tests build
 * Audio283310 with remote playback failing and drive rows and menus through PlaybackTest.
 */
package com.melsavel.sann;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melsavel.sann.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.StreamServer;

/**
 * The audio cache: AudioCacheService driven by its actions, with each service it starts
 * handed to the real FileDownloader, AudioCacheSaver or AudioCacheLoader as the host would; and
 * the cache from the screen, the stand-in stream server serving the remote row's file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * setUp fills it with the wrapping byte pattern 0, 1, …, 255, 0, …, so a reordered or
	 * truncated download fails the array comparison.
	 */
	private static final byte[] SONG = new byte[20000];
	/**
	 * Position of the remote track among the screen's rows, as PlaybackTest.row takes it.
	 */
	private static final int REMOTE = 2;

	private HttpServer server;
	private String base;
	/**
	 * Written on the server's executor threads and read on the test thread, hence volatile.
	 */
	private volatile String acceptHeader;
	private Application app;
	private AudioCacheService cache;
	private StreamServer stream;
	private Host host;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < SONG.length; i++) {
			SONG[i] = (byte) i;
		}
		// Port 0 makes the system pick a free port, which is read back into base below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/song.mp3", exchange -> {
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, SONG.length);
			exchange.getResponseBody().write(SONG);
			exchange.close();
		});
		server.createContext("/page.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			// A length of 0 in sendResponseHeaders means a chunked body of unknown length. The
			// text/html type is what the cache is expected to refuse.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<html>not audio</html>".getBytes("UTF-8"));
			exchange.close();
		});
		// About 20 s of trickled body, unless the client goes away first.
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				// 400 chunks of 1000 bytes, 50 ms apart, give 400000 bytes over about 20 s; the
				// cancel test must finish far sooner.
				for (int i = 0; i < 400; i++) {
					out.write(SONG, 0, 1000);
					out.flush();
					Thread.sleep(50);
				}
			} catch (Exception e) {
				// the client stopped reading
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		app = RuntimeEnvironment.getApplication();
		// Created but never started; the tests call onStartCommand on this instance directly.
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
		if (stream != null) {
			stream.stop();
		}
	}

	/** The screen started; streaming the remote row fails, as when offline, so it plays only from the cache. */
	private ActivityController<Audio283310> screen() throws Exception {
		String remote = app.getString(R.string.remote_file_url);
		// Serves the assets folder on the port of the remote_file_url string, so the cache
		// download for the remote row reaches it.
		stream = new StreamServer(Uri.parse(remote).getPort(), new File("src/main/assets/" + Host.FOLDER), 32, 128);
		try {
			stream.start();
		} catch (BindException e) {
			// Another run's server on that port serves the same folder.
			stream = null;
		}
		host = new Host(app);
		// Only playback from the remote url fails; downloading it through the server above still
		// works.
		ShadowMediaPlayer.addException(DataSource.toDataSource(remote), new IOException("offline"));
		ActivityController<Audio283310> controller = Robolectric.buildActivity(Audio283310.class).setup();
		host.handOn();
		return controller;
	}

	/** The remote row's line with that id, "" while it is hidden. */
	private static String line(Audio283310 activity, int id) {
		TextView line = (TextView) PlaybackTest.row(activity, REMOTE).findViewById(id);
		return (line.getVisibility() == View.VISIBLE) ? line.getText().toString() : "";
	}

	private File cachedFile() {
		// Asks a new AudioCacheMap for the url's temp path, which is where the remote row's
		// download is checked.
		return new File(new AudioCacheMap().getTempFilePath(app.getString(R.string.remote_file_url)));
	}

	private static void idleAll() {
		// Worker loopers are idled before the main one, so results they post to the main thread
		// are handled in the same call.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) {
				shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 10 s and idles the main looper between polls, so broadcasts
		// and posted results advance. A condition that is never met fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static Intent action(String name, String extra, String value) {
		// For example, action("DOWNLOAD", "FROM_URI", u) builds action …AudioCache.action.DOWNLOAD
		// with extra com.melsavel.sann.extra.FROM_URI set to u.
		return new Intent("com.melsavel.sann.AudioCache.action." + name).putExtra("com.melsavel.sann.extra." + extra, value);
	}

	/** Hands the next started intent to a new instance of cls; finish waits for its work. */
	private <T extends Service> ServiceController<T> startNext(Class<T> cls, boolean finish) {
		Intent intent = shadowOf(app).getNextStartedService();
		// Fails if the next started service is of another class, which checks the order in which
		// the cache starts its helpers.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ServiceController<T> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		if (finish) {
			// Without finish, the caller can act while the work is still running, as the cancel
			// test does.
			idleAll();
		}
		return controller;
	}

	private String download(String path) {
		String uri = base + path;
		cache.onStartCommand(action("DOWNLOAD", "FROM_URI", uri), 0, 1);
		startNext(FileDownloader.class, true);
		return uri;
	}

	private boolean broadcastSent(String action) {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void downloadFetchesTheRemoteFileIntoTheCache() throws Exception {
		String uri = download("/song.mp3");

		assertEquals(Status.DOWNLOADED, cache.getStatus(uri));
		assertTrue(cache.isDownloaded(uri));
		File file = new File(cache.getFilePath(uri));
		assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		assertEquals("audio/*", acceptHeader);
		assertTrue(broadcastSent("com.melsavel.sann.AudioCache.broadcast.DOWNLOADED"));
	}

	@Test
	public void htmlAnswerIsRefused() {
		// The body arrives with status 200, so only its text/html type sets it apart from audio.
		String uri = download("/page.mp3");

		assertEquals(Status.ERROR, cache.getStatus(uri));
		assertFalse(cache.isDownloaded(uri));
		assertFalse(new File(cache.getFilePath(uri)).exists());
		assertTrue(broadcastSent("com.melsavel.sann.AudioCache.broadcast.ERROR"));
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		final String uri = base + "/slow.mp3";
		cache.onStartCommand(action("DOWNLOAD", "FROM_URI", uri), 0, 1);
		ServiceController<FileDownloader> downloader = startNext(FileDownloader.class, false);
		// Waits until the downloader is really reading the slow body before cancelling it.
		waitFor(() -> cache.getStatus(uri) == Status.DOWNLOADING);

		// as the activity's "Cancel download" sends it
		Intent cancel = new Intent("com.melsavel.sann.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
		cancel.putExtra("com.melsavel.sann.extra.FROM_URI", uri);
		long start = System.currentTimeMillis();
		// Delivers the cancel to the same FileDownloader instance with start id 2, as a second
		// start of the running service.
		downloader.withIntent(cancel).startCommand(0, 2);
		idleAll();

		// Well under the 20 s the slow body takes, so the cancel stopped the transfer rather than
		// waiting for its end.
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertEquals(Status.CANCELLED, cache.getStatus(uri));
		assertFalse(cache.isDownloaded(uri));
		assertFalse(new File(cache.getFilePath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndTheItemCanBeDownloadedAgain() throws Exception {
		final String uri = download("/song.mp3");
		final File file = new File(cache.getFilePath(uri));
		assertTrue(file.exists());

		cache.onStartCommand(action("DELETE", "FROM_URI", uri), 0, 2);
		// No startNext follows DELETE; the test only polls until the status returns to READY.
		waitFor(() -> cache.getStatus(uri) == Status.READY);

		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(uri));
		assertTrue(broadcastSent("com.melsavel.sann.AudioCache.broadcast.DELETED"));

		download("/song.mp3");
		assertEquals(Status.DOWNLOADED, cache.getStatus(uri));
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void savedCacheLoadsBackTheSameItems() {
		String name = "AudioCacheTest_cache.dat";
		// A file not saved yet loads as an empty cache under that name.
		cache.onStartCommand(action("LOAD_CACHE", "FILENAME", name), 0, 1);
		startNext(AudioCacheLoader.class, true);
		assertEquals(name, cache.loadedFileName);
		assertFalse(cache.containsItem("http://host/a.mp3"));

		// Item a gets progress, a completion flag and a file path, while b gets only a status, so
		// both a full and a bare item pass through the saved file.
		cache.setProgressStatus("http://host/a.mp3", 1234, Status.PAUSED);
		cache.setCompleted("http://host/a.mp3", true);
		cache.setFilePath("http://host/a.mp3", cache.getTempFilePath("http://host/a.mp3"));
		cache.setStatus("http://host/b.mp3", Status.QUEUED);
		cache.onStartCommand(action("SAVE_CACHE", "FILENAME", name), 0, 2);
		startNext(AudioCacheSaver.class, true);
		assertTrue(broadcastSent("com.melsavel.sann.AudioCache.broadcast.SAVED"));

		// Everything asserted below for this second instance has to come from the loaded file.
		AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
		other.onStartCommand(action("LOAD_CACHE", "FILENAME", name), 0, 1);
		startNext(AudioCacheLoader.class, true);

		assertEquals(name, other.loadedFileName);
		CacheItem a = other.getCacheItem("http://host/a.mp3");
		assertEquals(Status.PAUSED, a.status);
		assertEquals(1234, a.progress);
		assertTrue(a.downloaded);
		assertEquals(cache.getTempFilePath("http://host/a.mp3"), a.filePath);
		assertEquals(Status.QUEUED, other.getStatus("http://host/b.mp3"));
		assertFalse(other.isDownloaded("http://host/b.mp3"));
	}

	@Test
	public void aLoadAskedForDuringASaveWaitsForIt() {
		String name = "AudioCacheTest_cache.dat";
		cache.setStatus("http://host/a.mp3", Status.QUEUED);
		cache.onStartCommand(action("SAVE_CACHE", "FILENAME", name), 0, 1);
		cache.onStartCommand(action("LOAD_CACHE", "FILENAME", name), 0, 2);
		// The saver runs without finishing its work, so the test can look at what was started
		// meanwhile.
		startNext(AudioCacheSaver.class, false);
		// Nothing else was started, so the load waits behind the unfinished save.
		assertNull(shadowOf(app).peekNextStartedService());

		// Finishing the saver's work lets the cache start the loader it held back.
		idleAll();
		startNext(AudioCacheLoader.class, true);
		assertEquals(name, cache.loadedFileName);
		assertEquals(Status.QUEUED, cache.getStatus("http://host/a.mp3"));
	}

	@Test
	public void rowMenuDownloadsPlaysTheCachedFileAndDeletesIt() throws Exception {
		Audio283310 activity = screen().get();
		String downloadOnly = activity.getString(R.string.audio_context_menu_download_only);
		// The delete entry must be missing while the track is not yet cached.
		List<String> entries = PlaybackTest.contextMenu(activity, host, REMOTE, R.string.audio_context_menu_download_only);
		assertFalse(entries.contains(activity.getString(R.string.audio_context_menu_delete_track)));
		assertEquals("Downloaded", line(activity, R.id.track_row_cache));
		// The cached copy equals the bundled morning.wav, the file the local stream server serves
		// for the remote url.
		assertArrayEquals(app.getAssets().open(Host.FOLDER + "/morning.wav").readAllBytes(), Files.readAllBytes(cachedFile().toPath()));

		// Playback from the url is set to fail, so reaching "Playing" shows the row played from
		// the cache.
		PlaybackTest.row(activity, REMOTE).performClick();
		host.handOn();
		assertEquals("Playing", line(activity, R.id.track_row_state));

		// After deleting, the download entry is offered again and the cache line is hidden.
		entries = PlaybackTest.contextMenu(activity, host, REMOTE, R.string.audio_context_menu_delete_track);
		assertFalse(entries.contains(downloadOnly));
		assertFalse(cachedFile().exists());
		assertEquals("", line(activity, R.id.track_row_cache));
		assertTrue(PlaybackTest.contextMenu(activity, host, REMOTE, R.string.audio_context_menu_title).contains(downloadOnly));
	}

	@Test
	public void downloadAndPlayPlaysTheTrack() throws Exception {
		Audio283310 activity = screen().get();
		PlaybackTest.contextMenu(activity, host, REMOTE, R.string.audio_context_menu_download_and_play);

		assertEquals("Playing", line(activity, R.id.track_row_state));
		assertEquals("Downloaded", line(activity, R.id.track_row_cache));
	}

	@Test
	public void aCachedFileRemovedWhileClosedIsForgottenOnTheNextStart() throws Exception {
		ActivityController<Audio283310> controller = screen();
		PlaybackTest.contextMenu(controller.get(), host, REMOTE, R.string.audio_context_menu_download_only);
		// The screen is torn down before the file is deleted from outside, so the next start must
		// notice the missing file.
		controller.pause().stop().destroy();
		host.handOn();
		assertTrue(cachedFile().delete());

		Audio283310 activity = Robolectric.buildActivity(Audio283310.class).setup().get();
		host.handOn();
		assertEquals("", line(activity, R.id.track_row_cache));
		assertTrue(PlaybackTest.contextMenu(activity, host, REMOTE, R.string.audio_context_menu_title)
				.contains(activity.getString(R.string.audio_context_menu_download_only)));
	}
}
