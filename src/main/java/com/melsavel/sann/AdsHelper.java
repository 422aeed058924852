/*
 * Keeps ad space out of the layout: setUp hides the given ad layout and skips a null one, and the
 * restart hook does nothing.
 */
package com.melsavel.sann;

// Stand-in for the ad network helper: this build has no ad network (adClassName is "none"), so
// no ad is loaded or shown. It is not a rebuilt ad service.

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Ad placement for a screen. With no ad network the ad space stays hidden.
 */
public final class AdsHelper {
	private AdsHelper() {
	}

	public static void setUp(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	public static void onActivityRestart() {
	}
}
