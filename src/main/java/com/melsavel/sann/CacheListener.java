/*
 * Callback interface with one method, given the track uri and its new status.
 */
package com.melsavel.sann;

/**
 * Told by the audio cache whenever an entry's status changes.
 */
public interface CacheListener {

	void onStatusChanged(String fromUri, CacheItem.Status status);
}
