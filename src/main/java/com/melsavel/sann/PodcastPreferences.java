/*
 * Reads PODCAST_MODE from the default shared preferences and falls back to STREAM when it is
 * unset. A stored string that names no constant makes valueOf throw IllegalArgumentException.
 */
package com.melsavel.sann;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The stored podcast settings.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PodcastMode getMode(Context context) {
		return PodcastMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("PODCAST_MODE", PodcastMode.STREAM.name()));
	}
}
