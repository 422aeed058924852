/*
 * IntentService that handles each intent on its worker thread. onHandleIntent reads the item,
 * assets folder and type extras, and saveSound copies the bytes and inserts a media store row.
 * Only a non-null row uri becomes the default sound for that type. From Android 10 the row is
 * inserted first and written through; earlier, the file is written to the public directory and
 * then registered by its path.
 */
package com.melsavel.sann;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (a bundled asset or a remote file) into the shared ringtone, notification or
 * alarm folder, registers it with the media store as that kind of sound and makes it the
 * default one. Reports RINGTONE_SET or ERROR as a broadcast.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.melsavel.sann.SetRingtoneService";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + ".AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + ".AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + ".RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = PREFIX + ".RINGTONE_SET";
	private static final String BROADCAST_ERROR = PREFIX + ".ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Starts as ERROR, so a null uri, which throws nothing, still reports failure.
		String result = BROADCAST_ERROR;
		try {
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			Uri uri = saveSound(item, folder, type);
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = BROADCAST_RINGTONE_SET;
			}
		} catch (IOException | RuntimeException e) {
			result = BROADCAST_ERROR;
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	/**
	 * Copies the track into the folder for its type and returns its media store uri, or null
	 * when the media store refused it.
	 */
	private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
		String directoryName = getDirectoryName(type);
		String fileName = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// For the three known types exactly one flag is true. Any other type sets all three false,
		// yet the file still goes to the Ringtones folder.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		ContentResolver resolver = getContentResolver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Shared storage is written through the media store; a path in DATA is refused.
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
			// insert returns null when the media store refuses the row; nothing is then written
			// and null flows back to onHandleIntent.
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				try {
					copy(item, folder, resolver.openOutputStream(uri));
				} catch (IOException | RuntimeException e) {
					// A failed copy leaves no empty sound behind.
					resolver.delete(uri, null, null);
					// Rethrown so that onHandleIntent still broadcasts ERROR after the row is
					// removed.
					throw e;
				}
			}
			return uri;
		}
		File directory = Environment.getExternalStoragePublicDirectory(directoryName);
		// The result of mkdirs is ignored; if the directory is still missing, the FileOutputStream
		// below throws FileNotFoundException, an IOException.
		directory.mkdirs();
		File file = new File(directory, fileName);
		copy(item, folder, new FileOutputStream(file));
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
	}

	private static String getDirectoryName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * Writes the track's bytes to out and closes both streams: an asset from the playlist's
	 * folder, or a remote file by its url.
	 */
	private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			// Remote items are downloaded over http. Others open the asset folder + "/" +
			// item.uri, e.g. folder "sounds" with uri "bell.mp3" opens "sounds/bell.mp3".
			if (item.isRemote()) {
				connection = (HttpURLConnection) new URL(item.uri).openConnection();
				in = connection.getInputStream();
			} else {
				in = getAssets().open(folder + "/" + item.uri);
			}
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			// out is closed first and on every path, since the caller hands it over to copy; a
			// failure before in opens still closes it.
			out.close();
			if (in != null) {
				in.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
