/*
 * Keeps an in-memory map of audio download items keyed by source URI, and drives three helper
 * services: a file downloader, a cache saver and a cache loader. CacheBinding calls are forwarded
 * to `cache`. Work is started with startService intents, and the helpers' result broadcasts come
 * back through three receivers registered in onCreate, which update the map and rebroadcast under
 * AudioCache action names. Save and load never run together: a load asked for during a save waits
 * in pendingLoadFile, and the saver receiver starts it once that save ends. A finished load
 * replaces the whole map, and onDestroy saves back to the last loaded file name.
 */
package com.melsavel.sann;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.melsavel.sann.CacheItem.Status;
import com.melsavel.sann.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheBinding
{
	/**
	 * Name of the last file whose load completed; onDestroy saves to it, and while it is empty
	 * saveCache does nothing.
	 */
	String loadedFileName = "";
	/**
	 * File name of a load waiting for a running save to end; empty means nothing is waiting, and
	 * only the latest request is kept.
	 */
	String pendingLoadFile = "";

	/**
	 * True from the start of a save until its SAVED, CANCELLED or ERROR broadcast; savingFileName
	 * is used to match those broadcasts and to block a repeat save of the same file.
	 */
	private boolean saving;
	private String savingFileName;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Same pairing as the saving fields, for the loader service and its broadcasts.
	 */
	private boolean loading;
	private String loadingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Replaced wholesale when a load completes and set to null in onDestroy, which is why each
	 * delegating method checks for null.
	 */
	CacheBinding cache = new AudioCacheMap();

	/**
	 * External listener, told of each status change after the STATUS_CHANGE broadcast has been
	 * sent.
	 */
	private CacheListener listener;

	private final Handler handler = new Handler();

	@Override
	public final CacheItem getCacheItem(String fromUri)
	{
		// After onDestroy has nulled the map this returns CacheItem.empty() instead of failing.
		return cache != null ? cache.getCacheItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void setProgress(String fromUri, int progress)
	{
		if (cache != null) cache.setProgress(fromUri, progress);
	}

	@Override
	public final void setProgressStatus(String fromUri, int progress, Status status)
	{
		if (cache != null) cache.setProgressStatus(fromUri, progress, status);
	}

	@Override
	public final void setStatus(String fromUri, Status status)
	{
		if (cache != null) cache.setStatus(fromUri, status);
	}

	@Override
	public final void setFilePath(String fromUri, String filePath)
	{
		if (cache != null) cache.setFilePath(fromUri, filePath);
	}

	@Override
	public final void setCompleted(String fromUri, boolean completed)
	{
		if (cache != null) cache.setCompleted(fromUri, completed);
	}

	/**
	 * Returns true when the item is already on disk or a download was handed to the downloader,
	 * and false for a null map, an empty URI or no network. Example: with overwrite false, a
	 * downloaded item whose file still exists only gets READY and an ALREADY_IN_CACHE broadcast,
	 * even offline.
	 */
	public final boolean downloadItem(final String fromUri, final boolean overwrite, final boolean autoPlay)
	{
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			if (!overwrite && cache.isDownloaded(fromUri))
			{
				final String filePath = cache.getFilePath(fromUri);
				final File destinationFile = new File(filePath);

				// If the recorded file has gone from disk, control falls through and the item is
				// downloaded again.
				if (destinationFile.exists())
				{
					cache.setStatus(fromUri, Status.READY);

					final Intent intent = new Intent();
					intent.setAction("com.melsavel.sann.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.melsavel.sann.extra.FROM_URI", fromUri);
					intent.putExtra("com.melsavel.sann.extra.TO_PATH", filePath);
					intent.putExtra("com.melsavel.sann.extra.AUTOPLAY", autoPlay);
					sendBroadcast(intent);

					return true;
				}
			}

			if (NetworkState.isAvailable())
			{
				// QUEUED is set here; DOWNLOADING only follows once the downloader broadcasts that
				// it has begun.
				cache.setStatus(fromUri, Status.QUEUED);

				final File destinationDirectory = new File(cache.getCacheDirectory());
				// The return value is ignored; mkdirs also returns false when the directory
				// already exists.
				destinationDirectory.mkdirs();

				// The item's path becomes the temp path before the downloader is started, and the
				// DOWNLOADED handler never changes it, so that path is what later calls see.
				cache.setFilePath(fromUri, cache.getTempFilePath(fromUri));

				final Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.melsavel.sann.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.melsavel.sann.extra.TO_PATH", cache.getFilePath(fromUri));
				downloadIntent.putExtra("com.melsavel.sann.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.melsavel.sann.extra.AUTOPLAY", autoPlay);
				downloadIntent.putExtra("com.melsavel.sann.extra.OVERWRITE", false);
				// The downloader is given a list of MIME types to reject; only text/html is
				// listed.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.melsavel.sann.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(downloadIntent);

				return true;
			}
		}

		return false;
	}

	/**
	 * Turns downloader broadcasts into cache updates and AudioCache broadcasts. It ignores any URI
	 * that is empty or not already in the map, so a download of an item removed by a later load
	 * goes unreported.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.melsavel.sann.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.melsavel.sann.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
				{
					final String filePath = intent.getStringExtra("com.melsavel.sann.extra.TO_PATH");

					cache.setStatus(fromUri, Status.DOWNLOADING);

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.melsavel.sann.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.melsavel.sann.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("com.melsavel.sann.extra.TO_PATH", filePath);
					sendBroadcast(broadcastIntent);
				}
			}

			if ("com.melsavel.sann.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.melsavel.sann.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
				{
					final String filePath = intent.getStringExtra("com.melsavel.sann.extra.TO_PATH");

					cache.setCompleted(fromUri, true);
					cache.setStatus(fromUri, Status.DOWNLOADED);

					// autoPlay makes a round trip through the downloader intent so the DOWNLOADED
					// rebroadcast can carry the caller's original choice.
					final boolean autoPlay = intent.getBooleanExtra("com.melsavel.sann.extra.AUTOPLAY", false);

					final Intent broadcastResponse = new Intent();
					broadcastResponse.setAction("com.melsavel.sann.AudioCache.broadcast.DOWNLOADED");
					broadcastResponse.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastResponse.putExtra("com.melsavel.sann.extra.FROM_URI", fromUri);
					broadcastResponse.putExtra("com.melsavel.sann.extra.TO_PATH", filePath);
					broadcastResponse.putExtra("com.melsavel.sann.extra.AUTOPLAY", autoPlay);
					sendBroadcast(broadcastResponse);
				}
			}
			else
				if ("com.melsavel.sann.FileDownloader.broadcast.CANCELLED".equals(action))
				{
					final String fromUri = intent.getStringExtra("com.melsavel.sann.extra.FROM_URI");

					if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
					{
						cache.setStatus(fromUri, Status.CANCELLED);
					}
				}
				else
					if ("com.melsavel.sann.FileDownloader.broadcast.ERROR".equals(action))
					{
						final String fromUri = intent.getStringExtra("com.melsavel.sann.extra.FROM_URI");

						if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
						{
							cache.setStatus(fromUri, Status.ERROR);
							
							// A non-empty message is sent in the FILE extra; without one the
							// generic broadcastError is sent, which names no URI.
							final String errorMessage = intent.getStringExtra("com.melsavel.sann.extra.ERROR_MESSAGE");

							if (errorMessage != null && errorMessage.length() > 0)
							{
								final Intent broadcastResponse = new Intent();
								broadcastResponse.setAction("com.melsavel.sann.AudioCache.broadcast.ERROR");
								broadcastResponse.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastResponse.putExtra("com.melsavel.sann.extra.FILE", errorMessage);
								sendBroadcast(broadcastResponse);
							}
							else
							{
								broadcastError();
							}
						}
					}
		}
	}

	/**
	 * Sends an ERROR whose FILE extra is empty, so a receiver cannot tell which download, save or
	 * load failed.
	 */
	final void broadcastError()
	{
		final Intent broadcastResponse = new Intent();
		broadcastResponse.setAction("com.melsavel.sann.AudioCache.broadcast.ERROR");
		broadcastResponse.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastResponse.putExtra("com.melsavel.sann.extra.FILE", "");
		sendBroadcast(broadcastResponse);
	}

	/**
	 * The status travels as its enum name string, so a receiver can turn it back with
	 * Status.valueOf.
	 */
	final void broadcastStatusChange(String fromUri, Status status)
	{
		final Intent broadcastResponse = new Intent();
		broadcastResponse.setAction("com.melsavel.sann.AudioCache.broadcast.STATUS_CHANGE");
		broadcastResponse.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastResponse.putExtra("com.melsavel.sann.extra.STATUS", status.name());
		broadcastResponse.putExtra("com.melsavel.sann.extra.FILE", fromUri);
		sendBroadcast(broadcastResponse);
	}

	public final boolean deleteItem(final String fromUri)
	{
		// Only downloaded items are deleted, with or without a network. true means the request
		// was accepted, even when the path is empty and nothing happens.
		if (cache != null && fromUri != null && fromUri.length() > 0
			&& cache.isDownloaded(fromUri))
		{
			final String filePath = cache.getFilePath(fromUri);

			// An empty path leaves the item untouched and the method still returns true.
			if (filePath != null && filePath.length() > 0)
			{
				final File destinationFile = new File(filePath);

				if (destinationFile.exists())
				{
					// The file is deleted through FileDeleteTask; the cache is only changed in the
					// callback, once the outcome is known.
					new FileDeleteTask(new DeleteCallback() {

						@Override
						public final void onDeleteResult(boolean success)
						{
							if (success)
							{
								// Clearing completed makes isDownloaded false, so a later
								// downloadItem fetches the file again.
								cache.setCompleted(fromUri, false);
								cache.setStatus(fromUri, Status.READY);

								final Intent broadcastResponse = new Intent();
								broadcastResponse.setAction("com.melsavel.sann.AudioCache.broadcast.DELETED");
								broadcastResponse.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastResponse.putExtra("com.melsavel.sann.extra.FROM_URI", fromUri);
								broadcastResponse.putExtra("com.melsavel.sann.extra.TO_PATH", filePath);
								sendBroadcast(broadcastResponse);
							}
							else
							{
								// This ERROR puts the URI in FILE and the text in ERROR_MESSAGE,
								// unlike the downloader path, which puts the message itself in
								// FILE.
								final Intent broadcastResponse = new Intent();
								broadcastResponse.setAction("com.melsavel.sann.AudioCache.broadcast.ERROR");
								broadcastResponse.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastResponse.putExtra("com.melsavel.sann.extra.ERROR_MESSAGE",
									getString(R.string.unable_to_delete_file, filePath));
								broadcastResponse.putExtra("com.melsavel.sann.extra.FILE", fromUri);
								sendBroadcast(broadcastResponse);
							}
						}
					}).execute(filePath);
				}
				else
				{
					// The file is already missing, so the item is reset at once and no DELETED
					// broadcast is sent.
					cache.setCompleted(fromUri, false);
					cache.setStatus(fromUri, Status.READY);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * These getters return neutral values (false, Status.NONE, empty string) once onDestroy has
	 * nulled the map.
	 */
	@Override
	public final boolean containsItem(String fromUri)
	{
		return cache != null ? cache.containsItem(fromUri) : false;
	}

	@Override
	public final boolean isDownloaded(String fromUri)
	{
		return cache != null ? cache.isDownloaded(fromUri) : false;
	}

	@Override
	public final Status getStatus(String fromUri)
	{
		return cache != null ? cache.getStatus(fromUri) : Status.NONE;
	}

	@Override
	public final String getFilePath(String fromUri)
	{
		return cache != null ? cache.getFilePath(fromUri) : "";
	}

	@Override
	public final String getCacheDirectory()
	{
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final String getFileName(String fromUri)
	{
		return cache != null ? cache.getFileName(fromUri) : "";
	}

	@Override
	public final String getTempFilePath(String fromUri)
	{
		return cache != null ? cache.getTempFilePath(fromUri) : "";
	}

	/**
	 * Ignores empty names and a second save of the file already being saved. A save of a different
	 * file overwrites savingFileName, so the earlier save's result broadcasts no longer match and
	 * are dropped.
	 */
	final void saveCache(final String saveFileName)
	{
		if (saveFileName != null && saveFileName.length() > 0 && cache != null
			&& !saveFileName.equals(savingFileName))
		{
			final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			// The map goes into the intent as a parcelable extra, so `cache` must be an
			// AudioCacheMap here.
			saveIntent.putExtra("com.melsavel.sann.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			saveIntent.putExtra("com.melsavel.sann.extra.FILENAME", saveFileName);

			saving = true;
			savingFileName = saveFileName;

			startService(saveIntent);
		}
	}

	/**
	 * Shared by saver and loader cancellation; the FILENAME extra is the only clue to which
	 * operation stopped.
	 */
	final void broadcastCancelled(final String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.melsavel.sann.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.melsavel.sann.extra.FILENAME", filename);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Acts only on broadcasts whose FILENAME equals savingFileName. On every one of the three
	 * outcomes it clears the save state and then starts any load that was waiting.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.melsavel.sann.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("com.melsavel.sann.extra.FILENAME");

				if (filename != null && filename.equals(savingFileName))
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.melsavel.sann.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.melsavel.sann.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);

					// saving must be false before loadCache runs below, or loadCache would park
					// the file again and it would never start.
					saving = false;
					savingFileName = "";

					if (pendingLoadFile != null && pendingLoadFile.length() > 0)
					{
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
			else
				if ("com.melsavel.sann.AudioCacheSaver.broadcast.CANCELLED".equals(action))
				{
					final String filename = intent.getStringExtra("com.melsavel.sann.extra.FILENAME");

					if (filename != null && filename.equals(savingFileName))
					{
						broadcastCancelled(filename);

						saving = false;
						savingFileName = "";

						// Load cache anyway
						if (pendingLoadFile != null && pendingLoadFile.length() > 0)
						{
							loadCache(pendingLoadFile);
							pendingLoadFile = "";
						}
					}
				}
				else
					if ("com.melsavel.sann.AudioCacheSaver.broadcast.ERROR".equals(action))
					{
						final String filename = intent.getStringExtra("com.melsavel.sann.extra.FILENAME");

						if (filename != null && filename.equals(savingFileName))
						{
							broadcastError();

							saving = false;
							savingFileName = "";

							// Load cache anyway
							if (pendingLoadFile != null && pendingLoadFile.length() > 0)
							{
								loadCache(pendingLoadFile);
								pendingLoadFile = "";
							}
						}
					}
		}
	}

	/**
	 * Skips empty names and a file already being loaded. During a save it only records the name:
	 * with a save running, loadCache("a") then loadCache("b") leaves "b" waiting, and only "b"
	 * loads after SAVED.
	 */
	final void loadCache(final String loadFileName)
	{
		if (loadFileName != null && loadFileName.length() > 0 && cache != null
			&& !loadFileName.equals(loadingFileName))
		{
			// During a save the load waits; the saver receiver starts it once the save ends.
			if (saving)
			{
				pendingLoadFile = loadFileName;
				return;
			}

			final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.melsavel.sann.extra.FILENAME", loadFileName);

			loading = true;
			loadingFileName = loadFileName;

			startService(loadIntent);
			
			// If this file was the waiting one, it is cleared now that its load has started
			// directly.
			if (loadFileName.equals(pendingLoadFile)) pendingLoadFile = "";
		}
	}

	/**
	 * Acts only on broadcasts matching loadingFileName. LOADED swaps in the parceled map,
	 * CANCELLED and ERROR just end the load.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.melsavel.sann.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.melsavel.sann.extra.FILENAME");

				if (filename != null && filename.equals(loadingFileName))
				{
					loadedFileName = filename;
					
					// The previous map is discarded, so status or path changes made to it after
					// the load was asked for are not carried over.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.melsavel.sann.extra.AUDIO_CACHE");
					
					if (loadedFileName.equals(pendingLoadFile)) pendingLoadFile = "";

					// The new map gets the same forwarding listener as in onCreate, so status
					// changes keep reaching the broadcast and the external listener.
					cache.setListener(new CacheListener() {
						
						@Override
						public final void onStatusChanged(String fromUri, Status status)
						{
							broadcastStatusChange(fromUri, status);
							if (listener != null) listener.onStatusChanged(fromUri, status);
						}
					});
					
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.melsavel.sann.AudioCache.broadcast.LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.melsavel.sann.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);

					loading = false;
					loadingFileName = "";
				}
			}
			else
				if ("com.melsavel.sann.AudioCacheLoader.broadcast.CANCELLED".equals(action))
				{
					final String filename = intent.getStringExtra("com.melsavel.sann.extra.FILENAME");

					if (filename != null && filename.equals(loadingFileName))
					{
						broadcastCancelled(filename);

						loading = false;
						loadingFileName = "";
					}
				}
				else
					if ("com.melsavel.sann.AudioCacheLoader.broadcast.ERROR".equals(action))
					{
						final String filename = intent.getStringExtra("com.melsavel.sann.extra.FILENAME");

						if (filename != null && filename.equals(loadingFileName))
						{
							broadcastError();

							loading = false;
							loadingFileName = "";
						}
					}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder wrapping this service as its CacheBinding.
		return new ServiceBinder<CacheBinding>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onCreate()
	{
		// A null map or the shared EMPTY_CACHE is replaced with a fresh map before the listener is
		// attached.
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
		{
			cache = new AudioCacheMap();
		}

		cache.setListener(new CacheListener() {
			
			@Override
			public final void onStatusChanged(String fromUri, Status status)
			{
				broadcastStatusChange(fromUri, status);
				if (listener != null) listener.onStatusChanged(fromUri, status);
			}
		});

		// Each receiver is created and registered only when it is still null, and the save and
		// load state is reset as it is registered.
		if (downloaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.melsavel.sann.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.melsavel.sann.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.melsavel.sann.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.melsavel.sann.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
			{
				registerAppReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.melsavel.sann.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.melsavel.sann.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.melsavel.sann.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, filter);

				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.melsavel.sann.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.melsavel.sann.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.melsavel.sann.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, filter);

				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * On API 33 and later the receiver is registered as not exported, so other apps cannot send it
	 * these actions; older versions have no such flag and use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so the result of the final save started below is never
		// handled by this service.
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}

		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		// Saves to the last loaded name; if no load ever completed the name is empty and nothing
		// is saved.
		saveCache(loadedFileName);
		
		if (cache != null)
		{
			// The listener is cleared and the map dropped, so the delegating methods return their
			// defaults from here on.
			cache.setListener(null);
		}
		
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Both the intent and its action are dereferenced without a check, so both must be
		// non-null.
		final String action = intent.getAction();

		// START and SET_ITEM do nothing beyond making sure the service is running.
		if (action.equals("com.melsavel.sann.AudioCache.action.START"))
		{

		}
		else
			if (action.equals("com.melsavel.sann.AudioCache.action.SAVE_CACHE"))
			{
				final String filename = intent.getStringExtra("com.melsavel.sann.extra.FILENAME");
				// Without a FILENAME extra, "com.melsavel.sann_cache.dat" is used; LOAD_CACHE
				// below uses the same default.
				saveCache(filename == null || filename.length() == 0 ? "com.melsavel.sann_cache.dat" : filename);
			}
			else
				if (action.equals("com.melsavel.sann.AudioCache.action.LOAD_CACHE"))
				{
					final String filename = intent.getStringExtra("com.melsavel.sann.extra.FILENAME");
					loadCache(filename == null || filename.length() == 0 ? "com.melsavel.sann_cache.dat" : filename);
				}
				else
					if (action.equals("com.melsavel.sann.AudioCache.action.SET_ITEM"))
					{

					}
					else
						if (action.equals("com.melsavel.sann.AudioCache.action.DOWNLOAD"))
						{
							// The boolean result is dropped, and when downloadItem returns false
							// (no network or empty URI) no broadcast is sent, so the caller hears
							// nothing.
							downloadItem(intent.getStringExtra("com.melsavel.sann.extra.FROM_URI"), intent.getBooleanExtra(
								"com.melsavel.sann.extra.OVERWRITE", false), intent.getBooleanExtra("com.melsavel.sann.extra.AUTOPLAY", false));
						}
						else
							if (action.equals("com.melsavel.sann.AudioCache.action.DELETE"))
							{
								deleteItem(intent.getStringExtra("com.melsavel.sann.extra.FROM_URI"));
							}

		// START_NOT_STICKY means the system does not restart the service with a null intent after
		// killing it, so the null-unsafe action check above is not hit that way.
		return Service.START_NOT_STICKY;
	}
}
