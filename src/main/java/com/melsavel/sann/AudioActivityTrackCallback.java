/*
 * The tag fields come from the received TrackInfo, while the item title and description come from
 * the item passed in at construction.
 */
package com.melsavel.sann;

/**
 * Shows the track info dialog for item once its tags arrive, after removing the "please wait"
 * dialog.
 */
final class AudioActivityTrackCallback implements TrackInfoCallback {
	final Audio283310 audioActivity;
	final AudioItem item;
	AudioActivityTrackCallback(Audio283310 audioActivity, AudioItem item) {
		this.audioActivity = audioActivity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audioActivity.removeDialog(Audio283310.PREPARING_DIALOG);
		audioActivity.stopTrackInfoRequest();
		audioActivity.trackInfoItemTitle = item.title;
		// A null TrackInfo blanks the tag fields, so values from an earlier track are not shown.
		if (trackInfo != null) {
			audioActivity.trackInfoArtist = trackInfo.artist;
			audioActivity.trackInfoTitle = trackInfo.title;
			audioActivity.trackInfoAlbum = trackInfo.album;
		} else {
			audioActivity.trackInfoArtist = "";
			audioActivity.trackInfoTitle = "";
			audioActivity.trackInfoAlbum = "";
		}
		// The comment is always blank here, whatever the tags hold.
		audioActivity.trackInfoComment = "";
		audioActivity.trackInfoItemDescription = item.description;
		audioActivity.updateTrackInfoView();
		audioActivity.showingTrackInfo = true;
        audioActivity.configureOrientationChangeable();
        audioActivity.showDialog(Audio283310.TRACK_INFO_DIALOG);
	}
}
