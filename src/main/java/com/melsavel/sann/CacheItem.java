/*
 * A mutable record of one track in the audio cache: download or play status, resume position,
 * completion flag and file path, all public fields that the cache and its users write directly.
 */
package com.melsavel.sann;

/**
 * One track's entry in the audio cache.
 */
public class CacheItem {

	/**
	 * Download state of a track, and its play state while the player uses it.
	 */
	public enum Status {
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	/**
	 * True once the whole file has been written to filePath.
	 */
	public boolean downloaded;
	public Status status = Status.NONE;
	/**
	 * Resume position of the track; the activity's "Clear track position" sets it back to 0.
	 */
	public int progress;
	public String filePath = "";

	/**
	 * A fresh entry for a track the cache does not know.
	 */
	public static CacheItem empty() {
		// Each call makes a new entry with status NONE, progress 0, not downloaded and an empty
		// path, so changing it touches no other entry.
		return new CacheItem();
	}
}
