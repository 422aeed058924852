/*
 * doInBackground hands params[0] to PlaylistInfoFetcher.fetch with this task as the fetcher's
 * listener. The blocking fetch and every forwarded callback therefore run on the task's worker
 * thread. Each callback checks isCancelled before it reaches the wrapped listener.
 */
package com.melsavel.sann;

/**
 * Fetches a live stream's statistics in the background and passes them on to the listener, from
 * the background thread. On a failure the listener gets the error and then empty info, so the
 * track info still shows. A cancelled task reports nothing.
 */
final class PlaylistCallbacks extends TrackInfoTask<String, Void> implements PlaylistInfoFetcher.PlaylistListener {
	private final PlaylistInfoFetcher.PlaylistListener listener;

	PlaylistCallbacks(PlaylistInfoFetcher.PlaylistListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... params) {
		// An empty params array throws ArrayIndexOutOfBoundsException here, before any fetch
		// starts.
		PlaylistInfoFetcher.fetch(params[0], this);
		return null;
	}

	@Override
	public void onPlaylistInfo(PlaylistInfo info) {
		if (!isCancelled()) {
			listener.onPlaylistInfo(info);
		}
	}

	@Override
	public void onPlaylistError(String msg, int errorCode) {
		if (!isCancelled()) {
			listener.onPlaylistError(msg, errorCode);
			listener.onPlaylistInfo(PlaylistInfo.empty());
		}
	}
}
