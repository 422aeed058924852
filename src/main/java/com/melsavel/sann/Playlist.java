/*
 * Holds a playlist's metadata, tracks and play state, and decides which track plays next. A
 * Playlist is made either by PlaylistBuilder from track arrays or by reading a PlaylistFile and
 * passing it to the constructor; PlaylistFile.write turns it back into the same JSON through
 * toJson. next and previous walk playOrder, which is the saved shuffle permutation in SHUFFLE mode
 * and plain list order otherwise, and both move currentIndex. The builder and the file carry a
 * volatile state that another thread may set to CANCELLED to stop their loops early.
 */
package com.melsavel.sann;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, a shuffle order and the modes that decide
 * which track comes next. The id is the playlist's path ("folder/name"); asset tracks are opened
 * as folder + "/" + uri.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum UpdateMode {
		MANUAL,
		AUTOMATIC
	}

	/**
	 * Whether the player moves on by itself when a track ends (CONTINUOUS) or stops (SINGLE).
	 */
	public enum AdvanceMode {
		CONTINUOUS,
		SINGLE
	}

	/**
	 * Why next() is called: a user's request, or the end of the current track.
	 */
	public enum AdvanceReason {
		MANUAL,
		TRACK_ENDED
	}

	/**
	 * Shared by all playlists and made lazily by initialize, so every shuffle draws from one
	 * generator.
	 */
	private static Random random;

	String id;
	String name;
	String title;
	String author;
	String description;
	String imageUrl;
	String folder;
	String activityClassName;
	UpdateMode updateMode = UpdateMode.AUTOMATIC;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AdvanceMode advanceMode = AdvanceMode.CONTINUOUS;
	AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * items and shuffleOrder go together: shuffleOrder is meant to be a permutation of 0 to
	 * size-1, and playOrder ignores it whenever the sizes differ.
	 */
	List<AudioItem> items = new ArrayList<AudioItem>();
	List<Integer> shuffleOrder = new ArrayList<Integer>();
	/**
	 * -1 means no current track; setCurrentIndex keeps it either -1 or a valid index.
	 */
	private int currentIndex = -1;

	private Playlist() {
	}

	/**
	 * Builds the playlist that file read.
	 */
	Playlist(PlaylistFile file, Context context) throws IOException {
		// file.read must have finished: after a cancelled read json is null, and the
		// NullPointerException that follows is not wrapped in IOException.
		try {
			JSONObject json = file.json;
			id = json.getString("id");
			// optString gives an empty string for a missing key, while the getString and
			// getJSONArray fields are required.
			name = json.optString("name");
			title = json.optString("title");
			author = json.optString("author");
			description = json.optString("description");
			imageUrl = json.optString("imageUrl");
			folder = json.optString("folder");
			activityClassName = json.optString("activityClassName");
			// valueOf throws IllegalArgumentException for an unknown name, which the catch turns
			// into IOException just like a JSON error.
			updateMode = UpdateMode.valueOf(json.getString("updateMode"));
			shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
			JSONArray jsonItems = json.getJSONArray("items");
			for (int i = 0; i < jsonItems.length(); i++) {
				JSONObject item = jsonItems.getJSONObject(i);
				items.add(new AudioItem(item.getString("uri"), item.optString("title"), item.optString("description"),
						item.optString("artist"), item.optString("album"), item.optString("year"),
						AudioItem.TrackType.valueOf(item.getString("trackType"))));
			}
			JSONArray order = json.getJSONArray("shuffleOrder");
			for (int i = 0; i < order.length(); i++) {
				shuffleOrder.add(order.getInt(i));
			}
			// A saved order that does not fit the items, e.g. 3 entries for 4 tracks, is replaced
			// by a fresh shuffle.
			if (shuffleOrder.size() != items.size()) {
				shuffle();
			}
			// A missing or out-of-range saved index becomes -1.
			setCurrentIndex(json.optInt("currentIndex", -1));
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Bad playlist file", e);
		}
	}

	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// Writes the keys the file constructor reads; put drops a null field, so it reads back as
		// an empty string.
		json.put("id", id);
		json.put("name", name);
		json.put("title", title);
		json.put("author", author);
		json.put("description", description);
		json.put("imageUrl", imageUrl);
		json.put("folder", folder);
		json.put("activityClassName", activityClassName);
		json.put("updateMode", updateMode.name());
		json.put("shuffleMode", shuffleMode.name());
		json.put("repeatMode", repeatMode.name());
		json.put("advanceMode", advanceMode.name());
		JSONArray jsonItems = new JSONArray();
		for (AudioItem item : items) {
			JSONObject jsonItem = new JSONObject();
			jsonItem.put("uri", item.uri);
			jsonItem.put("title", item.title);
			jsonItem.put("description", item.description);
			jsonItem.put("artist", item.artist);
			jsonItem.put("album", item.album);
			jsonItem.put("year", item.year);
			jsonItem.put("trackType", item.trackType.name());
			jsonItems.put(jsonItem);
		}
		json.put("items", jsonItems);
		// Saved so a reload keeps the same shuffle instead of making a new one.
		json.put("shuffleOrder", new JSONArray(shuffleOrder));
		json.put("currentIndex", currentIndex);
		return json;
	}

	/**
	 * Must run before random is used; shuffle calls it itself.
	 */
	static void initialize() {
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * A playlist with remote tracks can change between starts, so it is kept in a saved file and
	 * expanded again on Refresh; one of bundled files only is built straight from the resources.
	 */
	static boolean isExpandable(Context context) {
		Resources resources = context.getResources();
		// True as soon as one entry is remote; an empty array gives false.
		for (String file : resources.getStringArray(R.array.Audio283310_track_files)) {
			if (new AudioItem(file, "", "", AudioItem.TrackType.FILE).isRemote()) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		// -1 never matches, so with no current track no row counts as current.
		return (index != -1) && (index == currentIndex);
	}

	/**
	 * An index outside the list clears the current track.
	 */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	/**
	 * The same playlist is the one with the same id, whatever its items and modes.
	 */
	public boolean isSameAs(Playlist other) {
		return (other != null) && EqualityHelper.areEqual(id, other.id);
	}

	/**
	 * Makes a new random play order of all items.
	 */
	public void shuffle() {
		initialize();
		// A new list covering the current items, so shuffle must be called again after items
		// change.
		List<Integer> order = listOrder();
		Collections.shuffle(order, random);
		shuffleOrder = order;
	}

	/**
	 * Every index in list order.
	 */
	private List<Integer> listOrder() {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		return order;
	}

	private List<Integer> playOrder() {
		// Falls back to list order when the sizes differ, so a stale permutation never yields an
		// index outside items.
		if ((shuffleMode == ShuffleMode.SHUFFLE) && (shuffleOrder != null) && (shuffleOrder.size() == items.size())) {
			return shuffleOrder;
		}
		return listOrder();
	}

	/**
	 * Moves to the next track in play order and returns its index, or -1 when there is none.
	 * At a track's end ONE_TRACK keeps the same track and SINGLE advance stops; past the last
	 * track ALL_TRACKS and ONE_TRACK wrap to the first, OFF stops. An ending track that is not
	 * followed leaves the current index as it was.
	 */
	public int next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return -1;
		}
		if (reason == AdvanceReason.TRACK_ENDED) {
			if ((repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
				// Only an ending track repeats; a MANUAL next under ONE_TRACK still moves on.
				return currentIndex;
			}
			if (advanceMode == AdvanceMode.SINGLE) {
				return -1;
			}
		}
		List<Integer> order = playOrder();
		// With no current track indexOf gives -1, so position is 0 and the first track in play
		// order is chosen. Example: order [2, 0, 1] and current 1 give position 3, past the end,
		// so the result is 2 unless repeat is OFF.
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			if (repeatMode == RepeatMode.OFF) {
				return -1;
			}
			// Wrapping reuses the same shuffle order rather than drawing a new one.
			position = 0;
		}
		currentIndex = order.get(position);
		return currentIndex;
	}

	/**
	 * Moves to the previous track in play order and returns its index. Before the first track
	 * it wraps to the last unless repeat is OFF, where it stays on the first.
	 */
	public int previous() {
		if (items.isEmpty()) {
			return -1;
		}
		List<Integer> order = playOrder();
		// With no current track this is -2, so it lands on the last track, or the first when
		// repeat is OFF. Example: order [2, 0, 1] and current 0 give position 0, so 2 is chosen.
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0) {
			position = (repeatMode == RepeatMode.OFF) ? 0 : order.size() - 1;
		}
		currentIndex = order.get(position);
		return currentIndex;
	}

	/**
	 * Collects a playlist's settings and tracks. The path "folder/name" becomes the id, and the
	 * part before the last '/' the folder that asset tracks live in.
	 */
	static class PlaylistBuilder {

		enum State {
			PENDING,
			RUNNING,
			DONE,
			CANCELLED,
			FROM_RESOURCES
		}

		/**
		 * PENDING until the first addTracks, RUNNING while tracks are added, DONE after build;
		 * cancel may set CANCELLED from another thread at any time, and that state is never left.
		 */
		volatile State state = State.PENDING;
		String path;
		String name;
		String title;
		String author;
		String description;
		String imageUrl;
		String activityClassName;
		UpdateMode updateMode = UpdateMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		/**
		 * Leaves path and name null, so build gives a null id, an empty folder and an empty name
		 * unless they are set first.
		 */
		PlaylistBuilder(Context context) {
		}

		PlaylistBuilder(String id, String name) {
			this.path = id;
			this.name = name;
		}

		void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Adds one track per entry of the four parallel arrays: file (asset name or url), title,
		 * description and track type.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			// All four arrays need at least files.length entries; a cancel stops the loop between
			// tracks and keeps those already added.
			for (int i = 0; (i < files.length) && !isCancelled(); i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromString(trackTypes[i])));
			}
			return this;
		}

		/**
		 * Returns null once cancelled.
		 */
		Playlist build() {
			if (isCancelled()) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = path;
			// Example: "music/rock/list" gives folder "music/rock" and name "list"; "list" has no
			// slash and gives an empty folder and name "list"; "/list" has its slash at 0, which
			// also gives an empty folder.
			int slash = (path != null) ? path.lastIndexOf('/') : -1;
			playlist.folder = (slash > 0) ? path.substring(0, slash) : "";
			playlist.name = (name != null) ? name : ((path != null) ? path.substring(slash + 1) : "");
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.activityClassName = activityClassName;
			playlist.updateMode = updateMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// Items are copied into the playlist's own list, so later addTracks calls do not
			// change it; advanceMode is not set here, so it stays CONTINUOUS.
			playlist.items.addAll(items);
			// The fresh shuffle order fits the copied items; currentIndex stays -1.
			playlist.shuffle();
			if (state == State.RUNNING) {
				state = State.DONE;
			}
			return playlist;
		}
	}

	/**
	 * A playlist as saved in the app's private storage: JSON text with the time it was saved.
	 */
	static class PlaylistFile {

		enum State {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * PENDING until read starts, RUNNING while reading, then DONE, or FAILED on bad JSON;
		 * CANCELLED set by another thread stops the read and is kept.
		 */
		volatile State state = State.PENDING;
		long savedTime;
		private Playlist playlist;
		private JSONObject json;

		PlaylistFile() {
		}

		/**
		 * Used for writing; write needs this playlist to be non-null.
		 */
		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		void write(DataOutputStream out) throws IOException {
			// savedTime is stamped on this object and in the JSON alike, so a later read gets the
			// same value.
			savedTime = System.currentTimeMillis();
			try {
				JSONObject data = playlist.toJson();
				data.put("savedTime", savedTime);
				// Raw UTF-8 with no length or terminator, so read takes everything up to end of
				// file.
				out.write(data.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/**
		 * Throws FileNotFoundException when the file was never saved.
		 */
		void read(Context context, String fileName) throws IOException {
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(fileName);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while (!isCancelled() && ((count = in.read(buffer)) != -1)) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			// A cancelled read leaves json null and state CANCELLED, so this file must not go to
			// the Playlist constructor.
			if (isCancelled()) {
				return;
			}
			try {
				json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				// A file without savedTime fails the same way as unreadable JSON.
				savedTime = json.getLong("savedTime");
			} catch (JSONException e) {
				// Errors from opening or reading the file leave state RUNNING; only parse errors
				// set FAILED.
				state = State.FAILED;
				throw new IOException("Bad playlist file " + fileName, e);
			}
			if (state == State.RUNNING) {
				state = State.DONE;
			}
		}
	}
}
