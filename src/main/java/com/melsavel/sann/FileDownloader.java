/*
 * Downloads one HTTP resource per intent to a local file and reports each step by broadcast. Start
 * intents queue on the IntentService worker, while onStartCommand runs on the main thread and
 * flags a cancel for the uri in flight; the worker sees it through the shared volatile fields
 * downloadingUri and cancelled. Every broadcast carries back the uri, path and autoplay flag the
 * request gave, under the same extra keys.
 */
package com.melsavel.sann;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * IntentService that downloads FROM_URI to TO_PATH over HTTP, one file at a time, and reports
 * DOWNLOADING, DOWNLOADED, CANCELLED or ERROR by broadcast. A cancelled or failed transfer
 * deletes what it wrote, so a file at TO_PATH is always a whole download.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.melsavel.sann.FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = "com.melsavel.sann.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.melsavel.sann.extra.TO_PATH";
	private static final String EXTRA_AUTOPLAY = "com.melsavel.sann.extra.AUTOPLAY";

	/**
	 * Uri of the running transfer, read on the main thread by onStartCommand.
	 */
	private volatile String downloadingUri;
	/**
	 * Set on the main thread by a CANCEL for downloadingUri; the worker checks it after every block.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Runs on the main thread while onHandleIntent may be busy, so the running transfer can be
	 * flagged at once. The CANCEL intent is still queued through super, where onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			// A cancel for any other uri, or one sent while nothing downloads, is dropped rather
			// than held for later.
			if (fromUri != null && fromUri.equals(downloadingUri)) {
				cancelled = true;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcast(String event, String fromUri, String toPath, boolean autoPlay, String errorMessage) {
		Intent intent = new Intent();
		// For example the event DOWNLOADED is sent with the action
		// com.melsavel.sann.FileDownloader.broadcast.DOWNLOADED.
		intent.setAction("com.melsavel.sann.FileDownloader.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
		// Only ERROR events carry a message.
		if (errorMessage != null) {
			intent.putExtra("com.melsavel.sann.extra.ERROR_MESSAGE", errorMessage);
		}
		sendBroadcast(intent);
	}

	/**
	 * "text/html; charset=utf-8" -> "text/html".
	 */
	private static String mimeType(String contentType) {
		int end = contentType.indexOf(';');
		// Trimming and lowercasing let " Audio/MPEG ; x" match the entry "audio/mpeg", so entries
		// in the unacceptable list must be lowercase.
		return ((end >= 0) ? contentType.substring(0, end) : contentType).trim().toLowerCase();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL already did its work in onStartCommand, so the worker just drops it.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String accept = intent.getStringExtra("com.melsavel.sann.extra.ACCEPT_HEADER");
		final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
		final boolean overwrite = intent.getBooleanExtra("com.melsavel.sann.extra.OVERWRITE", false);
		final ArrayList<String> unacceptableMimeTypes =
				intent.getStringArrayListExtra("com.melsavel.sann.extra.UNACCEPTABLE_MIME_TYPES");

		// TO_PATH must be present; new File throws NullPointerException on a null path.
		final File file = new File(toPath);
		// Without OVERWRITE a file already at TO_PATH is that earlier whole download of the uri.
		if (!overwrite && file.exists()) {
			broadcast("DOWNLOADED", fromUri, toPath, autoPlay, null);
			return;
		}

		// The flag is reset before the uri is published, so a cancel arriving in between is kept
		// rather than wiped out; one arriving earlier is dropped because the uri does not match
		// yet.
		cancelled = false;
		downloadingUri = fromUri;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			final int responseCode = connection.getResponseCode();
			// Any status other than 200 fails, for example "HTTP 404 Not Found: " plus the uri;
			// the early return still runs the outer finally, which closes the connection and
			// clears downloadingUri.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				broadcast("ERROR", fromUri, toPath, autoPlay,
						"HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
				return;
			}
			final String contentType = connection.getContentType();
			// A missing Content-Type, or no unacceptable list in the intent, lets the body
			// through.
			if (contentType != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(mimeType(contentType))) {
				broadcast("ERROR", fromUri, toPath, autoPlay, "Unacceptable content type " + contentType + ": " + fromUri);
				return;
			}

			// DOWNLOADING goes out only after the status and type checks have passed.
			broadcast("DOWNLOADING", fromUri, toPath, autoPlay, null);
			boolean complete = false;
			try {
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int count;
					// The flag is checked before each read, so a cancel stops the copy within one
					// 8 KB block.
					while (!cancelled && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
					in.close();
				}
				// A cancel that lands after the last block was read still counts, and the file is
				// deleted.
				complete = !cancelled;
			} finally {
				// Also runs when opening, reading or writing throws, so no partial file stays at
				// TO_PATH while the IOException is reported.
				if (!complete) {
					file.delete();
				}
			}
			broadcast(complete ? "DOWNLOADED" : "CANCELLED", fromUri, toPath, autoPlay, null);
		} catch (IOException e) {
			e.printStackTrace();
			broadcast("ERROR", fromUri, toPath, autoPlay, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Cleared on every exit so a later cancel for this uri cannot flag the next transfer.
			downloadingUri = null;
		}
	}
}
