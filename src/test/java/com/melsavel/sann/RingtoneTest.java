/*
 * Drives the row menu's set-as entries through SetRingtoneService, then reads the results back
 * through RingtoneManager and the content resolver. The service copies the row's audio into
 * external MediaStore audio and makes it the default sound for one type. setUp mounts external
 * storage and starts a StreamServer on the remote file URL's port, serving the bundled asset
 * folder, so the remote row's file can be downloaded. The tests cover all three default types and
 * the refusals for a live stream, a device without telephony and denied storage permission. They
 * also check that a failed download leaves no media row behind.
 */
package com.melsavel.sann;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.BindException;
import java.util.List;

import stubs.StreamServer;

/**
 * Set as ringtone, notification sound or alarm sound from a row's context menu, done by the real
 * SetRingtoneService; the stand-in stream server serves the remote row's file.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private static final int MORNING = 0, EVENING = 1, REMOTE = 2, STREAM = 3;
	/**
	 * Ringtone, notification and alarm; assertNoDefaults checks all three.
	 */
	private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};

	private Application app;
	private Host host;
	private Audio283310 activity;
	private StreamServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The port comes from the remote file's URL, so the app's download lands on this server.
		server = new StreamServer(Uri.parse(app.getString(R.string.remote_file_url)).getPort(),
				new File("src/main/assets/" + Host.FOLDER), 32, 128);
		try {
			server.start();
		} catch (BindException e) {
			// Another run's server on that port serves the same folder.
			server = null;
		}
		host = new Host(app);
		activity = Robolectric.buildActivity(Audio283310.class).setup().get();
		host.handOn();
	}

	@After
	public void tearDown() {
		// server is null after a BindException, so only a server this run started is stopped.
		if (server != null) {
			server.stop();
		}
	}

	private byte[] read(InputStream in) throws Exception {
		try {
			// The stream is closed even when reading fails; readAllBytes reads to the end of the
			// stream.
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	private int mediaRows() {
		// Counts every row of external audio media; try-with-resources closes the cursor.
		try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			return cursor.getCount();
		}
	}

	private void assertNoDefaults() {
		for (int type : TYPES) {
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		}
	}

	@Test
	public void eachSetAsEntrySetsThatDefaultSoundFromTheRowsFile() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int[] labels = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
				R.string.audio_context_menu_alarm_sound};
		int[] rows = {MORNING, EVENING, REMOTE};
		String[] files = {"morning.wav", "evening.wav", "morning.wav"};
		// Each pass sets a different type from a different row: Morning as ringtone, Evening as
		// notification sound and the remote row as alarm. The remote row's downloaded copy must
		// match the bundled morning.wav byte for byte.
		for (int i = 0; i < TYPES.length; i++) {
			PlaybackTest.contextMenu(activity, host, rows[i], labels[i]);
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[i]);
			// The default must point at a row of external audio media; the URI itself is the
			// failure message.
			assertTrue(uri.toString(), uri.toString().startsWith("content://media/external/audio/media/"));
			assertArrayEquals(read(app.getAssets().open(Host.FOLDER + "/" + files[i])),
					read(app.getContentResolver().openInputStream(uri)));
		}
	}

	@Test
	public void liveStreamAndRingtoneWithoutTelephonyAreRefused() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		PlaybackTest.contextMenu(activity, host, STREAM, R.string.audio_context_menu_notification_sound);
		assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A phone type of NONE makes the menu drop the ringtone entry but keep the alarm entry.
		// Because the label is absent, contextMenu clicks nothing and no default gets set.
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		List<String> entries = PlaybackTest.contextMenu(activity, host, MORNING, R.string.audio_context_menu_ringtone);
		assertFalse(entries.contains(activity.getString(R.string.audio_context_menu_ringtone)));
		assertTrue(entries.contains(activity.getString(R.string.audio_context_menu_alarm_sound)));
		assertNoDefaults();
	}

	@Test
	public void refusingStoragePermissionLeavesDefaultsUntouched() throws Exception {
		// No permission was granted, so picking the entry makes the activity ask for storage
		// permission.
		PlaybackTest.contextMenu(activity, host, MORNING, R.string.audio_context_menu_alarm_sound);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

		// The refusal is delivered by calling the result callback directly, with the request's own
		// code and permissions.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED});
		host.handOn();
		assertNoDefaults();
	}

	@Test
	public void aFailedCopyLeavesNoMediaStoreEntry() throws Exception {
		String remote = app.getString(R.string.remote_file_url);
		assertEquals(0, mediaRows());
		// Names missing.wav in the remote file's folder on the server, a download this test
		// expects to fail.
		AudioItem missing = new AudioItem(remote.substring(0, remote.lastIndexOf('/') + 1) + "missing.wav",
				"Missing", "", AudioItem.TrackType.FILE);
		// Starts SetRingtoneService directly with item, folder and type extras, with no row or
		// menu involved.
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.melsavel.sann.SetRingtoneService.AUDIO_ITEM", missing);
		intent.putExtra("com.melsavel.sann.SetRingtoneService.AUDIO_FOLDER", Host.FOLDER);
		intent.putExtra("com.melsavel.sann.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		app.startService(intent);
		host.handOn();

		// A failed copy must leave the media row count at 0, make an ERROR broadcast the latest
		// one, and set no default.
		assertEquals(0, mediaRows());
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		assertEquals("com.melsavel.sann.SetRingtoneService.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
		assertNoDefaults();
	}
}
