/*
 * Saves the audio cache map passed in the intent to private storage on the service's worker
 * thread, then announces the result. SAVED is sent only when the whole map was written and the
 * stream closed. A missing map or name, or any IOException, gives ERROR, and the name is echoed
 * either way.
 */
package com.melsavel.sann;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * IntentService that writes the AUDIO_CACHE map to the app-private file FILENAME and broadcasts
 * SAVED or ERROR with that name.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String fileName = intent.getStringExtra("com.melsavel.sann.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("com.melsavel.sann.extra.AUDIO_CACHE");

		String result = "ERROR";
		if (cache != null && fileName != null && fileName.length() > 0) {
			try {
				DataOutputStream out = new DataOutputStream(
						new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
				try {
					cache.write(out);
				} finally {
					out.close();
				}
				// Set only after close returns, since close flushes the buffered bytes into the
				// file.
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.melsavel.sann.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.melsavel.sann.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}
}
