/*
 * Runs the app's launcher screen end to end under Robolectric and prints what it shows. launch
 * starts a StreamServer over the folder the app bundles as Host.FOLDER. It builds a Host before
 * the activity, so the media shadows already know every source. It then drives the LAUNCHER
 * activity through setup, lets the Host run the services the activity started, and prints the
 * screen. The finally block stops the server even when a step throws.
 */
package com.melsavel.sann;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import stubs.StreamServer;

/**
 * Starts the app as Android would, with Robolectric as the device: the activity the manifest names
 * as LAUNCHER goes through create, start and resume, the host hands started services on, and what
 * the screen shows is printed. The stand-in stream server serves the playlist's remote entries.
 * Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The port comes from the live stream url, so the app's own stream url reaches this
		// server. The files come from the same folder the app bundles as assets.
		StreamServer server = new StreamServer(Uri.parse(app.getString(R.string.live_stream_url)).getPort(),
				new File("src/main/assets/" + Host.FOLDER), 32, 128);
		server.start();
		try {
			Host host = new Host(app);
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
			// The first activity that answers MAIN with LAUNCHER for this package is the one
			// started; get(0) throws when the manifest names none.
			Class<? extends Activity> launcherClass = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
			// setup drives create, start, post-create, resume and visible, so the activity's views
			// exist before handOn runs the services it started.
			Activity activity = Robolectric.buildActivity(launcherClass, launch).setup().get();
			host.handOn();
			print(activity);
		} finally {
			server.stop();
		}
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
			System.out.println("Action bar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		}
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Forces a measure and layout at a fixed 1080 by 1920 size, so the RecyclerView lays out
		// its rows. Its children are only the rows that fit that height.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Row " + i + ": " + text(list.getChildAt(i)));
		}
		int[] controls = {R.id.track_title, R.id.time_current, R.id.seekbar, R.id.time_total, R.id.indicator_shuffle,
				R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
		StringBuilder shown = new StringBuilder("Controls shown:");
		for (int id : controls) {
			View view = activity.findViewById(id);
			// isShown is false when the view or any ancestor is not visible, so controls hidden by
			// their container are left out of the line.
			if ((view != null) && view.isShown()) {
				shown.append(' ').append(activity.getResources().getResourceEntryName(id));
				if (view instanceof TextView) {
					shown.append("=\"").append(((TextView) view).getText()).append('"');
				}
			}
		}
		System.out.println(shown);
	}

	/**
	 * Flattens a view's visible text. A shown, non-empty TextView gives its text, a ViewGroup
	 * joins its children's non-empty parts with " | ", and any other view gives an empty string.
	 * For example, a row holding a shown "A", an empty TextView and a shown "B" prints "A | B".
	 */
	private static String text(View view) {
		if (view instanceof TextView) {
			return (view.isShown() && ((TextView) view).length() > 0) ? ((TextView) view).getText().toString() : "";
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String part = text(((ViewGroup) view).getChildAt(i));
				if (part.length() > 0) {
					text.append((text.length() > 0) ? " | " : "").append(part);
				}
			}
		}
		return text.toString();
	}
}
