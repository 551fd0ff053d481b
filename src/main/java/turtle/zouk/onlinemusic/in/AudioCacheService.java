/*
 * Keeps a cache of downloaded audio items keyed by source URI in an AudioCacheMap, which can be
 * swapped between named cache files. Requests arrive as AudioCacheApi calls through the binder
 * from onBind, or as start intents in onStartCommand. Downloads, saves, loads and updates of other
 * cache files are handed to the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services. Their results come back as local broadcasts to the four inner
 * receivers registered in onCreate. Those receivers update the current cache, the pending-download
 * set and the foreground count, then re-broadcast AudioCache.broadcast.* intents. A change
 * timestamp compared against the last save time decides whether the cache is written out when
 * downloads finish or the service is destroyed.
 */
package turtle.zouk.onlinemusic.in;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Name under which currentCache is registered and saved. Empty means no file has been chosen
	 * yet, and setCurrentFile then merges the unnamed cache into the next file. Downloader
	 * broadcasts are matched against this name to decide whether they belong to the current cache.
	 */
	private String currentFilename = "";
	/**
	 * Load that waits for a running save to finish. The saver receiver starts it after a SAVED,
	 * CANCELLED or ERROR for the save in progress, and startLoader clears it once that name is
	 * loaded.
	 */
	private String queuedFilename = "";
	/**
	 * Set by every item status change and by each completed load or merge; hasChangedSinceSave
	 * compares it with lastSaveTime.
	 */
	private long lastActivityTime;
	/**
	 * Set only when the saver reports SAVED for the file being saved.
	 */
	private long lastSaveTime;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Number of showForeground calls not yet balanced by a finished, cancelled or failed download.
	 * When it reaches zero the cache is saved if changed and the foreground notification is
	 * removed; it is clamped so it never goes below zero.
	 */
	private int activeDownloads;
	/**
	 * URIs whose download is queued or running. The field is reset to null whenever the last entry
	 * is removed, so every reader must check for null first, as isPending does.
	 */
	private Set<String> pendingDownloads;
	/**
	 * File the saver is currently writing. startSaver skips another request for the same name
	 * until a saver broadcast clears this to empty.
	 */
	private String savingFilename;
	/**
	 * File the loader is currently reading; it blocks duplicate startLoader calls until a loader
	 * broadcast clears it.
	 */
	private String loadingFilename;
	/**
	 * Assigned in onCreate, and every broadcast helper depends on it, so none of them may run
	 * before onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Called when the cache evicts an entry: a deleted file is announced as DELETED, and a file
	 * that could not be deleted is reported as an error carrying its path.
	 */
	private AudioCacheMap.EvictionListener cacheListener = (key, path, deleted) -> {
		if (deleted)
		{
			broadcastDeleted(key, path);
		}
		else
		{
			broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Placeholder cache created with the instance; onCreate replaces it only if it is null or the
	 * shared EMPTY map, and then attaches the status listener.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), cacheListener);
	/**
	 * Optional outside listener that receives every item status change after the broadcast has
	 * been sent.
	 */
	private StatusListener statusListener;
	/**
	 * Attached to each cache this service adopts. It stamps lastActivityTime, so the next
	 * saveIfChanged writes the file, then broadcasts STATUS_CHANGE with the status name and key,
	 * and finally forwards to statusListener.
	 */
	private StatusListener cacheStatusListener = (key, status) -> {
		lastActivityTime = System.currentTimeMillis();

		// Broadcast the change
		Intent i = new Intent();
		i.setAction("turtle.zouk.onlinemusic.in.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("turtle.zouk.onlinemusic.in.extra.STATUS", status.name());
		i.putExtra("turtle.zouk.onlinemusic.in.extra.FILE", key);
		localBroadcastManager.sendBroadcast(i);

		// Reading the field once keeps the null check and the call on the same reference, even if
		// statusListener is reassigned in between.
		StatusListener listener = statusListener;

		if (listener !=null)
		{
			listener.onStatusChanged(key, status);
		}
	};
	/**
	 * Static registry of caches by cache filename, created on first registration. Callers reach it
	 * through getCache. Because it is a ConcurrentHashMap it rejects null keys and values, which
	 * is why registerCache filters them out.
	 */
	private static Map<String, AudioCacheMap> cachesByName;

	/**
	 * Capacity given to every new AudioCacheMap this class creates.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Each call adds one to activeDownloads. Because the same notification id is always used,
	 * repeated calls update a single notification instead of stacking new ones.
	 */
	private void showForeground(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A null or empty filename is ignored. A null cache removes the entry for that name; otherwise
	 * the cache replaces whatever was registered under it.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			if (cachesByName == null)
			{
				cachesByName=new ConcurrentHashMap<>();
			}
			if (cachesByName != null)
			{
				if (cache != null)
				{
					cachesByName.put(filename, cache);
				}
				else
				{
					cachesByName.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, when nothing has been registered yet, or when the
	 * name is unknown.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		if ((filename != null) && (filename.length() > 0) && ( cachesByName != null ))
		{
			return cachesByName.get(filename);
		}
		return null;
	}


	/**
	 * Persists the flag "notfound_" + key in this class's private preferences, and apply writes it
	 * asynchronously. isNotFound reads the flag back, and startLoadAndMerge uses it to skip files
	 * that were already merged away.
	 */
	private static void markNotFound(Context context, String key)
	{
		if ((key != null) && (key.length() > 0))
		{
			SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putBoolean(("notfound_" + key), true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The cache is registered under the filename before the saver starts, so getCache can return
	 * it by that name. savingFilename is recorded so that a second request for the same file is
	 * dropped while this save runs. A null or empty name or a null cache does nothing.
	 */
	private void startSaver(String filename, AudioCacheMap cache)
	{
		if ((filename != null) && (filename.length() > 0) && (cache != null) &&
			(!filename.equals(savingFilename)))
		{
			Intent saveIntent = new Intent(AudioCacheService.this,
				AudioCacheSaver.class);

			registerCache(filename, cache);
			saveIntent.putExtra("turtle.zouk.onlinemusic.in.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
		}
	}

	/**
	 * With no registered cache for the name, this installs an empty cache, registers it and starts
	 * the loader; the stored contents arrive later through the LOADED broadcast. Otherwise it
	 * adopts the registered map, and with flush set it merges the current entries into it. For
	 * example, if currentFilename is empty and "a" is registered, setCurrentFile("a") merges the
	 * unnamed cache into a's map.
	 */
	private void switchToFile(String filename, boolean flush)
	{
		AudioCacheMap cache = getCache(filename);

		if (cache == null)
		{
			currentCache = new AudioCacheMap(defaultCacheSize(),
				cacheListener);
			currentCache.statusListener = cacheStatusListener;
			registerCache(filename, currentCache);
			startLoader(filename);
		}
		else
		{
			// Listeners are attached again because a registered map may have been created without
			// them, or onDestroy may have detached them.
			cache.evictionListener = cacheListener;
			cache.statusListener = cacheStatusListener;
			if ((flush) && (currentCache != null))
			{
				if (cache != currentCache)
				{
					cache.merge(currentCache);
				}
			}
			currentCache = cache;
		}
		currentFilename = filename;
	}

	private static boolean isNotFound(Context context, String key)
	{
		boolean notFound = false;

		if ((key != null) && (key.length() > 0))
		{
			SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);

			if (preferences != null)
			{
				notFound = preferences.getBoolean(("notfound_" + key), false);
			}
		}
		return notFound;
	}

	/**
	 * Writes the current cache under currentFilename only when an item has changed since the last
	 * successful save.
	 */
	private void saveIfChanged()
	{
		if (hasChangedSinceSave())
		{
			startSaver(currentFilename, currentCache);
		}
	}

	private void broadcastAlreadyInCache(String fromuri, String path)
	{
		Intent i = new Intent();
		i.setAction("turtle.zouk.onlinemusic.in.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("turtle.zouk.onlinemusic.in.extra.FROM_URI", fromuri);
		i.putExtra("turtle.zouk.onlinemusic.in.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Registers and saves the current cache under its own name before setCurrentFile switches away
	 * from it, so the saver can still find it by name after currentCache is replaced.
	 */
	private void flushCurrent()
	{
		registerCache(currentFilename, currentCache);
		saveCache(currentFilename);
	}

	private boolean hasChangedSinceSave()
	{
		// For example, lastActivityTime 5000 and lastSaveTime 4000 gives true; a SAVED broadcast
		// stamped at 6000 makes it false until the next status change.
		return lastActivityTime > lastSaveTime;
	}

	/**
	 * Built once and reused, so each progress update changes this same builder. Its channel id
	 * "audio_cache" matches the channel that onCreate creates.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(
				getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	/**
	 * The current cache is always the one saved, whatever filename is given, so a SAVE_CACHE
	 * intent naming another file writes the current contents under that name.
	 */
	private void saveCache(String filename)
	{
		startSaver(filename, currentCache);
	}

	/**
	 * ArraySet stores a URI only once, however often it is added.
	 */
	private void addPending(String fromuri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromuri);
	}

	/**
	 * Skips a null or empty name and a name that is already loading. It also clears queuedFilename
	 * when that name is the one now started.
	 */
	void startLoader(String filename)
	{
		if ((filename != null) && (filename.length() > 0) &&
			(!filename.equals(loadingFilename)))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);

			intent.putExtra("turtle.zouk.onlinemusic.in.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(queuedFilename))
			{
				queuedFilename = "";
			}
		}
	}

	/**
	 * This and the following item setters do nothing once currentCache is null, which is the case
	 * after onDestroy.
	 */
	@Override
	public void setItemLimit(String key, int limit)
	{
		if (currentCache !=null)
		{
			currentCache.setItemLimit(key, limit);
		}
	}

	@Override
	public void updateItem(String key, int size, CacheItem.ItemStatus state)
	{
		if (currentCache !=null)
		{
			currentCache.updateItem(key, size, state);
		}
	}

	void broadcastDownloaded(String fromuri, String path)
	{
		Intent i = new Intent();
		i.setAction("turtle.zouk.onlinemusic.in.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("turtle.zouk.onlinemusic.in.extra.FROM_URI", fromuri);
		i.putExtra("turtle.zouk.onlinemusic.in.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(i);
	}
	@Override
	public void setItemStatus(String key, CacheItem.ItemStatus status)
	{
		if (currentCache !=null)
		{
			currentCache.setStatus(key, status);
		}
	}
	
	@Override
	public void setItemFlag(String key, boolean flag)
	{
		if (currentCache !=null)
		{
			currentCache.setDownloaded(key, flag);
		}
	}
	
	/**
	 * Returns true when the URI is already pending, when it is already downloaded and its file
	 * exists, or when a new download is queued. Returns false for a missing cache, an empty URI,
	 * or no network. Overwrite only skips the in-cache check; the downloader is always sent
	 * OVERWRITE false. The AUDIO_CACHE_FILENAME extra lets the receiver tell whether the result
	 * belongs to the cache that is current when it arrives.
	 */
	@Override
	public boolean startDownload(String fromuri, boolean overwrite, boolean autoplay, 
			PendingIntent completeNotification)
	{
		// is the download already in progress ?
		if (isPending(fromuri))
		{
			return true;
		}
		// cache for storing downloaded items
		AudioCacheMap cache = currentCache;

		if ((cache == null) || (fromuri == null) || (fromuri.length() <= 0))
		{
			return false;
		}
		// already in cache ?
		if ((overwrite == false) && (cache.isDownloaded(fromuri)))
		{
			String path = cache.getPath(fromuri);
			boolean exists = new File(path).exists();

			if (exists)
			{
				cache.setStatus(fromuri, CacheItem.ItemStatus.READY);
				broadcastAlreadyInCache(fromuri, path);
				return true;
			}
		}
		if (NetworkUtils.isAvailable())
		{
			cache.setStatus(fromuri, CacheItem.ItemStatus.QUEUED);
			// create the cache directory if necessary
			(new File(cache.getDirectory())).mkdirs();
			// Queue a new download
			String tempPath = cache.createPath(fromuri);
			cache.setPath(fromuri, tempPath);
			Intent downloadIntent = new Intent(
				AudioCacheService.this, FileDownloader.class);

			downloadIntent.putExtra("turtle.zouk.onlinemusic.in.extra.FROM_URI", fromuri);
			downloadIntent.putExtra("turtle.zouk.onlinemusic.in.extra.TO_PATH",
				cache.getPath(fromuri));
			downloadIntent.putExtra("turtle.zouk.onlinemusic.in.extra.ACCEPT_HEADER", "audio/*");
			downloadIntent.putExtra("turtle.zouk.onlinemusic.in.extra.AUTOPLAY", autoplay);
			downloadIntent.putExtra("turtle.zouk.onlinemusic.in.extra.AUDIO_CACHE_FILENAME", currentFilename);
			downloadIntent.putExtra("turtle.zouk.onlinemusic.in.extra.TIMESTAMP", System.currentTimeMillis());
			if (completeNotification != null)
			{
				downloadIntent.putExtra("turtle.zouk.onlinemusic.in.extra.AUTOPLAY_INTENT",
					completeNotification);
			}
			downloadIntent.putExtra("turtle.zouk.onlinemusic.in.extra.OVERWRITE", false);

			// text/html is refused, so an HTML page served in place of audio is not accepted as
			// the file.
			ArrayList<String> unacceptableTypes = new ArrayList<>();

			unacceptableTypes.add("text/html");
			downloadIntent.putStringArrayListExtra("turtle.zouk.onlinemusic.in.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

			// display the notification
			showForeground(getNotificationBuilder()
				.setContentText("")
				.build());
			startService(downloadIntent);
			// Add to pending downloads
			addPending(fromuri);
			return true;
		}
		return false;
	}

	/**
	 * Returns an empty string when there is no cache.
	 */
	@Override
	public String getCacheDirectory()
	{
		String cacheDirectory = "";
		AudioCacheMap cache = currentCache;

		if (cache != null)
		{
			cacheDirectory = cache.getDirectory();
		}
		return cacheDirectory;
	}

	/**
	 * A new LocalBinder wrapping this service is returned for each bind.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<>(this);
	}

	/**
	 * Returning true makes the system call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Return true if you would like to have the service's onRebind(Intent) method later called when new clients 
		//	bind to it.
		return true;
	}

	void broadcastDeleted(String fromUri, String thePath)
	{
		Intent i = new Intent();
		i.setAction("turtle.zouk.onlinemusic.in.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("turtle.zouk.onlinemusic.in.extra.FROM_URI", fromUri);
		i.putExtra("turtle.zouk.onlinemusic.in.extra.TO_PATH", thePath);
		localBroadcastManager.sendBroadcast(i);
	}
	
	void broadcastError()
	{
		Intent i = new Intent();
		i.setAction("turtle.zouk.onlinemusic.in.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// no specific message; an empty file name so that no item matches
		i.putExtra("turtle.zouk.onlinemusic.in.extra.FILE", "");
		localBroadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Loads another named cache with MERGE_AND_DELETE set, and the loader receiver's LOADED branch
	 * folds it into the current one. The load is skipped for an empty name, for a name marked not
	 * found, and for the current file.
	 */
	@Override
	public void startLoadAndMerge(String filename)
	{
		if ((filename.length() > 0) && !(isNotFound(this, filename)) &&
			(!filename.equals(currentFilename)))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("turtle.zouk.onlinemusic.in.extra.FILENAME", filename);
			intent.putExtra("turtle.zouk.onlinemusic.in.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	void broadcastErrorMessage(String fromuri, String eMessage)
	{
		Intent i = new Intent();
		i.setAction("turtle.zouk.onlinemusic.in.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("turtle.zouk.onlinemusic.in.extra.ERROR_MESSAGE", eMessage);
		i.putExtra("turtle.zouk.onlinemusic.in.extra.FILE", fromuri);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * An empty name is ignored and the current name is a no-op. If the current file is unnamed,
	 * its entries are merged into the target. Otherwise the current cache is saved under its own
	 * name first, and the switch happens without merging. With no current cache at all, the switch
	 * happens without saving.
	 */
	@Override
	public void setCurrentFile(String filename)
	{
		if (filename.length() > 0)
		{
			if (currentCache != null)
			{
				if (filename.equals(currentFilename))
				{
					return;
				}
				// no current file - switch and merge into the new one
				if ((currentFilename == null) || (currentFilename.length() <= 0))
				{
					switchToFile(filename, true);
					return;
				}
				// flush the current file
				flushCurrent();
			}
			// switch to new file
			switchToFile(filename, false);
		}
	}

	/**
	 * False for a null URI and whenever the pending set is null, which happens when no downloads
	 * remain.
	 */
	boolean isPending(String fromUri)
	{
		return ((pendingDownloads != null) && (fromUri != null) &&
			(pendingDownloads.contains(fromUri)));
	}

	@Override
	public boolean downloadItem(String fromUri)
	{
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Only items that are QUEUED or DOWNLOADING get a CANCEL request. Status and counts are
	 * updated later, when FileDownloader answers with CANCELLED.
	 */
	@Override
	public void cancelDownload(String fromUri)
	{
		AudioCacheMap cache = currentCache;

		if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0))
		{
			return;
		}
		CacheItem.ItemStatus itemStatus = cache.getStatus(fromUri);

		if ((itemStatus == CacheItem.ItemStatus.QUEUED) ||
			(itemStatus == CacheItem.ItemStatus.DOWNLOADING))
		{
			Intent cancelIntent = new Intent(
				"turtle.zouk.onlinemusic.in.FileDownloader.action.CANCEL",
				null, getApplicationContext(), FileDownloader.class);

			cancelIntent.putExtra("turtle.zouk.onlinemusic.in.extra.FROM_URI", fromUri);
			cancelIntent.putExtra("turtle.zouk.onlinemusic.in.extra.TIMESTAMP",
				System.currentTimeMillis());
			cancelIntent.putExtra("turtle.zouk.onlinemusic.in.extra.AUDIO_CACHE_FILENAME", currentFilename);
			startService(cancelIntent);
		}
	}

	/**
	 * Returns false with no cache, an empty URI, no network, or an item not marked downloaded.
	 * Otherwise it returns true at once, even with an empty path or while the delete is still
	 * running. The file is removed by FileDeleteTask, and its callback resets the flag and status
	 * only on success.
	 */
	@Override
	public boolean deleteItem(String fromUri)
	{
		AudioCacheMap cache = currentCache;

		if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0) || (!NetworkUtils.isAvailable()))
		{
			return false;
		}

		if (cache.isDownloaded(fromUri))
		{
			String filePath = cache.getPath(fromUri);

			// only if a path is known
			if ((filePath != null) && (filePath.length() > 0))
			{
				boolean exists = (new File(filePath)).exists();
	
				if (exists)
				{
					// actually delete the file
					FileDeleteTask task =
						new FileDeleteTask((success) ->
					{
						if (success)
						{
							cache.setDownloaded(fromUri, false);	// no longer downloaded

		            		// we must also reset its status from pending
							//	which will make it possible to download again
					        cache.setStatus(fromUri, CacheItem.ItemStatus.READY);
	
		            		broadcastDeleted(fromUri, filePath);
						}
						else
						{
							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
						}
					});
	
					task.execute(filePath);
				}
				else
				{
					// The file is already gone, so the entry is reset at once without starting a
					// delete task.
					cache.setDownloaded(fromUri, false);	// no longer downloaded

					// we must also reset its status from pending
					//	which will make it possible to download again
					cache.setStatus(fromUri, CacheItem.ItemStatus.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Falls back to CacheItem.empty() when there is no cache; the other getters below return false
	 * or an empty string in the same case.
	 */
	@Override
	public CacheItem getItem(String fromUri)
	{
		AudioCacheMap cache = currentCache;
	
		if (cache != null)
		{
			return cache.getItem(fromUri);
		}
		return CacheItem.empty();
	}
	
	@Override
	public boolean hasItem(String fromUri)
	{
		AudioCacheMap cache = currentCache;

		if (cache != null)
		{
			return cache.hasItem(fromUri);
		}
		return false;
	}

	@Override
	public boolean isItemReady(String fromUri)
	{
		AudioCacheMap cache = currentCache;

		if (cache != null)
		{
			return cache.isDownloaded(fromUri);
		}
		return false;
	}

	@Override
	public String getItemPath(String fromUri)
	{
		AudioCacheMap cache = currentCache;

		if (cache != null)
		{
			return cache.getPath(fromUri);
		}
		return "";
	}

	@Override
	public String getItemTempPath(String fromUri)
	{
		AudioCacheMap cache = currentCache;

		if (cache != null)
		{
			return cache.getTempPath(fromUri);
		}
		return "";
	}

	void broadcastLoaded(String filename)
	{
		Intent i = new Intent();
		i.setAction("turtle.zouk.onlinemusic.in.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("turtle.zouk.onlinemusic.in.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(i);
	}

	void broadcastCancelled(String filename)
	{
		Intent i = new Intent();
		i.setAction("turtle.zouk.onlinemusic.in.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("turtle.zouk.onlinemusic.in.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(i);
	}
	
	/**
	 * The channel is created only on API 26 and later, where notifications must name one. It uses
	 * low importance and stays hidden on the lock screen. Each receiver is registered only if its
	 * field is still null, so a second onCreate would not register it twice.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// get the local broadcast manager and the system notification manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(
			Context.NOTIFICATION_SERVICE);
		// create notification channel for API >= 26
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Create cache
		if ((currentCache == null) ||
			(currentCache == AudioCacheMap.EMPTY))
		{
			currentCache = new AudioCacheMap(defaultCacheSize(),
				cacheListener);
		}
		// Attaching the listener here means item status changes start broadcasting and marking
		// activity.
		currentCache.statusListener = cacheStatusListener;
		// Create FileDownloaderReceiver
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"turtle.zouk.onlinemusic.in.FileDownloader.broadcast.DOWNLOADED");
	
			filter.addAction("turtle.zouk.onlinemusic.in.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("turtle.zouk.onlinemusic.in.FileDownloader.broadcast.PROGRESS");
			filter.addAction("turtle.zouk.onlinemusic.in.FileDownloader.broadcast.CANCELLED");
			filter.addAction("turtle.zouk.onlinemusic.in.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver,
					filter);
			}
		}
		// Create AudioCacheSaverReceiver
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"turtle.zouk.onlinemusic.in.AudioCacheSaver.broadcast.SAVED");
	
			filter.addAction("turtle.zouk.onlinemusic.in.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("turtle.zouk.onlinemusic.in.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver,
					filter);
				// Clearing the name means no leftover value can block the first save.
				savingFilename = "";
			}
		}
		// Create AudioCacheLoaderReceiver
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"turtle.zouk.onlinemusic.in.AudioCacheLoader.broadcast.LOADED");
	
			filter.addAction("turtle.zouk.onlinemusic.in.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("turtle.zouk.onlinemusic.in.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("turtle.zouk.onlinemusic.in.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver,
					filter);
				loadingFilename = "";
			}
		}
		// Create AudioCacheUpdaterReceiver
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"turtle.zouk.onlinemusic.in.AudioCacheUpdater.broadcast.SAVED");
	
			filter.addAction("turtle.zouk.onlinemusic.in.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("turtle.zouk.onlinemusic.in.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver,
					filter);
			}
		}
	}

	/**
	 * Receivers are unregistered first, so no broadcast arrives during teardown. saveIfChanged
	 * must run while currentCache is still set, because startSaver ignores a null cache. The
	 * listeners are then detached, so a cache still held in cachesByName no longer calls into this
	 * instance.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (currentCache != null)
		{
			currentCache.statusListener = null;
			currentCache.evictionListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	/**
	 * Applies downloader events when the intent's cache filename is the current one, or when the
	 * URI already exists in currentCache. When a download finishes for a file other than the
	 * current one, the result is also passed to AudioCacheUpdater so that cache file gets the
	 * downloaded flag.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
			Intent intent)
		{
			String action = intent.getAction();
			String extraAudioCacheFilename =
				intent.getStringExtra("turtle.zouk.onlinemusic.in.extra.AUDIO_CACHE_FILENAME");
			// False when the extra is missing or names a different cache file than the one
			// currently open.
			boolean current = ((extraAudioCacheFilename != null) &&
				(extraAudioCacheFilename.equals(currentFilename)));

			if ("turtle.zouk.onlinemusic.in.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String extraFromUri = intent.getStringExtra("turtle.zouk.onlinemusic.in.extra.FROM_URI");

				if ((extraFromUri != null) && (extraFromUri.length() > 0))
				{
					if ((current) ||
						(currentCache.hasItem(extraFromUri)))
					{
						String extraToPath = intent.getStringExtra(
							"turtle.zouk.onlinemusic.in.extra.TO_PATH");

						// Update the cache status
						currentCache.setStatus(extraFromUri, CacheItem.ItemStatus.DOWNLOADING);
						// Add to pending downloads set
						addPending(extraFromUri);
						// Broadcast the indication of download started
						Intent i = new Intent();
						i.setAction("turtle.zouk.onlinemusic.in.AudioCache.broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("turtle.zouk.onlinemusic.in.extra.FROM_URI", extraFromUri);
						i.putExtra("turtle.zouk.onlinemusic.in.extra.TO_PATH", extraToPath);
						localBroadcastManager.sendBroadcast(i);
					}
				}
			}
			if ("turtle.zouk.onlinemusic.in.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String extraFromUri = intent.getStringExtra("turtle.zouk.onlinemusic.in.extra.FROM_URI");

				if ((extraFromUri != null) && (extraFromUri.length() > 0))
				{
					if ((current) ||
						(currentCache.hasItem(extraFromUri)))
					{
						String extraToPath = intent.getStringExtra(
							"turtle.zouk.onlinemusic.in.extra.TO_PATH");

						// Mark the downloaded flag in the cache
						currentCache.setDownloaded(extraFromUri, true);
						// Update the cache status
						currentCache.setStatus(extraFromUri, CacheItem.ItemStatus.DOWNLOADED);
						// If auto playing then notify the user.
						boolean autoPlay = intent.getBooleanExtra("turtle.zouk.onlinemusic.in.extra.AUTOPLAY", false);
	
						if (autoPlay)
						{
							PendingIntent pendIntent = intent.getParcelableExtra(
								"turtle.zouk.onlinemusic.in.extra.AUTOPLAY_INTENT");
	
							if (pendIntent != null)
							{
								try
								{
									pendIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}
						// Computed before the URI leaves the pending set; after removal isPending
						// would always be false.
						boolean downloadingSpinnerActive = ((current) || (isPending(extraFromUri)));

						// Remove from pending downloads set
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(extraFromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						// Broadcast the indication of download complete
						broadcastDownloaded(extraFromUri, extraToPath);
						// Tell system to forget downloading
						if (downloadingSpinnerActive)
						{
							// Only downloads that were current or pending decrement the count. The
							// last one to finish triggers a save if anything changed and removes
							// the foreground notification.
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs whenever the cache file differs from the current one, even when the
					// branch above has already updated currentCache for the same URI.
					if (!(current))
					{
						String extraToPath = intent.getStringExtra(
							"turtle.zouk.onlinemusic.in.extra.TO_PATH");

						if (extraAudioCacheFilename != null &&
							!(extraAudioCacheFilename.isEmpty()) &&
							extraFromUri != null &&
							!(extraFromUri.isEmpty()) &&
							extraToPath != null &&
							!(extraToPath.isEmpty()))
						{
							// Attempt to update the download status for
							//	a cache file we currently aren't viewing
							Intent i = new Intent("turtle.zouk.onlinemusic.in.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null)
							{
								// Copying every extra carries the original download's extras, such
								// as AUTOPLAY and AUTOPLAY_INTENT, along with the update request.
								i.putExtras(intent.getExtras());
							}
							i.putExtra("turtle.zouk.onlinemusic.in.extra.AUDIO_CACHE_FILENAME", extraAudioCacheFilename);
							i.putExtra("turtle.zouk.onlinemusic.in.extra.KEY", extraFromUri);
							i.putExtra("turtle.zouk.onlinemusic.in.extra.PATH", extraToPath);
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
				return;
			}
			if ("turtle.zouk.onlinemusic.in.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String extraFromUri = intent.getStringExtra("turtle.zouk.onlinemusic.in.extra.FROM_URI");

				if ((extraFromUri != null) && (extraFromUri.length() > 0))
				{
					if ((current) ||
						(currentCache.hasItem(extraFromUri)))
					{
						long progress = intent.getLongExtra(
							"turtle.zouk.onlinemusic.in.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("turtle.zouk.onlinemusic.in.extra.TOTAL_BYTES",
							0);
						String extraToPath = intent.getStringExtra(
							"turtle.zouk.onlinemusic.in.extra.TO_PATH");
						String title = "";

						if (extraToPath != null)
						{
							title = extraToPath;

							// The notification text is the last path segment, found by trying '/'
							// first and then '\\'. For example, "/data/cache/song.mp3" gives
							// "song.mp3", and a path with no separator is used whole.
							int slash = title.lastIndexOf('/');

							if (slash < 0)
							{
								slash = title.lastIndexOf('\\');
							}
							if (slash >= 0)
							{
								title = title.substring(slash + 1);
							}
						}

						// The byte counts are cast to int for setProgress; for example, 3000000 of
						// 6000000 bytes shows a half-full bar.
						Notification notification = getNotificationBuilder()
							.setContentText(title)
							.setProgress((int)total,
								(int)progress, false)
							.build();

						notificationManager.notify(R.id.audio_download_notification,
							notification);
					}
				}
				return;
			}
			if ("turtle.zouk.onlinemusic.in.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String extraFromUri = intent.getStringExtra("turtle.zouk.onlinemusic.in.extra.FROM_URI");

				if ((extraFromUri != null) && (extraFromUri.length() > 0))
				{
					if ((current) ||
						(currentCache.hasItem(extraFromUri)))
					{
						// Reset its download status in the cache
						currentCache.setStatus(extraFromUri,
							CacheItem.ItemStatus.CANCELLED);
						// The pending entry and the foreground count are released only for
						// downloads this service was tracking.
						if ((current) || (isPending(extraFromUri)))
						{
							// Remove from pending downloads set
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(extraFromUri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}
			if ("turtle.zouk.onlinemusic.in.FileDownloader.broadcast.ERROR".equals(action))
			{
				String extraFromUri = intent.getStringExtra("turtle.zouk.onlinemusic.in.extra.FROM_URI");

				if ((extraFromUri != null) && (extraFromUri.length() > 0))
				{
					if ((current) ||
						(currentCache.hasItem(extraFromUri)))
					{

						// Reset the file download status in the cache
						currentCache.setStatus(extraFromUri, CacheItem.ItemStatus.ERROR);
						String extraErrorMessage = intent.getStringExtra(
							"turtle.zouk.onlinemusic.in.extra.ERROR_MESSAGE");
	
						// A non-empty message from the downloader is passed on; otherwise a
						// generic error goes out with an empty FILE extra.
						if ((extraErrorMessage != null) && (extraErrorMessage.length() > 0))
						{
							// specific error present
	
				            // Broadcast the indication of download error
					    	broadcastErrorMessage(extraFromUri, extraErrorMessage);
						}
						else
						{
							broadcastError();
						}
						// Tell system to forget downloading
						if ((current) || (isPending(extraFromUri)))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(extraFromUri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Acts only on broadcasts for the file named in savingFilename. All three outcomes clear that
	 * name and start any load that was queued behind the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();

         	if ("turtle.zouk.onlinemusic.in.AudioCacheSaver.broadcast.SAVED".equals(action))
        	{
        		String extraFileName = intent.getStringExtra("turtle.zouk.onlinemusic.in.extra.FILENAME");
        		
        		if ((extraFileName != null) &&
        			(extraFileName.equals(savingFilename)))
        		{
	        		// Recording the save time makes hasChangedSinceSave false until the next item
	        		// change.
	        		lastSaveTime = System.currentTimeMillis();
	
        			// Broadcast the indication of cache saved
	        		Intent i = new Intent();
		        	i.setAction("turtle.zouk.onlinemusic.in.AudioCache.broadcast.SAVED");
		        	i.addCategory(Intent.CATEGORY_DEFAULT);
		        	i.putExtra("turtle.zouk.onlinemusic.in.extra.FILENAME", extraFileName);
		        	localBroadcastManager.sendBroadcast(i);
		        	savingFilename = "";
	       			// Check if a load after a save has been queued
	        		if ((queuedFilename != null) && (queuedFilename.length() > 0))
	        		{
	        			// Start the loader
	           			startLoader(queuedFilename);
	        			queuedFilename = "";
	        		}
        		}
        		return;
        	}
         	if ("turtle.zouk.onlinemusic.in.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        	{
        		String extraFileName = intent.getStringExtra("turtle.zouk.onlinemusic.in.extra.FILENAME");
        		
        		if ((extraFileName != null) &&
        			(extraFileName.equals(savingFilename)))
        		{
        			// Broadcast the indication of cache saved cancelled
        			broadcastCancelled(extraFileName);
		        	savingFilename = "";
	       			// Check if a load after a save has been queued
	        		if ((queuedFilename != null) && (queuedFilename.length() > 0))
	        		{
	        			// Start the loader
	           			startLoader(queuedFilename);
	        			queuedFilename = "";
	        		}
        		}
        		return;
        	}
        	if ("turtle.zouk.onlinemusic.in.AudioCacheSaver.broadcast.ERROR".equals(action))
        	{
        		String extraFileName = intent.getStringExtra("turtle.zouk.onlinemusic.in.extra.FILENAME");
        		
        		if ((extraFileName != null) &&
        			(extraFileName.equals(savingFilename)))
        		{
        			// Broadcast the indication of cache saved error
        			broadcastError();
		        	savingFilename = "";
	       			// Check if a load after a save has been queued
	        		if ((queuedFilename != null) && (queuedFilename.length() > 0))
	        		{
	        			// Start the loader
	           			startLoader(queuedFilename);
	        			queuedFilename = "";
	        		}
        		}
        	}
    	}
	}
	/**
	 * A MERGE_AND_DELETE load merges the current entries into the loaded map, adopts it under
	 * currentFilename, deletes the other file, and marks it not found. A plain load is applied
	 * only when it is for the file that is still current.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();

         	if ("turtle.zouk.onlinemusic.in.AudioCacheLoader.broadcast.LOADED".equals(action))
        	{
        		String extraFileName = intent.getStringExtra("turtle.zouk.onlinemusic.in.extra.FILENAME");

        		if ((extraFileName != null) && (extraFileName.length() > 0))
        		{
        			boolean mergeCaches = intent.getBooleanExtra("turtle.zouk.onlinemusic.in.extra.MERGE_AND_DELETE", false);
	
	        		if (mergeCaches)
	        		{
	        			boolean deleted = false;
	        			
	        			if ((extraFileName != null) &&
	        				(extraFileName.length() > 0) &&
	        				(!extraFileName.equals(currentFilename)))
	        			{
	        				// The loaded map is looked up by name in the registry; if it is
	        				// absent, nothing is merged and no LOADED broadcast is sent.
	        				AudioCacheMap cache = getCache(extraFileName);
	               			
	               			if (cache != null)
	               			{
	               				// Merge the cache
								cache.evictionListener = cacheListener;
								cache.statusListener = cacheStatusListener;
								if (cache != currentCache)
								{
									if (currentCache != null)
									{
										cache.merge(currentCache);
									}
								}
								currentCache = cache;
								// The merged map is registered under the current name, so the next
								// save writes the result to the current file.
								registerCache(currentFilename, currentCache);
								
	        					// Delete the cache file
	        					File cacheFile = getFileStreamPath(extraFileName);
	        					String path = cacheFile.getAbsolutePath();
	        					
	        					if (cacheFile.exists())
	        					{
	        						FileDeleteTask task =
	        							new FileDeleteTask(new PathDeleteCallback(AudioCacheService.this, path));
	        						
	        						task.execute(path);
	        					}
	        					
	        					// Prevent reloading the cache - it no longer exists
	        					markNotFound(AudioCacheService.this, extraFileName);
	        					if ((extraFileName != null) &&
								(extraFileName.length() > 0) &&
								(cachesByName != null))
	               				{
		               				cachesByName.remove(extraFileName);
	               				}
	        					deleted = true;
	               			}
	        			}
	        			
	        			if (deleted)
	        			{
        					// Mark the cache as changed
		        			lastActivityTime = System.currentTimeMillis();
		        			
			        		// Broadcast the indication of cache loaded
		        			broadcastLoaded(extraFileName);
	        			}
	       				return;
	        		}
	        		else if (extraFileName.equals(currentFilename))
	        		{
						// getCache now returns the loaded map, and entries gathered in the
						// placeholder cache during the load are merged into it.
						switchToFile(extraFileName, true);
	        			if (extraFileName.equals(queuedFilename))
	        			{
	        				queuedFilename = "";
	        			}
	        			// Mark the cache as changed
	        			lastActivityTime = System.currentTimeMillis();
	        			// Broadcast the indication of cache loaded
	        			broadcastLoaded(extraFileName);
	        			loadingFilename = "";
	        		}
        		}
        		return;
        	}
         	if ("turtle.zouk.onlinemusic.in.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        	{
        		String extraFileName = intent.getStringExtra("turtle.zouk.onlinemusic.in.extra.FILENAME");
        		
        		if ((extraFileName != null) &&
        			(extraFileName.equals(loadingFilename)))
        		{
        			// Broadcast the indication of cache loaded cancelled
        			broadcastCancelled(extraFileName);
		        	loadingFilename = "";
        		}
        		return;
        	}
         	if ("turtle.zouk.onlinemusic.in.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
        	{
        		String extraFileName = intent.getStringExtra("turtle.zouk.onlinemusic.in.extra.FILENAME");

        		// A missing file during a merge is only recorded, so that the merge is not
        		// retried; no error is broadcast.
        		if (intent.getBooleanExtra("turtle.zouk.onlinemusic.in.extra.MERGE_AND_DELETE", false))
        		{
        			// Prevent retrying the merge of a missing cache
        			markNotFound(AudioCacheService.this, extraFileName);
        			return;
        		}
        		if ((extraFileName != null) &&
        			(extraFileName.equals(loadingFilename)))
        		{
        			// Broadcast the indication of cache load error
        			broadcastError();
		        	loadingFilename = "";
        		}
        		return;
        	}
        	if ("turtle.zouk.onlinemusic.in.AudioCacheLoader.broadcast.ERROR".equals(action))
        	{
        		String extraFileName = intent.getStringExtra("turtle.zouk.onlinemusic.in.extra.FILENAME");
        		boolean mergeCaches = intent.getBooleanExtra("turtle.zouk.onlinemusic.in.extra.MERGE_AND_DELETE", false);

                // A failed merge load is dropped without a broadcast; only a failure of the
                // current load reports an error.
                if (mergeCaches)
				{
					// Nothing to be done
				}
        		else if ((extraFileName != null) &&
        			(extraFileName.equals(loadingFilename)))
        		{
        			// Broadcast the indication of cache loaded error
        			broadcastError();
		        	loadingFilename = "";
        		}
        	}
    	}
	}
	/**
	 * Handles results of SET_DOWNLOADED sent for a cache file that was not current. SAVED fires
	 * any autoplay pending intent and broadcasts DOWNLOADED. When the key is pending, each outcome
	 * also releases its pending entry and one foreground count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		String action = intent.getAction();

          	if ("turtle.zouk.onlinemusic.in.AudioCacheUpdater.broadcast.SAVED".equals(action))
        	{
          		String extraKey = intent.getStringExtra("turtle.zouk.onlinemusic.in.extra.KEY");

          		if ((extraKey != null) && (extraKey.length() > 0))
          		{
	        		String extraPath = intent.getStringExtra("turtle.zouk.onlinemusic.in.extra.PATH");

	        		// If auto playing then notify the user.
	        		boolean autoPlay = intent.getBooleanExtra("turtle.zouk.onlinemusic.in.extra.AUTOPLAY", false);

	        		if (autoPlay)
	        		{
	        			PendingIntent pendIntent = intent.getParcelableExtra(
	        				"turtle.zouk.onlinemusic.in.extra.AUTOPLAY_INTENT");

	        			if (pendIntent != null)
	        			{
	        				try
	        				{
	        					pendIntent.send();
	        				}
	        				catch (PendingIntent.CanceledException e)
	        				{
	        				}
	        			}
	        		}
        			if (isPending(extraKey))
        			{
	        			// Remove from pending downloads set
	        			if (pendingDownloads != null)
	        			{
		        			pendingDownloads.remove(extraKey);
		        			if (pendingDownloads.isEmpty())
		        			{
		        				pendingDownloads = null;
		        			}
		        		}
		        		// Broadcast the indication of download complete
		        		broadcastDownloaded(extraKey, extraPath);
	
		        		// Tell system to forget downloading
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
		        	}
          			else
          			{
	        			// Broadcast the indication of download complete
	        			broadcastDownloaded(extraKey, extraPath);
          			}
        		}
           		return;
        	}
          	if ("turtle.zouk.onlinemusic.in.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
        	{
          		String extraKey = intent.getStringExtra("turtle.zouk.onlinemusic.in.extra.KEY");

          		if ((extraKey != null) && (extraKey.length() > 0) && 
          			(isPending(extraKey)))
        		{
		        	// Remove from pending downloads set
					if (pendingDownloads != null)
					{
			        	pendingDownloads.remove(extraKey);
			        	if (pendingDownloads.isEmpty())
			        	{
			        		pendingDownloads = null;
			        	}
			        }
		        	
						// Tell system to forget downloading
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
          		return;
        	}
          	if ("turtle.zouk.onlinemusic.in.AudioCacheUpdater.broadcast.ERROR".equals(action))
        	{
          		String extraKey = intent.getStringExtra("turtle.zouk.onlinemusic.in.extra.KEY");

          		if ((extraKey != null) && (extraKey.length() > 0) && 
          			(isPending(extraKey)))
        		{
	           		// Remove from pending downloads set
		        	if (pendingDownloads != null)
		        	{
			        	pendingDownloads.remove(extraKey);
			        	if (pendingDownloads.isEmpty())
			        	{
			        		pendingDownloads = null;
			        	}
			        }
	
					// Tell system to forget downloading
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
          		return;
        	}
    	}
	}
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Dispatches on the intent action; actions it does not list are ignored. START_NOT_STICKY
	 * keeps the system from recreating the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		
		if (action.equals("turtle.zouk.onlinemusic.in.AudioCache.action.START"))
		{
			// Nothing to do - already started in onCreate()
		}
		else if (action.equals("turtle.zouk.onlinemusic.in.AudioCache.action.SAVE_CACHE"))
		{
			String extraFileName = intent.getStringExtra("turtle.zouk.onlinemusic.in.extra.FILENAME");

			// Without a filename, the current one is used. If both are empty, startSaver receives
			// an empty name and does nothing.
			if ((extraFileName == null) || (extraFileName.length() == 0))
			{
				// no filename specified - use current
				if ((currentFilename != null) && (currentFilename.length() > 0))
				{
					extraFileName = currentFilename;
				}
			}
			
			// Save the downloaded files cache under the filename
			if (intent.getBooleanExtra("turtle.zouk.onlinemusic.in.extra.ONLY_IF_CHANGED", false))
			{
				if (hasChangedSinceSave())
				{
					saveCache(extraFileName);
				}
			}
			else
			{
				saveCache(extraFileName);
			}
		}
		else if (action.equals("turtle.zouk.onlinemusic.in.AudioCache.action.LOAD_CACHE"))
		{
			String extraFileName = intent.getStringExtra("turtle.zouk.onlinemusic.in.extra.FILENAME");

			if ((extraFileName == null) || (extraFileName.length() == 0))
			{
				// no filename specified - use current
				if ((currentFilename != null) && (currentFilename.length() > 0))
				{
					extraFileName = currentFilename;
				}
			}
			
			// Load the downloaded files cache from the filename
			startLoader(extraFileName);

		}
		else if (action.equals("turtle.zouk.onlinemusic.in.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("turtle.zouk.onlinemusic.in.AudioCache.action.DOWNLOAD"))
		{
			String fromUri= intent.getStringExtra("turtle.zouk.onlinemusic.in.extra.FROM_URI");

			// Queue the file actually downloading.
			boolean overwrite = intent.getBooleanExtra("turtle.zouk.onlinemusic.in.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("turtle.zouk.onlinemusic.in.extra.AUTOPLAY", false);
			PendingIntent notification = intent.getParcelableExtra(
				"turtle.zouk.onlinemusic.in.extra.AUTOPLAY_INTENT");

			// Whether a download was started is not reported back to the sender of the intent.
			startDownload(fromUri, overwrite, autoPlay, notification);
		}
		else if (action.equals("turtle.zouk.onlinemusic.in.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("turtle.zouk.onlinemusic.in.extra.FROM_URI");

			// The result of deleteItem is not used here.
			deleteItem(fromUri);
		}

		// Do not restart the service after it is killed
		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
}
