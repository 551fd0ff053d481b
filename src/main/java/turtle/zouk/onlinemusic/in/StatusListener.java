/*
 * Called by AudioCacheMap after each status write, outside the map's lock.
 */
package turtle.zouk.onlinemusic.in;

/**
 * Told of every status change of a cache item.
 */
public interface StatusListener
{
	void onStatusChanged(String key, CacheItem.ItemStatus status);
}
