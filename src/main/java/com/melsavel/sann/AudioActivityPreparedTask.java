/*
 * Opens the track info dialog for item with only its title and description, blanking artist,
 * title, album and comment. It closes the preparing dialog and stops the info request first.
 */
package com.melsavel.sann;

final class AudioActivityPreparedTask implements Runnable {
	final Audio283310 audioActivity;
	final AudioItem item;
	AudioActivityPreparedTask(Audio283310 audioActivity, AudioItem item) {
		this.audioActivity = audioActivity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audioActivity.removeDialog(Audio283310.PREPARING_DIALOG);
		audioActivity.stopTrackInfoRequest();
        audioActivity.configureOrientationChangeable();
		audioActivity.trackInfoItemTitle = item.title;
		audioActivity.trackInfoArtist = "";
		audioActivity.trackInfoTitle = "";
		audioActivity.trackInfoAlbum = "";
		audioActivity.trackInfoComment = "";
		audioActivity.trackInfoItemDescription = item.description;
		// The fields are set before the view is updated, so the dialog shows the new values.
		audioActivity.updateTrackInfoView();
		audioActivity.showingTrackInfo = true;
        audioActivity.showDialog(Audio283310.TRACK_INFO_DIALOG);
	}
}
