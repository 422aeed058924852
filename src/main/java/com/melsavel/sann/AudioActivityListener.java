package com.melsavel.sann;

/**
 * Passes playlist info fetched for one item to the activity.
 */
final class AudioActivityListener implements PlaylistInfoFetcher.PlaylistListener {
	final Audio283310 audioActivity;
	final AudioItem item;
	AudioActivityListener(Audio283310 audioActivity, AudioItem item) {
		this.audioActivity = audioActivity;
		this.item = item;
	}
	
	@Override
	public final void onPlaylistInfo(PlaylistInfo info) {
		audioActivity.showTrackInfo(item, info);
	}
	
	@Override
	public final void onPlaylistError(String msg, int errorCode) {
		// Only codes -3 and -1 keep the message, in lastHtml. Other codes are dropped.
		switch (errorCode) {
			case -3:
			case -1:
				audioActivity.lastHtml = msg;
				break;
			default:
				break;
		}
	}
}
