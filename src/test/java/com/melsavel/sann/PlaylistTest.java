/*
 * Checks Playlist's index rules for next and previous under each repeat and shuffle mode, on a
 * three-track playlist built directly with no screen or service. It also checks how the builder
 * splits its path and what a cancelled builder builds. When nothing follows, next returns -1 and
 * leaves the current index where it was.
 */
package com.melsavel.sann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Which track comes next under each repeat and shuffle mode, and the builder's path rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist playlist(Playlist.RepeatMode repeatMode) {
		// The path Audio283310/list gives both the folder and the id checked below; the same three
		// names fill every addTracks array, and all three tracks are FILE.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio283310/list", "list");
		builder.repeatMode = repeatMode;
		String[] three = {"a.wav", "b.wav", "c.wav"};
		return builder.addTracks(three, three, three, new String[] {"FILE", "FILE", "FILE"}).build();
	}

	@Test
	public void repeatOffStopsAfterTheLastTrackAndStaysOnTheFirst() {
		Playlist list = playlist(Playlist.RepeatMode.OFF);
		// With no current track set, next gives the first index, and previous stays there rather
		// than going below 0.
		assertEquals(0, list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, list.previous());
		list.setCurrentIndex(2);
		assertEquals(-1, list.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, list.getCurrentIndex());
		// folder is the part of the path before the slash, and id is the whole path.
		assertEquals("Audio283310", list.folder);
		assertEquals("Audio283310/list", list.id);
	}

	@Test
	public void repeatAllWrapsBothWaysAndRepeatOneReplaysAtTheEnd() {
		Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		// Repeat all wraps both ways: from 2, next gives 0, and from 0, previous gives 2.
		assertEquals(0, all.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, all.previous());

		Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		// ONE_TRACK replays only when the track ended; a manual next still moves on, here from 1
		// to 2.
		assertEquals(1, one.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, one.next(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void shuffleWalksTheShuffleOrder() {
		Playlist list = playlist(Playlist.RepeatMode.OFF);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// With order 2,0,1 and index 2 as the start, next steps to 0 and then 1; the end of the
		// order gives -1 under repeat off, and previous goes back to 0.
		list.shuffleOrder = Arrays.asList(2, 0, 1);
		list.setCurrentIndex(2);
		assertEquals(0, list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, list.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(-1, list.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, list.previous());
	}

	@Test
	public void aCancelledBuilderBuildsNothing() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.cancel();
		assertNull(builder.build());
	}
}
