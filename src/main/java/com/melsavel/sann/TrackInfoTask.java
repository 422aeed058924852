package com.melsavel.sann;

import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch track info for the activity, which keeps the running
 * one so it can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
