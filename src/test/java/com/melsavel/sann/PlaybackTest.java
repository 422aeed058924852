/*
 * Drives the playback screen through its own views and toolbar menu, and checks the row labels,
 * transport buttons, time fields and the bound AudioService together. setUp builds the activity
 * and binds a connection of the test's own to reach the service. Every helper action ends with
 * host.handOn, so whatever the action started has run before anything is asserted. row and
 * contextMenu are static so RingtoneTest can reuse them. row lays the list out first so the wanted
 * view holder exists.
 */
package com.melsavel.sann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback as a user drives it: rows, transport buttons, the seek bar, the repeat and shuffle
 * controls and Share, with the host handing started intents to the real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	// Rows of the shipped playlist: two bundled files (2 s each), a remote file, a live stream.
	private static final int MORNING = 0, EVENING = 1, REMOTE = 2, STREAM = 3;

	private Application app;
	private Host host;
	private Audio283310 activity;
	/**
	 * Set only inside the connection callback, so it is null until that callback has run; tests
	 * read it only after setUp's handOn.
	 */
	private AudioService service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		host = new Host(app);
		activity = Robolectric.buildActivity(Audio283310.class).setup().get();
		// A connection of the test's own reaches the instance the activity is bound to.
		app.bindService(new Intent("com.melsavel.sann.audio.action.START", null, app, AudioService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder is cast to ServiceBinder to reach the service it refers to; a binder
				// of any other type would throw ClassCastException here.
				service = (AudioService) ((ServiceBinder<?>) binder).serviceReference.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Comes after the bind so that what creating the activity and binding started has been
		// carried on before the first test step.
		host.handOn();
	}

	static View row(Audio283310 activity, int position) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Measures and lays out the list at 1080 by 1920 pixels on every call, because a
		// RecyclerView binds no view holders until it is laid out; without this,
		// findViewHolderForAdapterPosition returns null and itemView throws.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The entries of a row's context menu; clicks the one labelled label when it is there. */
	static List<String> contextMenu(Audio283310 activity, Host host, int position, int label) throws Exception {
		// The long click opens the row's context menu; idling the main looper lets the dialog show
		// before getLatestDialog reads it.
		row(activity, position).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
			items.add(dialog.getListView().getAdapter().getItem(i).toString());
		}
		// A label that is no entry leaves index at -1, so nothing is clicked; callers pass the
		// menu title's label this way only to read the entries.
		int index = items.indexOf(activity.getString(label));
		if (index != -1) {
			shadowOf(dialog).clickOnItem(index);
		}
		// Hands on after the pick so the chosen action has reached the service before the caller
		// asserts.
		host.handOn();
		return items;
	}

	private void tap(int position) throws Exception {
		row(activity, position).performClick();
		host.handOn();
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		host.handOn();
	}

	private void menu(int id) throws Exception {
		Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
		// Fails early when the menu lacks the item, because performIdentifierAction would just
		// return false and the test would go on with nothing done.
		assertTrue(bar.getMenu().findItem(id) != null);
		bar.getMenu().performIdentifierAction(id, 0);
		host.handOn();
	}

	private void play(int ms) throws Exception {
		// Advances the main looper's clock by ms so posted progress and completion callbacks due
		// in that time fire, then hands on whatever they started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.handOn();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The player state the row shows, "" for a row that shows none. */
	private String rowState(int position) {
		TextView state = (TextView) row(activity, position).findViewById(R.id.track_row_state);
		// Visibility decides, not text: a hidden label counts as "" even if it still holds an
		// earlier state.
		return (state.getVisibility() == View.VISIBLE) ? state.getText().toString() : "";
	}

	private void assertPlaying(int position, String title) {
		assertEquals(title, text(R.id.track_title));
		assertEquals("Playing", rowState(position));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
	}

	private String shared() {
		// Consumes the next started activity, so each call matches exactly one Share; with none
		// pending the intent is null and getAction throws.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void tappingRowPlaysItAndScreenFollows() throws Exception {
		tap(EVENING);

		assertPlaying(EVENING, "Evening Tone");
		assertEquals("", rowState(MORNING));
		// The seek bar's range is the track length in milliseconds: a 2 s file gives a max of
		// 2000, and the total reads 0:02.
		assertEquals(2000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:02", text(R.id.time_total));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void transportButtonsAndMenuStop() throws Exception {
		tap(MORNING);
		play(500);
		click(R.id.pause);
		// The position is read from the service, not from the bar; after play(500) it is at least
		// 500 ms, and resuming must not go back below it.
		int pausedAt = service.getCurrentPosition();
		assertTrue(pausedAt >= 500);
		assertEquals("Paused", rowState(MORNING));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

		// Play resumes the paused track where it was.
		click(R.id.play);
		assertPlaying(MORNING, "Morning Tone");
		assertTrue(service.getCurrentPosition() >= pausedAt);

		click(R.id.next);
		assertPlaying(EVENING, "Evening Tone");
		click(R.id.prev);
		assertPlaying(MORNING, "Morning Tone");

		menu(R.id.stop);
		assertEquals("Stopped", rowState(MORNING));
		assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// Stop leaves the service with no current position, reported as -1.
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void draggingSeekBarSeeks() throws Exception {
		tap(MORNING);
		SeekBar bar = activity.findViewById(R.id.seekbar);
		// Calls the registered listener directly with fromUser true, as a drag would; setting the
		// progress in code would reach the listener with fromUser false.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
		host.handOn();

		assertEquals(1500, service.getCurrentPosition());
		assertEquals(1500, bar.getProgress());
		// 1500 ms shows as 0:01, so the time field drops the part second rather than rounding up
		// to 0:02.
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void trackEndFollowsRepeatAndShuffleModes() throws Exception {
		// Repeat off: on to the next track, and stop after the last one.
		tap(MORNING);
		// 2000 ms is a bundled file's full length, so Morning ends and, with repeat off, Evening
		// follows.
		play(2000);
		assertPlaying(EVENING, "Evening Tone");
		tap(STREAM);
		// STREAM is the last row, so when it ends with repeat off nothing follows: the row shows
		// Stopped and the title falls back to no_track.
		play(Host.STREAM_DURATION);
		assertEquals("Stopped", rowState(STREAM));
		assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));

		menu(R.id.repeat_mode_single);
		tap(EVENING);
		// With single repeat the ended track starts again, so Evening is still playing after its 2
		// s.
		play(2000);
		assertPlaying(EVENING, "Evening Tone");

		menu(R.id.repeat_mode_all);
		tap(STREAM);
		// With repeat all, the end of the last row wraps around to the first.
		play(Host.STREAM_DURATION);
		assertPlaying(MORNING, "Morning Tone");

		// Shuffle: the track that follows is the next one in the shuffled order, tried from a
		// file whose follower there is not its follower in the list.
		int from = -1, next = -1;
		// Shuffles again until some non-stream track's follower in shuffle order differs from its
		// list follower, taken modulo the size to match repeat all's wrap. With order 2,0,1,3,
		// both 2→0 and 1→3 qualify and the later pair is kept, so from is 1 and next is 3. An
		// order such as 0,1,2,3 gives no pair and is reshuffled. The stream is never the start
		// because the test plays for only 2000 ms.
		while (from == -1) {
			menu(R.id.shuffle_mode_on);
			List<Integer> order = service.getPlaylist().shuffleOrder;
			for (int k = 0; k < order.size(); k++) {
				int following = order.get((k + 1) % order.size());
				if ((order.get(k) != STREAM) && (following != (order.get(k) + 1) % order.size())) {
					from = order.get(k);
					next = following;
				}
			}
		}
		tap(from);
		play(2000);
		// Repeat all is still set from before, so after 2000 ms the shuffle follower, not the list
		// follower, is the row that is playing.
		assertEquals("Playing", rowState(next));
	}

	@Test
	public void repeatAndShuffleControlsSetStoreAndTellService() throws Exception {
		// The activity's preferences keep both modes as enum names, under PLAYLIST_MODE and
		// REPEAT_MODE.
		SharedPreferences preferences = app.getSharedPreferences("com.melsavel.sann.AudioActivity", Context.MODE_PRIVATE);
		android.widget.ImageView shuffle = (android.widget.ImageView) activity.findViewById(R.id.indicator_shuffle);
		android.widget.ImageView repeat = (android.widget.ImageView) activity.findViewById(R.id.indicator_repeat);
		// The tints before any click are the off references that later tints are compared with.
		ColorFilter shuffleOff = shuffle.getColorFilter();
		ColorFilter repeatOff = repeat.getColorFilter();

		click(R.id.indicator_shuffle);
		// Each indicator's tint shows its mode.
		assertNotEquals(shuffleOff, shuffle.getColorFilter());
		assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals("SEQUENTIAL", preferences.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

		// Starting from OFF, each tap on the repeat indicator steps to ONE_TRACK, then ALL_TRACKS,
		// then OFF again. ONE_TRACK has its own icon, while ALL_TRACKS and OFF share one and
		// differ only by tint; that is why only ALL_TRACKS checks for a changed filter.
		Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		for (int i = 0; i < cycle.length; i++) {
			click(R.id.indicator_repeat);
			assertEquals(cycle[i].name(), preferences.getString("REPEAT_MODE", null));
			assertEquals(cycle[i], service.getRepeatMode());
			assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
			if (cycle[i] == Playlist.RepeatMode.ALL_TRACKS) {
				assertNotEquals(repeatOff, repeat.getColorFilter());
			}
		}
		// After a full cycle the tint is back to the off one.
		assertEquals(repeatOff, repeat.getColorFilter());

		// The toolbar menu items set the same stored value and the same service mode as the
		// indicators do.
		menu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		menu(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
	}

	@Test
	public void rowMenuPlaysPausesClearsResumesAndStopsItsRow() throws Exception {
		// The entries a row's menu offers depend on the row's player state. An idle row offers
		// play but not stop or clear position; a paused row offers stop and clear, but not play.
		String play = activity.getString(R.string.audio_context_menu_play);
		String stop = activity.getString(R.string.audio_context_menu_stop);
		String clear = activity.getString(R.string.audio_context_menu_clear_track_position);
		List<String> entries = contextMenu(activity, host, EVENING, R.string.audio_context_menu_play);
		assertFalse(entries.contains(stop) || entries.contains(clear));
		assertPlaying(EVENING, "Evening Tone");
		play(500);

		entries = contextMenu(activity, host, EVENING, R.string.audio_context_menu_pause);
		assertTrue(entries.contains(stop) && entries.contains(clear) && !entries.contains(play));
		assertEquals("Paused", rowState(EVENING));
		// While Evening is paused, the Morning row still offers play; the title label only reads
		// the entries.
		assertTrue(contextMenu(activity, host, MORNING, R.string.audio_context_menu_title).contains(play));

		contextMenu(activity, host, EVENING, R.string.audio_context_menu_clear_track_position);
		// Clearing the paused row's position puts the service back at 0.
		assertEquals(0, service.getCurrentPosition());
		contextMenu(activity, host, EVENING, R.string.audio_context_menu_resume);
		assertPlaying(EVENING, "Evening Tone");
		contextMenu(activity, host, EVENING, R.string.audio_context_menu_stop);
		assertEquals("Stopped", rowState(EVENING));
		assertTrue(contextMenu(activity, host, EVENING, R.string.audio_context_menu_title).contains(play));
	}

	@Test
	public void shareSendsTitleNowPlayingOrRow() throws Exception {
		menu(R.id.share);
		// With nothing playing, the shared text uses the screen title, Audio.
		assertEquals("Listening to Audio", shared());

		tap(REMOTE);
		menu(R.id.share);
		// A downloadable row adds "(download)" and the remote file's address.
		assertEquals("Listening to Morning Tone (download) " + app.getString(R.string.remote_file_url), shared());


		// Sharing from a row's menu sends only that row's title, with no address, even while the
		// remote row is the one playing.
		contextMenu(activity, host, EVENING, R.string.audio_context_menu_share);
		assertEquals("Listening to Evening Tone", shared());
	}
}
