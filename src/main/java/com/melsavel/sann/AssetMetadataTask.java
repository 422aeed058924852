/*
 * Background task that reads artist, title and album from a bundled asset through a
 * MediaMetadataRetriever. doInBackground always releases the retriever and closes the descriptor,
 * so the caller hands the descriptor over for good. onPostExecute passes the TrackInfo to the
 * callback, or null when the file could not be read. readTrackInfo and release are static, so
 * other code can use them with a retriever of its own.
 */
package com.melsavel.sann;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset file in the background and hands them to the callback.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	AssetMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor assetFd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit the retriever to this asset's bytes inside the package
			// file.
			retriever.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());
			return readTrackInfo(retriever);
		} catch (RuntimeException e) {
			// The retriever cannot read the file: no tags.
			return null;
		} finally {
			release(retriever);
			try {
				assetFd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}

	/**
	 * Artist, title and album of the retriever's source; a missing tag gives "".
	 */
	static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
		return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM));
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// A missing tag becomes "", so TrackInfo is never built with a null from here.
		return (value != null) ? value : "";
	}
}
