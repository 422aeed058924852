/*
 * Repeats an action on a fixed half-second beat: the task runs the action and then reposts itself
 * on the same handler 500 ms later, so each run schedules the next.
 */
package com.melsavel.sann;

import android.os.Handler;

/**
 * Runs an action every interval on the thread that made the timer, until its task is removed
 * from the handler. The owner posts the task and keeps running up to date.
 */
public class BlinkTimer {
	final Handler handler = new Handler();
	final long interval = 500L;
	boolean running;
	final Runnable task;

	public BlinkTimer(final Runnable action) {
		task = new Runnable() {
			@Override
			public final void run() {
				action.run();
				// Reposting after the action means a slow action pushes back every later run.
				handler.postDelayed(this, interval);
			}
		};
	}
}
