/*
 * Keeps cache items by URI key in an access-ordered LinkedHashMap capped at a size, so each add
 * past the cap drops the least recently touched item and deletes its file. Writes go through item,
 * which creates missing entries, and reads go through getItem, which never adds. Status changes
 * reach statusListener after the lock is released. read and write move the items to and from a
 * private app file by Java serialization.
 */
package turtle.zouk.onlinemusic.in;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items by key (a URI), at most size of them; adding one more drops the least recently
 * used. The methods are synchronized because the cache file services read and write a map off the
 * main thread.
 */
public class AudioCacheMap
{
	/**
	 * Told of a dropped item whose file existed: deleted says whether deleting it worked.
	 */
	public interface EvictionListener
	{
		void onItemEvicted(String key, String path, boolean deleted);
	}

	/**
	 * Size 0 means every item added is dropped at once, so this map stays empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	StatusListener statusListener;
	EvictionListener evictionListener;
	private final Map<String, CacheItem> items;

	public AudioCacheMap(int size, EvictionListener listener)
	{
		evictionListener = listener;
		// With access order true, get, put and computeIfAbsent on a key make it the newest, so the
		// eldest entry is the one touched least recently.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// size() is the map's own count and size is the constructor's cap. With a cap of
				// 2, a third distinct key makes size() 3 and drops the eldest.
				if (size() <= size)
				{
					return false;
				}
				String path = eldest.getValue().path;
				File file = new File(path);

				// The entry is dropped even when its file is missing or can't be deleted. Only an
				// existing file reaches the listener, with deleted false if the delete failed.
				if (file.exists())
				{
					boolean deleted = file.delete();
					// The field is read once so that the null check and the call use the same
					// listener even if the field changes in between.
					EvictionListener listener = evictionListener;

					if (listener != null)
					{
						listener.onItemEvicted(eldest.getKey(), path, deleted);
					}
				}
				return true;
			}
		};
	}

	/**
	 * Reads the cache file of that name from the app's files directory.
	 */
	@SuppressWarnings("unchecked")
	static AudioCacheMap read(Context context, String filename)
		throws IOException, ClassNotFoundException
	{
		// putAll goes through the same cap and eviction as any add. The stored order is least
		// recent first, so the rebuilt map keeps the same eldest entry.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename)))
		{
			cache.items.putAll((Map<String, CacheItem>)in.readObject());
		}
		return cache;
	}

	/**
	 * Writes the items, not the listeners, to the cache file of that name.
	 */
	void write(Context context, String filename) throws IOException
	{
		LinkedHashMap<String, CacheItem> copy;

		synchronized (this)
		{
			// The copy is made under the lock so that serialization, which runs outside it,
			// doesn't block other callers. The copy's insertion order is the current recency
			// order.
			copy = new LinkedHashMap<>(items);
		}
		try (ObjectOutputStream out = new ObjectOutputStream(
			context.openFileOutput(filename, Context.MODE_PRIVATE)))
		{
			out.writeObject(copy);
		}
	}

	private CacheItem item(String key)
	{
		// A missing key gets a default item, and adding it may push out the eldest entry.
		return items.computeIfAbsent(key, k -> new CacheItem());
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);

		// Unknown keys get a fresh item on every call, so writing to it changes nothing in the
		// map.
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}

	public boolean isDownloaded(String key)
	{
		return getItem(key).downloaded;
	}

	public String getPath(String key)
	{
		return getItem(key).path;
	}

	public CacheItem.ItemStatus getStatus(String key)
	{
		return getItem(key).status;
	}

	/**
	 * The file a download writes before it is complete: the item's path plus ".tmp".
	 */
	public String getTempPath(String key)
	{
		String path = getPath(key);

		// Example: a path of /m/a.mp3 gives /m/a.mp3.tmp, while an empty path stays empty instead
		// of becoming .tmp.
		return (path.length() > 0) ? (path + ".tmp") : "";
	}

	public synchronized void setPath(String key, String path)
	{
		item(key).path = path;
	}

	public synchronized void setDownloaded(String key, boolean downloaded)
	{
		item(key).downloaded = downloaded;
	}

	public synchronized void setItemLimit(String key, int limit)
	{
		item(key).limit = limit;
	}

	public void setStatus(String key, CacheItem.ItemStatus status)
	{
		synchronized (this)
		{
			item(key).status = status;
		}
		// The listener is notified outside the lock, so it runs without holding this map.
		notifyStatus(key, status);
	}

	public void updateItem(String key, int size, CacheItem.ItemStatus status)
	{
		synchronized (this)
		{
			CacheItem item = item(key);

			item.size = size;
			item.status = status;
		}
		notifyStatus(key, status);
	}

	private void notifyStatus(String key, CacheItem.ItemStatus status)
	{
		StatusListener listener = statusListener;

		if (listener != null)
		{
			listener.onStatusChanged(key, status);
		}
	}

	/**
	 * Adds the other map's items that this one lacks, and takes the other's item where only the
	 * other's is downloaded.
	 */
	public synchronized void merge(AudioCacheMap other)
	{
		Map<String, CacheItem> otherItems;

		synchronized (other)
		{
			// The other map is copied under its own lock and then read without it.
			otherItems = new LinkedHashMap<>(other.items);
		}
		for (Map.Entry<String, CacheItem> entry : otherItems.entrySet())
		{
			CacheItem mine = items.get(entry.getKey());

			// Existing entries win ties: if both or neither are downloaded, this map's item stays.
			// Only a download that is missing here is taken over.
			if ((mine == null) || ((!mine.downloaded) && (entry.getValue().downloaded)))
			{
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * The external storage's public Music folder.
	 */
	public String getDirectory()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
	}

	/**
	 * The directory plus the URI's last path segment.
	 */
	public String createPath(String uri)
	{
		return new File(getDirectory(), Uri.parse(uri).getLastPathSegment()).getPath();
	}
}
