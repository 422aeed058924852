/*
 * Opens the url with MediaMetadataRetriever on the worker thread and reuses AssetMetadataTask's
 * tag reading and release. onPostExecute delivers the tags, or null after any runtime failure, on
 * the main thread.
 */
package com.melsavel.sann;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file, given by its url, in the background and hands them to the
 * callback.
 */
final class RemoteMetadataTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	RemoteMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return AssetMetadataTask.readTrackInfo(retriever);
		} catch (RuntimeException e) {
			// The file cannot be reached or read: no tags.
			return null;
		} finally {
			// Runs after the return value is computed, so the retriever is released on success and
			// failure alike.
			AssetMetadataTask.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
