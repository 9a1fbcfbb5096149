/*
 * Keeps one CacheItem per URL in an access-ordered LinkedHashMap. Writes create the item on first
 * use; reads answer a fresh empty item and add nothing. A URL's file path comes from a name-based
 * UUID under the app's external audio folder, and its partial download sits at that path plus
 * PARTIAL_SUFFIX. Changing a status notifies statusListener, and evicting an entry deletes its
 * file and tells cacheMapListener. load and save share one binary layout: an item count, then for
 * each item its URL, status name, downloaded flag, partial path and progress.
 */
package com.mr.tda;

import android.content.Context;
import android.os.Environment;

import com.mr.tda.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache file, keyed by URL and kept in order of use. It holds at most capacity
 * items: adding one more drops the least recently used item and deletes its file.
 */
public class AudioCacheMap
{
	public interface CacheMapListener
	{
		void onFileDeleted(String url, String filePath, boolean deleted);
	}

	/**
	 * A map that keeps nothing.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Appended to a file's path to give the path its download is written to until it is complete.
	 */
	static final String PARTIAL_SUFFIX = ".part";

	/**
	 * Set from outside the class; while it is null, status changes notify no one.
	 */
	CacheStatusListener statusListener;
	CacheMapListener cacheMapListener;
	private final int capacity;
	/**
	 * Access order is true, so get and put move an entry to the end and iteration runs least
	 * recently used first. Reads through getItem and isCached count as use; containsKey does not.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
		{
			// Runs after each put that adds a key. With capacity 2 holding a and b, putting c
			// gives size 3 > 2, so a is dropped. With capacity 0, as in EMPTY, every new entry is
			// dropped at once.
			if (size() <= capacity) return false;
			File file = new File(getFilePath(eldest.getKey()));
			// The listener is told only when there was a file to delete. The entry is dropped even
			// if the delete fails, and the listener's deleted argument reports that.
			if (file.exists())
			{
				boolean deleted = file.delete();
				if (cacheMapListener != null) cacheMapListener.onFileDeleted(eldest.getKey(), file.getPath(), deleted);
			}
			return true;
		}
	};

	public AudioCacheMap(int capacity, CacheMapListener listener)
	{
		this.capacity = capacity;
		this.cacheMapListener = listener;
	}

	/**
	 * Creates and inserts the item on first use, and that insert can evict the least recently used
	 * entry. Every caller either holds this map's lock or is load working on a map not yet shared.
	 */
	private CacheItem item(String url)
	{
		CacheItem item = items.get(url);
		if (item == null)
		{
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	public synchronized void setStatus(String url, CacheStatus status)
	{
		item(url).status = status;
		// The listener runs while this map's lock is held.
		if (statusListener != null) statusListener.onStatusChanged(url, status);
	}

	/**
	 * Progress is stored before setStatus, so a listener reading the item sees the new byte count.
	 */
	public synchronized void setStatusWithProgress(String url, int bytes, CacheStatus status)
	{
		item(url).progress = bytes;
		setStatus(url, status);
	}

	/**
	 * No listener call here; only status changes are announced.
	 */
	public synchronized void setProgress(String url, int bytes)
	{
		item(url).progress = bytes;
	}

	public synchronized void setDownloaded(String url, boolean downloaded)
	{
		item(url).downloaded = downloaded;
	}

	public synchronized void setPartialPath(String url, String partialPath)
	{
		item(url).partialPath = partialPath;
	}

	/**
	 * Goes through getItem, so an unknown URL gives "" and adds no entry.
	 */
	public synchronized String getPartialPath(String url)
	{
		return getItem(url).partialPath;
	}

	/**
	 * False for a URL the map does not hold.
	 */
	public synchronized boolean isCached(String url)
	{
		return getItem(url).downloaded;
	}

	public synchronized boolean containsItem(String url)
	{
		return items.containsKey(url);
	}

	public synchronized CacheItem getItem(String url)
	{
		CacheItem item = items.get(url);
		// A new empty item on each call, so changes made to it never reach the map.
		return (item != null) ? item : CacheItem.empty();
	}

	/**
	 * The folder downloads go to: the app's own folder on external storage.
	 */
	public String getDirectory()
	{
		// Does not touch items, so it takes no lock.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mr.tda/audio").getPath();
	}

	/**
	 * The same URL always gives the same file.
	 */
	public String getFilePath(String url)
	{
		// UUID.nameUUIDFromBytes hashes the URL's UTF-8 bytes into a fixed 36-character name. The
		// same URL always maps to the same file, whatever characters the URL contains.
		return new File(getDirectory(), UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
	}

	public String makePartialPath(String url)
	{
		// Equals the partial file FileDownloader writes when its TO_PATH is getFilePath(url).
		return getFilePath(url) + PARTIAL_SUFFIX;
	}

	/**
	 * Adds every item of other that this map lacks.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		ArrayList<Map.Entry<String, CacheItem>> entries;
		// Copies other's entries under other's lock and releases it before taking this one. Two
		// maps merging into each other therefore never hold both locks at once.
		synchronized (other)
		{
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : entries)
			{
				// A key already present keeps this map's item. New items are shared by reference
				// with other, are added in other's least-recently-used-first order, and may evict
				// entries here.
				if (!items.containsKey(entry.getKey())) items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Reads the app's private file of that name into a new map of the service's default size.
	 */
	static AudioCacheMap load(Context context, String fileName) throws IOException
	{
		// A loaded map starts with no listeners.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName))))
		{
			// A count of zero or less gives an empty map. Items were saved least recently used
			// first, so putting them back in file order rebuilds the usage order. If the file
			// holds more items than capacity, the earliest ones are evicted and their files
			// deleted during the load.
			for (int count = in.readInt(); count > 0; count--)
			{
				CacheItem item = map.item(in.readUTF());
				// valueOf throws IllegalArgumentException for an unknown name; reading past the
				// end throws EOFException, an IOException.
				item.status = CacheStatus.valueOf(in.readUTF());
				item.downloaded = in.readBoolean();
				item.partialPath = in.readUTF();
				item.progress = in.readInt();
			}
		}
		return map;
	}

	/**
	 * Writes the items, least recently used first, to the app's private file of that name.
	 */
	synchronized void save(Context context, String fileName) throws IOException
	{
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))))
		{
			// The count is written first so load knows how many records follow. Iterating under
			// this map's lock keeps the order and size consistent.
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				// writeUTF throws UTFDataFormatException, an IOException, for a string whose
				// encoding exceeds 65535 bytes.
				out.writeUTF(entry.getKey());
				out.writeUTF(item.status.name());
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.partialPath);
				out.writeInt(item.progress);
			}
		}
	}
}
