/*
 * Holds one parse of the statistics page in package-visible finals that the constructor sets once.
 * empty() returns one shared all-zero instance with an empty title instead of allocating a new
 * one.
 */
package com.melsavel.sann;

/**
 * The figures of a stream server's statistics page. empty() stands for "no figures".
 */
final class PlaylistInfo {
	/**
	 * Every empty() call returns this same object, so callers get identical instances.
	 */
	private static final PlaylistInfo EMPTY = new PlaylistInfo(0, 0, 0, 0, 0, 0, "");

	final int status;
	final int currentListeners;
	final int uniqueListeners;
	final int peakListeners;
	final int maxListeners;
	final int bitrate;
	private final String streamTitle;

	PlaylistInfo(int status, int currentListeners, int uniqueListeners, int peakListeners,
			int maxListeners, int bitrate, String streamTitle) {
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	static PlaylistInfo empty() {
		return EMPTY;
	}

	String getStreamTitle() {
		return streamTitle;
	}
}
