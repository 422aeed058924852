/*
 * Maps a screen's index in the activity_000_classes array to a title string looked up by name at
 * runtime, falling back to the app's name.
 */
package com.melsavel.sann;

import android.content.Context;
import android.content.res.Resources;

/**
 * Titles of the app's screens. A screen listed in activity_000_classes as "Name" has its title
 * in the string "Name_activity_title".
 */
public final class ActivityTitles {
	private ActivityTitles() {
	}

	/**
	 * An index outside the list, or a screen without a title string, gives the app's name.
	 */
	public static String getTitle(Context context, int index) {
		Resources resources = context.getResources();
		String[] classes = resources.getStringArray(R.array.activity_000_classes);
		if ((index >= 0) && (index < classes.length)) {
			// getIdentifier gives 0 when the package has no string of that name.
			int titleId = resources.getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
			if (titleId != 0) {
				return resources.getString(titleId);
			}
		}
		return resources.getString(R.string.app_name);
	}
}
