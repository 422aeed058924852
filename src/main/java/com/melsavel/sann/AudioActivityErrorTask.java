package com.melsavel.sann;

import android.widget.Toast;

/**
 * Removes the "please wait" dialog and reports the track info failure with a long toast.
 */
final class AudioActivityErrorTask implements Runnable {
	final Audio283310 audioActivity;
	AudioActivityErrorTask(Audio283310 audioActivity) {
		this.audioActivity = audioActivity;
	}
	@Override
	public final void run() {
		audioActivity.removeDialog(Audio283310.PREPARING_DIALOG);
		Toast.makeText(audioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
