/*
 * Per-track cache operations, each keyed by the track's uri: readers ask for an entry's status,
 * file path or download flag, writers update its progress, status, path or completion, and file
 * names under the cache directory are derived from the uri.
 */
package com.melsavel.sann;

/**
 * The audio cache as its users see it: one entry per track uri with its status, resume position,
 * completion flag and file in the cache directory. AudioCacheMap holds the entries and
 * AudioCacheService hands itself out under this interface.
 */
public interface CacheBinding {

	CacheItem getCacheItem(String fromUri);

	/**
	 * The listener is told of every status change of any entry.
	 */
	void setListener(CacheListener listener);

	void setProgress(String fromUri, int progress);

	void setProgressStatus(String fromUri, int progress, CacheItem.Status status);

	void setStatus(String fromUri, CacheItem.Status status);

	void setFilePath(String fromUri, String filePath);

	void setCompleted(String fromUri, boolean completed);

	boolean containsItem(String fromUri);

	boolean isDownloaded(String fromUri);

	CacheItem.Status getStatus(String fromUri);

	String getFilePath(String fromUri);

	String getCacheDirectory();

	String getFileName(String fromUri);

	String getTempFilePath(String fromUri);
}
