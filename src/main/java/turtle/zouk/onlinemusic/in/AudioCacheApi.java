/*
 * Declares the calls a bound client makes on the cache service, all keyed by the item's URI. They
 * cover setting an item's limit, size, status or flag, starting, cancelling and deleting
 * downloads, switching or merging cache files, and reading an item, its paths or whether it is
 * ready.
 */
package turtle.zouk.onlinemusic.in;

import android.app.PendingIntent;

/**
 * What a bound client may ask of AudioCacheService.
 */
public interface AudioCacheApi
{
	void setItemLimit(String key, int limit);

	void updateItem(String key, int size, CacheItem.ItemStatus state);

	void setItemStatus(String key, CacheItem.ItemStatus status);

	void setItemFlag(String key, boolean flag);

	boolean startDownload(String fromuri, boolean overwrite, boolean autoplay,
		PendingIntent completeNotification);

	boolean downloadItem(String fromUri);

	void cancelDownload(String fromUri);

	boolean deleteItem(String fromUri);

	String getCacheDirectory();

	void startLoadAndMerge(String filename);

	void setCurrentFile(String filename);

	CacheItem getItem(String fromUri);

	boolean hasItem(String fromUri);

	boolean isItemReady(String fromUri);

	String getItemPath(String fromUri);

	String getItemTempPath(String fromUri);
}
