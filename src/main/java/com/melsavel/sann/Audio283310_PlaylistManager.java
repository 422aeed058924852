/*
 * Runs LOAD, EXPAND and SAVE requests for a playlist on the IntentService worker thread, one
 * intent at a time, and reports each outcome with a broadcast. Each step records a PlaylistStatus
 * in a volatile field and in private shared preferences, so other components can poll it through
 * readStatus and the is... helpers. A loaded or expanded playlist is kept in a static field, which
 * a later SAVE writes out. A CANCEL intent is acted on in onStartCommand on the main thread, and
 * the worker checks for cancellation after loading or building.
 */
package com.melsavel.sann;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283310_PlaylistManager extends IntentService {
	
	/**
	 * Written by the worker and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The reader or writer of the current job; onStartCommand and onDestroy change its state from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Builder of the current EXPAND job, kept so CANCEL or onDestroy can cancel it while it runs.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Static, so the playlist outlives this service instance and is visible to callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Never reset in this class, so once CANCEL arrives, later LOAD and EXPAND intents on the same
	 * instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audio283310_PlaylistManager() {
		super("Audio283310_PlaylistManager");
    }

	/**
	 * commit writes synchronously, so the stored value is updated before the caller sends its
	 * broadcast and a receiver calling readStatus sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = this.getSharedPreferences(
				"com.melsavel.sann.Audio283310.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
				editor.putString("STATUS", newStatus.name());
	        	editor.commit();
			}
		}
	}
	
	/**
	 * The status name lets receivers tell which step failed; file name and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.melsavel.sann.Audio283310.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melsavel.sann.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.melsavel.sann.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.melsavel.sann.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"com.melsavel.sann.Audio283310.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null
        		&& settings.contains("STATUS")) {
        	ret = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	/**
	 * These checks read the stored status, not the field, so they work from any component that
	 * holds a context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		if (readStatus(context) == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context); 
		if (ps == PlaylistStatus.SAVING
				|| ps == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context); 
		if (ps == PlaylistStatus.LOADING
				|| ps == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * Returns null on cancel, failed read, stale file, missing file or I/O error. On cancel or
	 * FAILED no status is set here, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;
		
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before reading, so the age is measured from when the load started.
				final long now = System.currentTimeMillis();
				playlistFile.read(this, fileName);
				if (!playlistFile.isCancelled()
						&& playlistFile.state != Playlist.PlaylistFile.State.FAILED) {
					final long diff = now - playlistFile.savedTime;
					// A maxAge of zero or less turns the age check off. A negative diff (saved
					// time in the future) counts as stale. Example: maxAge 86400000 and a file
					// saved 25 hours ago gives diff 90000000, so STALE and null.
					if (maxAge > 0
							&& (diff < 0 || diff > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, String fileName) {
		if (playlist == null
				|| fileName == null
				|| "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		try {
			if (playlistFile != null) {
				DataOutputStream out = null;
				try {
					playlistFile.state = Playlist.PlaylistFile.State.RUNNING;
					out = new DataOutputStream(
							new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
					playlistFile.write(out);
					playlistFile.state = Playlist.PlaylistFile.State.DONE;
				} catch (IOException e) {
					// Rethrown so that the finally block closes the stream and the outer catch
					// reports ERROR_SAVING.
					playlistFile.state = Playlist.PlaylistFile.State.FAILED;
					throw e;
				} finally {
					// Flush and close run even after a write error, and close even after a failed
					// flush. An IOException from either one also ends in ERROR_SAVING.
					if (out != null) {
						try {
							out.flush();
						} finally {
							out.close();
						}
					}
				}
	    		setStatus(PlaylistStatus.SAVED);
	        	Intent intent = new Intent();
	        	intent.setAction("com.melsavel.sann.Audio283310.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    		intent.addCategory(Intent.CATEGORY_DEFAULT);
	    		intent.putExtra("com.melsavel.sann.PlaylistManager.extra.FILENAME", fileName);
	    		sendBroadcast(intent);
			}
			// Skips the error tail once the save has been reported.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled, so its file is finished even when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null) {
			if (playlistFile.state == Playlist.PlaylistFile.State.PENDING
					|| playlistFile.state == Playlist.PlaylistFile.State.RUNNING) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.state == Playlist.PlaylistBuilder.State.PENDING
					|| playlistBuilder.state == Playlist.PlaylistBuilder.State.RUNNING) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.melsavel.sann.Audio283310.PlaylistManager.action.LOAD".equals(action)) {
				// Set first so a failed check below can overwrite it with the error status.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.melsavel.sann.PlaylistManager.extra.FILENAME");
				// With no extra, the maximum age is one day in milliseconds.
				final long maxAge = intent.getLongExtra("com.melsavel.sann.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName == null
						|| "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist result = loadPlaylist(fileName, maxAge);
					// playlistBuilder may still hold a builder from an earlier EXPAND on this
					// instance, so its cancel state counts here too.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (result != null) {
						if (result != null) {
							Intent bIntent = new Intent();
							bIntent.setAction("com.melsavel.sann.Audio283310.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(result);
							bIntent.putExtra("com.melsavel.sann.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(bIntent);
						}
					} else {
						Intent bIntent = new Intent();
						bIntent.setAction("com.melsavel.sann.Audio283310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bIntent.putExtra("com.melsavel.sann.PlaylistManager.extra.STATUS", status.name());
						bIntent.putExtra("com.melsavel.sann.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(bIntent);
					}
				}
			} else if ("com.melsavel.sann.Audio283310.PlaylistManager.action.EXPAND".equals(action)) {
				// Rebuilds the current playlist's tracks from four string-array resources whose
				// ids come from intent extras.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra("com.melsavel.sann.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.melsavel.sann.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.melsavel.sann.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.melsavel.sann.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.melsavel.sann.PlaylistManager.extra.FILENAME");
					// A null file name passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName)
							&& intent.getBooleanExtra("com.melsavel.sann.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist result = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before building, so a CANCEL that arrives during
							// addTracks can reach it.
							playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (playlistBuilder != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// id and name come through the constructor; the other metadata is
								// copied from the current playlist.
								playlistBuilder.title = playlist.title;
								playlistBuilder.author = playlist.author;
								playlistBuilder.description = playlist.description;
								playlistBuilder.imageUrl = playlist.imageUrl;
								result = playlistBuilder.addTracks(
										fileNames,
										titles,
										descriptions,
										trackTypes).build();
							}
						}
					}
					// Cancellation takes precedence over a built result.
					if (cancelled || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						// The expanded playlist replaces the current one before the broadcast. If
						// it is then saved, status moves on to SAVING and then SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (result != null) {
							Intent bIntent = new Intent();
							bIntent.setAction("com.melsavel.sann.Audio283310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(result);
							bIntent.putExtra("com.melsavel.sann.PlaylistManager.extra.PLAYLIST_ID", result.id);
							sendBroadcast(bIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(result, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist to expand, so the error broadcast carries neither file
					// name nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.melsavel.sann.Audio283310.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist checks the playlist and name again and sets its own status.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.melsavel.sann.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), fileName);
			} else if ("com.melsavel.sann.Audio283310.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy. The CANCEL intent still reaches onHandleIntent, which ignores it; stopSelf asks the
	 * service to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& "com.melsavel.sann.Audio283310.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
