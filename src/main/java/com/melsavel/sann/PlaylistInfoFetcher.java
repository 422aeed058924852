/*
 * Builds the statistics page url from the stream url's protocol, host and port, downloads it with
 * HttpURLConnection, reads the whole body as UTF-8 and splits the text inside the body tags into
 * seven comma-separated fields. fetch runs read and then parse on the caller's thread. Each path
 * that returns normally makes one listener call: onPlaylistInfo with the figures, or
 * onPlaylistError with the stream url and NOT_A_STATISTICS_PAGE or NO_ANSWER.
 */
package com.melsavel.sann;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the statistics page ("/7.html", SHOUTCAST v1 style) of the server a stream url points
 * at. The page's body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE.
 */
final class PlaylistInfoFetcher {
	/** The server answered, but not with a statistics page. */
	static final int NOT_A_STATISTICS_PAGE = -1;
	/** The server gave no answer. */
	static final int NO_ANSWER = -3;

	/**
	 * Applies to both connecting and reading, so a silent server can block fetch for about 10 s in
	 * each phase before NO_ANSWER.
	 */
	private static final int TIMEOUT_MS = 10000;

	/**
	 * Receives the figures, or the stream url with an error code.
	 */
	interface PlaylistListener {
		void onPlaylistInfo(PlaylistInfo info);

		void onPlaylistError(String msg, int errorCode);
	}

	private PlaylistInfoFetcher() {
	}

	/**
	 * Fetches and parses the page on the calling thread, then reports to listener.
	 */
	static void fetch(String streamUrl, PlaylistListener listener) {
		String page;
		try {
			URL url = new URL(streamUrl);
			// Keeps only protocol, host and port, so the stream's own path and query are dropped.
			// A url with no port gives -1 here, which URL treats as the protocol's default port.
			URL pageUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			try {
				// getResponseCode sends the request; any answer other than 200 counts as
				// NOT_A_STATISTICS_PAGE.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					listener.onPlaylistError(streamUrl, NOT_A_STATISTICS_PAGE);
					return;
				}
				page = read(connection.getInputStream());
			} finally {
				// Runs on every way out of the inner try, including the early return above.
				connection.disconnect();
			}
		} catch (IOException e) {
			// Malformed urls land here too, since MalformedURLException is an IOException.
			listener.onPlaylistError(streamUrl, NO_ANSWER);
			return;
		}

		PlaylistInfo info = parse(page);
		if (info != null) {
			listener.onPlaylistInfo(info);
		} else {
			listener.onPlaylistError(streamUrl, NOT_A_STATISTICS_PAGE);
		}
	}

	/**
	 * The figures in the page's body, or null when it is not a statistics page. The song title is
	 * everything after the sixth comma.
	 */
	private static PlaylistInfo parse(String page) {
		String lowerPage = page.toLowerCase(Locale.ROOT);
		int start = lowerPage.indexOf("<body>");
		int end = lowerPage.indexOf("</body>");
		// For example, "<html><body>5,1,9,100,7,128,Song</body></html>" passes this check. A page
		// with no body tag, or with the closing tag missing (index -1) or placed before the
		// opening one, is refused.
		if ((start < 0) || (end < start)) {
			return null;
		}
		// The limit of 7 keeps commas inside the title: "1,1,2,3,4,5,A, B" splits into six numbers
		// and "A, B".
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			// Field order follows the page, not the constructor: field 0 is current listeners and
			// field 1 is the status.
			int currentListeners = Integer.parseInt(fields[0].trim());
			int status = Integer.parseInt(fields[1].trim());
			int peakListeners = Integer.parseInt(fields[2].trim());
			int maxListeners = Integer.parseInt(fields[3].trim());
			int uniqueListeners = Integer.parseInt(fields[4].trim());
			int bitrate = Integer.parseInt(fields[5].trim());
			return new PlaylistInfo(status, currentListeners, uniqueListeners, peakListeners,
					maxListeners, bitrate, fields[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
