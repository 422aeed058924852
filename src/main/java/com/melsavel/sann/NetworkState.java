/*
 * Answers whether there is a connected active network, finding a Context by itself instead of
 * taking one.
 */
package com.melsavel.sann;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is connected to a network right now.
 */
final class NetworkState {

	/**
	 * Callers have no Context at hand, so the running application is looked up through
	 * ActivityThread. Without an application there is no network to speak of.
	 */
	static boolean isAvailable() {
		Context context;
		try {
			// ActivityThread is a hidden platform class; any reflection failure counts as offline.
			context = (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			return false;
		}
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no default network, which also counts as
		// offline.
		return (info != null) && info.isConnected();
	}
}
