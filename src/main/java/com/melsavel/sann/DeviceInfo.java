/*
 * Device record lookup that never yields a record: lookup always returns null and nothing here
 * creates an instance.
 */
package com.melsavel.sann;

// Stand-in for the ad network's device lookup: with no ad network there is no device record, so
// it always answers null and no ad shows.

import android.app.Activity;

/**
 * The ad network's record of this device.
 */
public final class DeviceInfo {
	private DeviceInfo() {
	}

	/**
	 * Callers must handle null; the activity argument is not read.
	 */
	public static DeviceInfo lookup(Activity activity) {
		return null;
	}
}
