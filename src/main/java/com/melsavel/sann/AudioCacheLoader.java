/*
 * Loads a saved audio cache map on the service's worker thread and reports the outcome by
 * broadcast. A null or empty FILENAME, or a file that fails to read, leaves the map null and sends
 * ERROR. A name whose file does not exist yet gives a new empty map and sends LOADED.
 */
package com.melsavel.sann;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * IntentService that reads the cache map from the app-private file FILENAME and broadcasts LOADED
 * with the name and the map (AUDIO_CACHE), or ERROR with the name. A file not written yet loads
 * as an empty map, so the name is still taken up and later saved under.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing and sends no broadcast.
		if (intent == null) {
			return;
		}
		final String fileName = intent.getStringExtra("com.melsavel.sann.extra.FILENAME");

		AudioCacheMap cache = null;
		if (fileName != null && fileName.length() > 0) {
			if (!new File(getFilesDir(), fileName).exists()) {
				cache = new AudioCacheMap();
			} else {
				try {
					DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
					try {
						// Reads the format that AudioCacheMap.write produces; the stream is closed
						// even when reading fails.
						cache = AudioCacheMap.read(in);
					} finally {
						in.close();
					}
				} catch (IOException | IllegalArgumentException e) {
					// IllegalArgumentException: a status name that is not a Status value.
					e.printStackTrace();
				}
			}
		}

		Intent broadcastIntent = new Intent();
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The name goes back with both outcomes, so a receiver can match the reply to its request.
		broadcastIntent.putExtra("com.melsavel.sann.extra.FILENAME", fileName);
		if (cache != null) {
			broadcastIntent.setAction("com.melsavel.sann.AudioCacheLoader.broadcast.LOADED");
			broadcastIntent.putExtra("com.melsavel.sann.extra.AUDIO_CACHE", cache);
		} else {
			broadcastIntent.setAction("com.melsavel.sann.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(broadcastIntent);
	}
}
