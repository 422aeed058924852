/*
 * Holds per-track cache state keyed by uri and reports status changes to one listener. Reads of an
 * absent uri return defaults without creating an entry, while every setter creates the entry
 * through obtainItem. The entries go to a DataOutputStream through write and read, and to a Parcel
 * through writeToParcel and CREATOR, both times in the same field order; the listener is carried
 * by neither. getFileName and getTempFilePath derive a track's download path from its uri alone.
 */
package com.melsavel.sann;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.melsavel.sann.CacheItem.Status;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache entries, by track uri. Setters create a missing entry. The map travels whole in
 * intents to AudioCacheSaver and from AudioCacheLoader; the listener stays behind. Methods are
 * synchronized because the activity's cache scan uses the map off the main thread.
 */
public class AudioCacheMap implements CacheBinding, Parcelable {

	/**
	 * One shared instance, so a setter called on it adds entries that every holder of it sees.
	 */
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	/**
	 * Insertion order is kept, so write and writeToParcel emit entries in the order they were
	 * first set, and a read gives that order back.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	private CacheItem obtainItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			// Entries are created only here, on the first set; the getters never add one.
			items.put(fromUri, item);
		}
		return item;
	}

	private void changeStatus(String fromUri, CacheItem item, Status status) {
		// Setting the same status again changes nothing and sends no notice, so the listener sees
		// only real transitions.
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				// Called while the map's lock is held, since both callers are synchronized.
				listener.onStatusChanged(fromUri, status);
			}
		}
	}

	@Override
	public synchronized CacheItem getCacheItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String fromUri, int progress) {
		// Progress alone never notifies the listener; setProgressStatus does when the status also
		// changes.
		obtainItem(fromUri).progress = progress;
	}

	@Override
	public synchronized void setProgressStatus(String fromUri, int progress, Status status) {
		CacheItem item = obtainItem(fromUri);
		item.progress = progress;
		changeStatus(fromUri, item, status);
	}

	@Override
	public synchronized void setStatus(String fromUri, Status status) {
		changeStatus(fromUri, obtainItem(fromUri), status);
	}

	@Override
	public synchronized void setFilePath(String fromUri, String filePath) {
		obtainItem(fromUri).filePath = filePath;
	}

	@Override
	public synchronized void setCompleted(String fromUri, boolean completed) {
		obtainItem(fromUri).downloaded = completed;
	}

	@Override
	public synchronized boolean containsItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public synchronized boolean isDownloaded(String fromUri) {
		CacheItem item = items.get(fromUri);
		return (item != null) && item.downloaded;
	}

	@Override
	public synchronized Status getStatus(String fromUri) {
		CacheItem item = items.get(fromUri);
		// An unknown uri reads as NONE, as not downloaded and with file path "".
		return (item != null) ? item.status : Status.NONE;
	}

	@Override
	public synchronized String getFilePath(String fromUri) {
		CacheItem item = items.get(fromUri);
		return (item != null) ? item.filePath : "";
	}

	/**
	 * The app's folder on shared external storage; the map has no Context to ask for it.
	 */
	@Override
	public String getCacheDirectory() {
		return Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.melsavel.sann/cache/audio";
	}

	/**
	 * The same uri always gives the same name: the hex hash of the uri plus the extension of its
	 * last path segment, e.g. "http://host/a/song.mp3" -> "1f2e3d4c.mp3".
	 */
	@Override
	public String getFileName(String fromUri) {
		// hashCode can be negative, and toHexString then gives its eight-digit two's-complement
		// form, so the name never has a minus sign.
		String name = Integer.toHexString(fromUri.hashCode());
		String segment = Uri.parse(fromUri).getLastPathSegment();
		if (segment != null) {
			// A last segment without a dot, or a uri with no path, adds no extension.
			int dot = segment.lastIndexOf('.');
			if (dot >= 0) {
				name += segment.substring(dot);
			}
		}
		return name;
	}

	/**
	 * Where FileDownloader writes the track.
	 */
	@Override
	public String getTempFilePath(String fromUri) {
		return getCacheDirectory() + "/" + getFileName(fromUri);
	}

	/**
	 * Entry count, then per entry: uri, status name, downloaded, progress, file path.
	 */
	synchronized void write(DataOutputStream out) throws IOException {
		// Must mirror read field for field. A change to one needs the same change to the other, or
		// saved files stop reading back.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeBoolean(item.downloaded);
			out.writeInt(item.progress);
			out.writeUTF(item.filePath);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap cache = new AudioCacheMap();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			// Entries go in through obtainItem, so a uri repeated in the stream keeps one entry
			// holding the later values.
			CacheItem item = cache.obtainItem(in.readUTF());
			// Status.valueOf throws IllegalArgumentException for a name the enum lacks, and
			// AudioCacheLoader reports that as an error.
			item.status = Status.valueOf(in.readUTF());
			item.downloaded = in.readBoolean();
			item.progress = in.readInt();
			item.filePath = in.readUTF();
		}
		return cache;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.status.name());
			// downloaded travels as 1 or 0 and is read back as true for any non-zero value.
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeInt(item.progress);
			out.writeString(item.filePath);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			// Builds a fresh map without a listener, with entries in the order writeToParcel wrote
			// them.
			AudioCacheMap cache = new AudioCacheMap();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				CacheItem item = cache.obtainItem(in.readString());
				item.status = Status.valueOf(in.readString());
				item.downloaded = in.readInt() != 0;
				item.progress = in.readInt();
				item.filePath = in.readString();
			}
			return cache;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
