/*
 * Starts Audio283310 under a 360 by 640 dp xxhdpi phone configuration and checks its first layout.
 * It also checks how Audio283310_PlaylistManager saves, reloads, rebuilds and cancels the playlist
 * file, and that broadcasts update the screen across recreation. Each start uses setup followed by
 * handOn, so the manager's work has finished before assertions. Tests edit the saved JSON playlist
 * in place, changing a title and its savedTime; savedTime decides whether the next start loads the
 * file or builds the list again.
 */
package com.melsavel.sann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Opening the screen, its playlist kept by the playlist manager, and recreation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ScreenTest {
	private Application app;
	private Host host;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		host = new Host(app);
	}

	private ActivityController<Audio283310> start() throws Exception {
		ActivityController<Audio283310> controller = Robolectric.buildActivity(Audio283310.class).setup();
		host.handOn();
		return controller;
	}

	private static String rowTitle(Audio283310 activity, int row) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// 1080 by 1920 pixels is the configured 360 by 640 dp at xxhdpi's factor of 3.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		// Children are counted from the first shown row, so the index equals the row only while
		// the list is unscrolled.
		return ((TextView) list.getChildAt(row).findViewById(R.id.track_row_title)).getText().toString();
	}

	private static Menu menu(Audio283310 activity) {
		return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	private File playlistFile() {
		// The playlist file in app-private file storage, which the manager reads and writes.
		return app.getFileStreamPath("Audio283310_playlist.json");
	}

	private void editSavedPlaylist(long savedTime) throws Exception {
		// Changes only the first item's title and the savedTime and keeps everything else. A start
		// that loads this file then shows Saved Title, while one that rebuilds the list shows
		// Morning Tone.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8));
		json.getJSONArray("items").getJSONObject(0).put("title", "Saved Title");
		json.put("savedTime", savedTime);
		Files.write(playlistFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void opensWithTheBundledPlaylistControlsAndMenu() throws Exception {
		Audio283310 activity = start().get();

		assertEquals("Audio", activity.getSupportActionBar().getTitle());
		assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Morning Tone", rowTitle(activity, 0));
		assertEquals("Live Radio", rowTitle(activity, 3));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertTrue(activity.findViewById(R.id.seekbar).isShown());
		// All five visible controls fit a phone held upright.
		View screen = activity.getWindow().getDecorView();
		// Lays out the whole window at phone size; a control squeezed out of the row would have
		// width 0.
		screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 1080, 1920);
		for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.next, R.id.indicator_repeat}) {
			assertTrue(activity.findViewById(id).getWidth() > 0);
		}
		assertNotNull(menu(activity).findItem(R.id.refresh));
		assertNotNull(menu(activity).findItem(R.id.share));
		// The first start found no saved file, expanded the arrays and saved them.
		assertEquals(PlaylistStatus.SAVED, Audio283310_PlaylistManager.readStatus(activity));
		assertTrue(playlistFile().exists());
	}

	@Test
	public void laterStartsLoadTheSavedFileUnlessItIsStale() throws Exception {
		// Runs the full lifecycle through destroy so the screen unbinds, then hands on so the save
		// on unbinding has happened.
		start().pause().stop().destroy();
		host.handOn();
		// The bound cache service was switched to the screen's cache file and saved it on unbinding.
		assertTrue(app.getFileStreamPath("Audio283310_cache.dat").exists());

		// Saved one minute ago, which is recent enough to load, so the edited title shows.
		editSavedPlaylist(System.currentTimeMillis() - 60000L);
		assertEquals("Saved Title", rowTitle(start().get(), 0));

		// Saved 25 hours ago, which counts as stale, so the start builds the list again and saves
		// it anew: Morning Tone shows and the status is SAVED.
		editSavedPlaylist(System.currentTimeMillis() - 25 * 3600000L);
		assertEquals("Morning Tone", rowTitle(start().get(), 0));
		assertEquals(PlaylistStatus.SAVED, Audio283310_PlaylistManager.readStatus(app));
	}

	@Test
	public void refreshExpandsAgainWhileShowingProgress() throws Exception {
		Audio283310 activity = start().get();
		editSavedPlaylist(System.currentTimeMillis());

		// While the refresh runs, the refresh item carries an action view as its progress display;
		// that view is gone once handOn lets the expansion finish.
		menu(activity).performIdentifierAction(R.id.refresh, 0);
		assertNotNull(menu(activity).findItem(R.id.refresh).getActionView());
		host.handOn();

		assertNull(menu(activity).findItem(R.id.refresh).getActionView());
		assertEquals("Morning Tone", rowTitle(activity, 0));
		// The file is rewritten as well: the rebuilt title, matched with its JSON quotes, replaces
		// the edited one.
		assertTrue(new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8).contains("\"Morning Tone\""));
	}

	@Test
	public void cancelledLoadAndExpandReportTheirStatus() throws Exception {
		// The manager is created as a bare service, and its commands are delivered by calling
		// onStartCommand with distinct start ids.
		Audio283310_PlaylistManager manager = Robolectric.buildService(Audio283310_PlaylistManager.class).create().get();
		// CANCEL is sent first, so the LOAD that follows reports CANCELLED_LOADING.
		manager.onStartCommand(new Intent("com.melsavel.sann.Audio283310.PlaylistManager.action.CANCEL"), 0, 1);
		Intent load = new Intent("com.melsavel.sann.Audio283310.PlaylistManager.action.LOAD");
		load.putExtra("com.melsavel.sann.PlaylistManager.extra.FILENAME", "Audio283310_playlist.json");
		manager.onStartCommand(load, 0, 2);
		host.idle();
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio283310_PlaylistManager.readStatus(app));

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.path = "Audio283310/playlist_769323_591227_283310";
		// This playlist is made current; EXPAND, coming after the earlier CANCEL, then reports
		// CANCELLED_EXPANDING.
		Audio283310_PlaylistManager.setCurrentPlaylist(builder.build());
		manager.onStartCommand(new Intent("com.melsavel.sann.Audio283310.PlaylistManager.action.EXPAND"), 0, 3);
		host.idle();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio283310_PlaylistManager.readStatus(app));
	}

	@Test
	public void serviceBroadcastsDriveTheScreenAndItSurvivesRecreation() throws Exception {
		ActivityController<Audio283310> controller = start();
		// The text only reaches the screen when the broadcast carries the default category.
		Intent nowPlaying = new Intent("com.melsavel.sann.broadcast.NOW_PLAYING_TEXT_CHANGED");
		nowPlaying.addCategory(Intent.CATEGORY_DEFAULT);
		nowPlaying.putExtra("com.melsavel.sann.extra.NOW_PLAYING_TEXT", "Song X");
		app.sendBroadcast(nowPlaying);
		host.idle();
		assertEquals("Song X", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
		// Any app can send these broadcasts: a state or status that is no name of ours is ignored.
		for (String[] bogus : new String[][] {{"com.melsavel.sann.broadcast.STATE_CHANGED", "com.melsavel.sann.extra.STATE"},
				{"com.melsavel.sann.Audio283310.PlaylistManager.broadcast.ERROR", "com.melsavel.sann.PlaylistManager.extra.STATUS"}}) {
			// Each bogus value goes into the extra that names a state or a status; the title must
			// stay Song X.
			app.sendBroadcast(new Intent(bogus[0]).addCategory(Intent.CATEGORY_DEFAULT).putExtra(bogus[1], "BOGUS"));
			host.idle();
		}
		assertEquals("Song X", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());

		// After recreate, the new activity shows the last now-playing text again and rebuilds the
		// list.
		controller.recreate();
		host.handOn();
		assertEquals("Song X", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
		assertEquals("Morning Tone", rowTitle(controller.get(), 0));
	}
}
