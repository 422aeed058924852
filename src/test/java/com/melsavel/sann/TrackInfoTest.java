/*
 * Opens the track info dialog from a row's context menu and checks what it shows for a bundled
 * file's tags and for the live stream row. For the stream row, a statistics page is fetched over
 * HTTP on the stream URL's port. Each stream test runs either a StreamServer on that port or a
 * plain HttpServer whose handler decides the page. Afterwards, trackInfoTask shows whether the
 * fetch has ended, and lastHtml holds the URL of a page that had no statistics. showingTrackInfo
 * shows whether a dialog is still up.
 */
package com.melsavel.sann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.StreamServer;

/**
 * Track info from the row context menu: tags of a bundled file, a live stream's server figures,
 * a stream without statistics, and cancelling the wait.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The live stream is the fourth row, index 3.
	 */
	private static final int LIVE_ROW = 3;
	private Application app;
	private Host host;
	private Audio283310 activity;
	private String streamUrl;
	private HttpServer pageServer;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		host = new Host(app);
		streamUrl = app.getString(R.string.live_stream_url);
		activity = Robolectric.buildActivity(Audio283310.class).setup().get();
		host.handOn();
	}

	@After
	public void tearDown() {
		if (pageServer != null) {
			pageServer.stop(0);
		}
	}

	/** Long-presses the row and picks "Track info", the first entry of its context menu. */
	private void trackInfo(int row) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		list.getChildAt(row).performLongClick();
		// Idles after the long click so the menu dialog exists, and again after the pick so the
		// info request has started; its result may still need host.idle.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A hidden field reads as null, so assertNull checks that a section is not shown.
		return view.isShown() ? view.getText().toString() : null;
	}

	/** A server on the stream's port whose every page is answered by the given handler. */
	private void servePages(com.sun.net.httpserver.HttpHandler handler) throws Exception {
		pageServer = HttpServer.create(new InetSocketAddress("127.0.0.1", Uri.parse(streamUrl).getPort()), 0);
		pageServer.createContext("/", handler);
		pageServer.start();
	}

	private static void answer(com.sun.net.httpserver.HttpExchange exchange, String html) throws java.io.IOException {
		byte[] body = html.getBytes(StandardCharsets.UTF_8);
		// Sends the whole page as a 200 with its exact length, then closes the exchange.
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@Test
	public void bundledFileShowsItsTagsAndDescription() throws Exception {
		trackInfo(0);
		host.idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Morning", text(dialog, R.id.title_text));
		assertEquals("Sann Tones", text(dialog, R.id.artist_text));
		assertEquals("Daybreak", text(dialog, R.id.album_text));
		assertEquals("A bright tone bundled with the app", text(dialog, R.id.description_text));
		assertNull(text(dialog, R.id.shoutcast_text));
		assertNull(activity.trackInfoTask);
	}

	@Test
	public void liveStreamShowsTheServerFigures() throws Exception {
		// The last two arguments reappear in the dialog as Max listeners: 32 and Bitrate: 128
		// kbps.
		StreamServer server = new StreamServer(Uri.parse(streamUrl).getPort(),
				new File("src/main/assets/" + Host.FOLDER), 32, 128);
		server.start();
		// Opening the stream and reading one byte makes one connected listener, shown as
		// Listeners: 1 (1 unique) and a peak of 1. The stream stays open until the info fetch is
		// done.
		try (InputStream listener = new URL(streamUrl).openStream()) {
			listener.read();
			trackInfo(LIVE_ROW);
			host.idle();
		} finally {
			server.stop();
		}

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String lines = System.getProperty("line.separator");
		// The title joins the row title and the current song with a blank line between them, using
		// the platform line separator.
		assertEquals("Live Radio" + lines + lines + "evening", text(dialog, R.id.title_text));
		assertEquals("Online" + lines + "Listeners: 1 (1 unique)" + lines + "Peak listeners: 1" + lines
				+ "Max listeners: 32" + lines + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
		assertEquals("The stream server's live channel", text(dialog, R.id.description_text));
		// A page that did give statistics leaves lastHtml null.
		assertNull(activity.lastHtml);
	}

	@Test
	public void streamWithoutStatisticsStillOpensAndIsNotFetchedAgain() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		servePages(exchange -> {
			requests.incrementAndGet();
			answer(exchange, "<html><body>Welcome to the radio</body></html>");
		});

		trackInfo(LIVE_ROW);
		host.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Live Radio", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.shoutcast_text));
		assertEquals("The stream server's live channel", text(dialog, R.id.description_text));
		// lastHtml keeps the URL whose page had no statistics, and the second open uses it to skip
		// the fetch, so the server counts just one request.
		assertEquals(streamUrl, activity.lastHtml);

		dialog.dismiss();
		trackInfo(LIVE_ROW);
		host.idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Live Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
		assertEquals(1, requests.get());
	}

	@Test
	public void cancellingTheWaitDropsTheFetch() throws Exception {
		CountDownLatch requested = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// The handler signals when the fetch arrives, then holds back its answer until released,
		// for at most 10 s so a server thread never blocks the run for good.
		servePages(exchange -> {
			requested.countDown();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			answer(exchange, "<html><body>1,1,1,32,1,128,evening</body></html>");
		});

		trackInfo(LIVE_ROW);
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		// Waiting for the request makes sure the fetch is in flight when the wait dialog is
		// cancelled.
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		wait.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling clears trackInfoTask at once, before any answer has come.
		assertNull(activity.trackInfoTask);
		// The answer arrives only now and must open no new dialog: the latest is still the
		// cancelled wait, no longer showing, and showingTrackInfo stays false.
		release.countDown();
		host.idle();

		assertSame(wait, ShadowDialog.getLatestDialog());
		assertFalse(wait.isShowing());
		assertFalse(activity.showingTrackInfo);
	}
}
