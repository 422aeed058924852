/*
 * Acts as the Android system for code run under Robolectric. The constructor must run before any
 * player or retriever opens a source. It registers each bundled WAV file's length and tags with
 * the media shadows, under both its asset descriptor key and its remote url, and registers the
 * live stream's length. It also installs a provider that reads cache files on demand. handOn then
 * drains the recorded startService intents, creating each IntentService fresh and reusing one
 * bound instance of any other service class, while idle runs the loopers and waits on the
 * AsyncTask pool between steps.
 */
package com.melsavel.sann;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Android's part under Robolectric, for the launcher and the tests: it hands each recorded
 * startService intent to the real service, as the system would, and tells the media shadows what
 * a device would read from each source (the bundled and cached files' length and tags).
 */
public final class Host {
	/** Where the playlist's bundled files are, and how long the live stream plays on. */
	static final String FOLDER = "Audio283310";
	/**
	 * In ms, so the live stream is given one hour.
	 */
	static final int STREAM_DURATION = 3600000;
	private static final String HOST_BIND = "com.melsavel.sann.host.action.START";

	private final Application app;
	/** Started services that also bind: the host keeps them alive, as a started service stays alive. */
	private final Map<Class<?>, Service> started = new HashMap<Class<?>, Service>();
	/**
	 * One counter for every service, so start ids grow 1, 2, 3 across all the intents handed on.
	 */
	private int startId;

	public Host(Application app) throws IOException {
		this.app = app;
		// An asset's descriptor is told apart by its offset inside the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		String remoteFile = app.getString(R.string.remote_file_url);
		String remoteFolder = remoteFile.substring(0, remoteFile.lastIndexOf('/') + 1);
		for (String name : app.getAssets().list(FOLDER)) {
			String path = FOLDER + "/" + name;
			AssetFileDescriptor fd = app.getAssets().openFd(path);
			// Each asset is described twice. The first key is the one its descriptor maps to, for
			// tracks played from the package. The second is the remote folder plus its name, for
			// the same file served by the stream server.
			describe(DataSource.toDataSource("asset@" + fd.getStartOffset()), read(path));
			// Closed once its start offset is read, since only the offset forms the key.
			fd.close();
			describe(DataSource.toDataSource(remoteFolder + name), read(path));
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.live_stream_url)),
				new ShadowMediaPlayer.MediaInfo(STREAM_DURATION, 0));
		// A file in the audio cache is read when the player is given it, once it is downloaded.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// The cache directory is listed on every lookup, so files downloaded after
			// construction are found. A missing directory gives null and is treated as empty.
			File[] files = new File(new AudioCacheMap().getCacheDirectory()).listFiles();
			for (File file : (files != null) ? files : new File[0]) {
				if (DataSource.toDataSource(file.getPath()).equals(source)) {
					try {
						return describe(source, Files.readAllBytes(file.toPath()));
					} catch (IOException e) {
						return null;
					}
				}
			}
			return null;
		});
	}

	private byte[] read(String path) throws IOException {
		try (InputStream in = app.getAssets().open(path)) {
			// The whole asset is loaded, because describe walks the chunks over the complete byte
			// array.
			return in.readAllBytes();
		}
	}

	/**
	 * Reads a WAV file's length and its INFO tags (INAM title, IART artist, IPRD album).
	 */
	private static ShadowMediaPlayer.MediaInfo describe(DataSource source, byte[] wav) {
		// WAV stores its sizes and rates little-endian.
		ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		int byteRate = 1;
		int duration = 0;
		// Skips the 12-byte RIFF header ("RIFF", file size, "WAVE") and walks the chunks for as
		// long as a full 8-byte chunk header fits.
		int position = 12;
		while (position + 8 <= wav.length) {
			String id = new String(wav, position, 4, StandardCharsets.US_ASCII);
			int size = buffer.getInt(position + 4);
			int body = position + 8;
			if (id.equals("fmt ")) {
				// The byte rate sits 8 bytes into the fmt body, after the format, the channel
				// count and the sample rate.
				byteRate = buffer.getInt(body + 8);
			} else if (id.equals("data")) {
				// Length in ms from the data size and the byte rate of an fmt chunk met earlier.
				// For example, 441000 bytes at 176400 bytes per second gives 2500 ms. The long
				// product keeps size times 1000 from overflowing an int.
				duration = (int) (size * 1000L / byteRate);
			} else if (id.equals("LIST")) {
				// Starts 4 bytes into the LIST body, past its list type, and walks the sub-chunks
				// within the LIST chunk's size.
				for (int tag = body + 4; tag + 8 <= body + size; ) {
					String tagId = new String(wav, tag, 4, StandardCharsets.US_ASCII);
					int tagSize = buffer.getInt(tag + 4);
					// Every NUL character is dropped, so the terminator of an INFO string does not
					// reach the title or artist.
					String value = new String(wav, tag + 8, tagSize, StandardCharsets.UTF_8).replace("\0", "");
					int key = tagId.equals("INAM") ? MediaMetadataRetriever.METADATA_KEY_TITLE
							: tagId.equals("IART") ? MediaMetadataRetriever.METADATA_KEY_ARTIST
							: tagId.equals("IPRD") ? MediaMetadataRetriever.METADATA_KEY_ALBUM : -1;
					if (key != -1) {
						ShadowMediaMetadataRetriever.addMetadata(source, key, value);
					}
					// Sub-chunks, like chunks, are padded to an even length, so a size of 5 moves
					// on 8 + 5 + 1 = 14 bytes.
					tag += 8 + tagSize + (tagSize & 1);
				}
			}
			position = body + size + (size & 1);
		}
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 0);
		// Registered under the given source and also returned, so the cache provider can hand it
		// straight back.
		ShadowMediaPlayer.addMediaInfo(source, info);
		return info;
	}

	/**
	 * Hands every recorded startService intent on, until none is left and every worker thread and
	 * the main thread are idle. Bind intents are recorded too; their START actions are skipped.
	 */
	public void handOn() throws Exception {
		Intent intent;
		// Idles first, so work the activity posted, which may start services, has run before the
		// first poll.
		idle();
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Skips the host's own bind intents, whose action ends like HOST_BIND, along with any
			// other intent whose action ends that way.
			if ((intent.getAction() != null) && intent.getAction().endsWith(".action.START")) {
				continue;
			}
			Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(serviceClass)) {
				// An IntentService is built fresh for each intent and given the next start id. The
				// idle that follows lets its queued work finish.
				Robolectric.buildService(serviceClass.asSubclass(IntentService.class), intent).create().startCommand(0, ++startId);
			} else {
				// Other services get the intent on the one instance the host keeps bound, so state
				// such as the current playlist survives between commands.
				startedInstance(serviceClass).onStartCommand(intent, 0, ++startId);
			}
			idle();
		}
	}

	/**
	 * Runs what is due on every looper, and waits for background tasks, until all are quiet.
	 */
	public void idle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Bounded to 1000 rounds, so work that keeps rescheduling itself cannot hold the caller
		// forever; after the last round it returns as if idle.
		for (int round = 0; round < 1000; round++) {
			boolean busy = false;
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (!shadowOf(looper).isIdle()) {
					shadowOf(looper).idle();
					busy = true;
				}
			}
			// Background tasks run on real threads, so the loop sleeps 10 ms and checks again.
			// Anything they post to a looper is run by the next round.
			if ((pool.getActiveCount() > 0) || !pool.getQueue().isEmpty()) {
				Thread.sleep(10);
				busy = true;
			}
			if (!busy) {
				return;
			}
		}
	}

	/**
	 * The running instance of a service that binds: reached through a binding of the host's own,
	 * which gets the instance an activity is bound to, or creates one.
	 */
	private Service startedInstance(Class<?> serviceClass) {
		Service service = started.get(serviceClass);
		if (service == null) {
			final Service[] bound = new Service[1];
			// Binding with BIND_AUTO_CREATE reaches the instance the activity is already bound to,
			// or creates one. The HOST_BIND action is the one handOn skips.
			app.bindService(new Intent(HOST_BIND, null, app, serviceClass), new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder binder) {
					bound[0] = (Service) ((ServiceBinder<?>) binder).serviceReference.get();
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					// Forgets the instance, so the next call binds again.
					started.remove(serviceClass);
				}
			}, Context.BIND_AUTO_CREATE);
			// Runs the main looper so that onServiceConnected has filled bound[0] before it is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			service = bound[0];
			started.put(serviceClass, service);
		}
		return service;
	}
}
