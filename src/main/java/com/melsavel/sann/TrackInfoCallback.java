/*
 * RemoteMetadataTask calls onTrackInfo from onPostExecute and passes null when reading failed.
 */
package com.melsavel.sann;

/**
 * Receives the tags of a file on the main thread; null when they could not be read.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
