/*
 * Passes playlist info fetch results to the activity for the item given at construction: info goes
 * to showTrackInfo, while errors at most update lastHtml.
 */
package com.melsavel.sann;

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
		// Only NO_ANSWER and NOT_A_STATISTICS_PAGE keep the message, in lastHtml. Other codes are
		// dropped.
		switch (errorCode) {
			case PlaylistInfoFetcher.NO_ANSWER:
			case PlaylistInfoFetcher.NOT_A_STATISTICS_PAGE:
				audioActivity.lastHtml = msg;
				break;
			default:
				break;
		}
	}
}
