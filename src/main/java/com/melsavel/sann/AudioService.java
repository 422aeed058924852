/*
 * Owns one MediaPlayer at a time for the current playlist track and drives it through Stopped,
 * Preparing, Playing and Paused. onStartCommand maps each action to play, pause, stop or a
 * playlist step. Every track change goes through playTrack, which releases the old player, points
 * a new one at the asset, the cached file or the remote uri, and prepares it asynchronously;
 * onPrepared then starts it. Each state change is copied to the playlist's playerState and
 * broadcast, alongside track, text, position and error broadcasts. Through the binder the activity
 * reads state directly and may set cache, startPosition and autoplay.
 */
package com.melsavel.sann;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer, a downloaded remote track from the cache's
 * file. The activity binds it to read its state and starts it with the play, pause, stop, next and
 * previous actions; every change is broadcast so the screen can follow.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Playing,
		Preparing,
		Paused,
		Stopped
	}

	private static final String ACTION_PLAY = "com.melsavel.sann.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.melsavel.sann.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.melsavel.sann.audio.action.STOP";
	private static final String ACTION_NEXT = "com.melsavel.sann.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.melsavel.sann.audio.action.PREVIOUS";
	private static final String EXTRA_TRACK_INDEX = "com.melsavel.sann.extra.TRACK_INDEX";

	private static final String BROADCAST_STATE_CHANGED = "com.melsavel.sann.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.melsavel.sann.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.melsavel.sann.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.melsavel.sann.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.melsavel.sann.broadcast.ERROR";

	/**
	 * Position in ms the next prepared track starts at; it goes back to 0 once used.
	 */
	public int startPosition;

	/**
	 * Whether a seekTo while no track is prepared starts playing the current track.
	 */
	private boolean autoplay = true;

	/**
	 * The audio cache the activity has bound: a remote track it holds downloaded plays from its
	 * file. Null while none is bound.
	 */
	public CacheBinding cache;

	/**
	 * Set by the activity; play, next and previous do nothing while it is null.
	 */
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next releasePlayer. getDuration, getCurrentPosition and
	 * seekTo check it before touching the player.
	 */
	private boolean prepared;
	/**
	 * The item loaded in the player; null while stopped.
	 */
	private AudioItem currentItem;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing. START_NOT_STICKY keeps the system from
		// restarting the service with a null intent after it is killed.
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// A missing TRACK_INDEX extra gives -1, which plays the current item.
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				// MANUAL tells the playlist the user asked to move on, unlike the TRACK_ENDED that
				// onCompletion passes.
				playTrack(playlist.next(Playlist.AdvanceReason.MANUAL));
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playTrack(playlist.previous());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releases the player so playback ends with the service.
		releasePlayer();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// Puts the new playlist's playerState in step with the service from the start.
			playlist.playerState = state;
		}
	}

	public void setAutoplay(boolean autoplay) {
		this.autoplay = autoplay;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean hasCurrentTrack() {
		return currentItem != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean isStreaming() {
		return (currentItem != null) && currentItem.trackType.isLiveStream();
	}

	public String getNowPlayingText() {
		return (currentItem != null) ? currentItem.title : "";
	}

	/**
	 * In ms; -1 until the track is prepared, and always for a live stream.
	 */
	public int getDuration() {
		// A prepared live stream still gives -1, since it has no fixed end.
		return (prepared && !isStreaming()) ? player.getDuration() : -1;
	}

	/**
	 * In ms; -1 until the track is prepared.
	 */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Seeks the prepared track. Otherwise the position is kept for the next prepared track, and
	 * with autoplay on a stopped current track is started there.
	 */
	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
			intent.putExtra("com.melsavel.sann.extra.SEEK_POSITION", position);
			sendBroadcast(intent);
		} else {
			// Kept until the next onPrepared. For example, seekTo(30000) while stopped with
			// autoplay on starts the current track, and onPrepared moves it to 30 s.
			startPosition = position;
			if (autoplay && (state == PlaybackState.Stopped) && (playlist != null)
					&& (playlist.getCurrentIndex() != -1)) {
				playTrack(playlist.getCurrentIndex());
			}
		}
	}

	/**
	 * -1 plays the playlist's current item, or the first in play order when there is none. The
	 * paused current track is resumed rather than started again.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (index == -1) {
			index = playlist.getCurrentIndex();
			if (index == -1) {
				// With no current item, the playlist picks the first track in play order.
				index = playlist.next(Playlist.AdvanceReason.MANUAL);
			}
		}
		// Resumes only when paused on the same index and that index still holds the same track.
		// For example, play(-1) while paused on index 2 continues from the paused position instead
		// of reloading.
		if ((state == PlaybackState.Paused) && (index == playlist.getCurrentIndex())
				&& AudioItem.areSame(currentItem, playlist.getItem(index))) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			playTrack(index);
		}
	}

	private void pause() {
		// Only a playing track pauses; a pause while Preparing or Stopped is ignored.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		// Cleared before the state broadcast, so a receiver that reads the service sees no current
		// track and empty now-playing text.
		currentItem = null;
		setState(PlaybackState.Stopped);
		sendNowPlayingText();
	}

	/**
	 * Loads the track at index into a new player and prepares it; -1 stops.
	 */
	private void playTrack(int index) {
		// A null item, which -1 gives, stops playback instead of loading anything.
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			stop();
			return;
		}
		// The old player is released first, which also clears prepared, so nothing reads the old
		// player while the new one prepares.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isRemote()) {
				// A downloaded copy is used only when the cache reports it complete and the file
				// still exists; otherwise the remote uri is streamed.
				String cached = ((cache != null) && cache.isDownloaded(item.uri)) ? cache.getFilePath(item.uri) : "";
				player.setDataSource(new File(cached).exists() ? cached : item.uri);
			} else {
				// Asset items name a file inside the playlist's folder in the package.
				AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
				try {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				} finally {
					// Closed whether or not setDataSource throws.
					descriptor.close();
				}
			}
			player.prepareAsync();
		} catch (IOException e) {
			// A source that cannot be set stops playback and broadcasts the error, so the state
			// never reaches Preparing.
			fail(getString(R.string.unable_to_play_track, item.title));
			return;
		}
		// Broadcasts go out in this order: the Preparing state, then the track change, then the
		// now-playing text.
		setState(PlaybackState.Preparing);
		sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		sendNowPlayingText();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		if (startPosition > 0) {
			// A start position of 0 needs no seek. It is cleared either way, so only one track
			// uses it.
			mediaPlayer.seekTo(startPosition);
		}
		startPosition = 0;
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// The playlist chooses the index that follows an ended track; a -1 answer stops playback
		// through playTrack.
		playTrack(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// The title is read before fail calls stop, which clears the current item. Returning true
		// tells MediaPlayer the error was handled, so onCompletion is not called for it.
		fail(getString(R.string.unable_to_play_track, getNowPlayingText()));
		return true;
	}

	private void fail(String message) {
		stop();
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra("com.melsavel.sann.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// prepared is reset even without a player, so durations and positions read -1 afterwards.
		prepared = false;
	}

	private void setState(PlaybackState state) {
		this.state = state;
		if (playlist != null) {
			// The playlist keeps its own copy of the state, updated on every change.
			playlist.playerState = state;
		}
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra("com.melsavel.sann.extra.STATE", state.name());
		intent.putExtra("com.melsavel.sann.extra.PLAYER_TYPE", 0);
		sendBroadcast(intent);
	}

	private void sendNowPlayingText() {
		Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra("com.melsavel.sann.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast(intent);
	}

	private static Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every broadcast carries CATEGORY_DEFAULT, so receivers that filter on that category get
		// it.
		return intent;
	}
}
