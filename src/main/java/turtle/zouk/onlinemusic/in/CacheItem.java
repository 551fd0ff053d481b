/*
 * Holds one item's state as package-visible fields that AudioCacheMap changes under its lock. A
 * new item has an empty path, status READY, is not downloaded, and has size and limit 0.
 */
package turtle.zouk.onlinemusic.in;

import java.io.Serializable;

/**
 * One cached item. Cache files store these by Java serialization.
 */
public class CacheItem implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps saved cache files readable while the class stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	public enum ItemStatus
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	String path = "";
	ItemStatus status = ItemStatus.READY;
	boolean downloaded;
	int size;
	int limit;

	/**
	 * The answer for unknown keys: no path, READY, not downloaded.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
