/*
 * Robolectric tests of AudioCacheService's own behaviour: the notification channel and binder,
 * status broadcasts from item changes, deleting item files, eviction when the registered map is
 * full, and the static registry of maps by name. adopt registers a map directly and makes it
 * current. It gives each key a real file in the app cache directory so deletes and evictions have
 * something to remove.
 */
package turtle.zouk.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private final AndroidHost host = new AndroidHost();

	@After
	public void stop()
	{
		host.destroy();
	}

	/**
	 * A registered map of that size, made current, with a file for each key in the cache dir.
	 */
	private AudioCacheMap adopt(String name, int size, String... keys) throws Exception
	{
		AudioCacheMap cache = new AudioCacheMap(size, null);

		AudioCacheService.registerCache(name, cache);
		host.service.setCurrentFile(name);
		for (String key : keys)
		{
			File file = new File(host.application.getCacheDir(), key);

			// Each file holds its key's bytes, so it is never empty.
			Files.write(file.toPath(), key.getBytes());
			cache.setPath(key, file.getPath());
		}
		return cache;
	}

	@Test
	public void startCreatesChannelAndBindHandsOnService()
	{
		// START creates the audio_cache channel, the one the foreground services' notifications
		// use.
		host.controller.withIntent(new Intent("turtle.zouk.onlinemusic.in.AudioCache.action.START"))
			.startCommand(0, 1);
		assertNotNull(host.application.getSystemService(NotificationManager.class)
			.getNotificationChannel("audio_cache"));
		// The object the binder hands out is the very instance the controller created.
		assertSame(host.controller.get(), host.service);
	}

	@Test
	public void itemStateChangesAreBroadcast() throws Exception
	{
		host.service.setItemStatus("k", CacheItem.ItemStatus.QUEUED);
		host.service.updateItem("k", 10, CacheItem.ItemStatus.ERROR);
		host.service.setItemFlag("k", true);
		host.service.setItemLimit("k", 5);
		// Only setItemStatus and updateItem change a status, so exactly two broadcasts come. The
		// flag and the limit change none.
		host.await(() -> host.broadcasts.size() == 2);
		assertEquals("QUEUED", host.find("STATUS_CHANGE", "FILE", "k").getStringExtra(AndroidHost.EXTRA + "STATUS"));
		assertEquals("ERROR", host.broadcasts.get(1).getStringExtra(AndroidHost.EXTRA + "STATUS"));
		CacheItem item = host.service.getItem("k");
		assertEquals(CacheItem.ItemStatus.ERROR, item.status);
		assertEquals(10, item.size);
		assertEquals(5, item.limit);
		assertTrue(host.service.hasItem("k"));
		// The item counts as ready from its flag alone, even with status ERROR.
		assertTrue(host.service.isItemReady("k"));
		assertEquals("", host.service.getItemPath("k"));
		// No path was ever set, so both the path and the temp path are empty.
		assertEquals("", host.service.getItemTempPath("k"));
		assertFalse(host.service.hasItem("other"));
		// Reading an unknown key gives the default READY item without adding the key.
		assertEquals(CacheItem.ItemStatus.READY, host.service.getItem("other").status);
	}

	@Test
	public void deleteRemovesFileAndReportsFailure() throws Exception
	{
		AudioCacheMap cache = adopt("delete", 10, "a.mp3", "b", "c");
		String path = cache.getPath("a.mp3");
		cache.setDownloaded("a.mp3", true);
		// A directory that is not empty can't be deleted.
		new File(host.application.getCacheDir(), "b").delete();
		new File(cache.getPath("b"), "inside").mkdirs();
		cache.setDownloaded("b", true);

		host.controller.withIntent(new Intent("turtle.zouk.onlinemusic.in.AudioCache.action.DELETE")
			.putExtra(AndroidHost.EXTRA + "FROM_URI", "a.mp3")).startCommand(0, 2);
		// b is deleted by a direct call, while a goes through a DELETE intent.
		assertTrue(host.service.deleteItem("b"));
		assertEquals(path, host.awaitBroadcast("DELETED", "FROM_URI", "a.mp3")
			.getStringExtra(AndroidHost.EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(host.service.isItemReady("a.mp3"));
		// The failed delete is reported as ERROR with the path in the message, and b stays ready.
		assertEquals("Unable to delete " + cache.getPath("b"), host.awaitBroadcast("ERROR", "FILE", "b")
			.getStringExtra(AndroidHost.EXTRA + "ERROR_MESSAGE"));
		assertTrue(host.service.isItemReady("b"));
		// A key with no item has nothing to delete.
		assertFalse(host.service.deleteItem("unknown"));
		// The file is switched before the delete finishes; the item's own cache is updated.
		cache.setDownloaded("c", true);
		assertTrue(host.service.deleteItem("c"));
		host.service.setCurrentFile("delete-next");
		host.awaitBroadcast("DELETED", "FROM_URI", "c");
		// c's delete finishes after the switch, but the map it started from, which is no longer
		// current, still records c as not downloaded.
		assertFalse(cache.isDownloaded("c"));
	}

	@Test
	public void evictionDeletesEldestFile() throws Exception
	{
		AudioCacheMap cache = adopt("evict", 2, "a", "b.mp3");
		// A directory that is not empty can't be deleted.
		new File(host.application.getCacheDir(), "a").delete();
		new File(cache.getPath("a"), "inside").mkdirs();
		String path = cache.getPath("b.mp3");

		// c is the third key in a map of 2, so a is evicted. Its non-empty directory can't be
		// deleted, which is reported as ERROR for a.
		host.service.setItemStatus("c", CacheItem.ItemStatus.READY);
		assertNotNull(host.awaitBroadcast("ERROR", "FILE", "a"));
		// d pushes out b.mp3, whose file is deleted and reported with its path.
		host.service.setItemStatus("d", CacheItem.ItemStatus.READY);
		assertEquals(path, host.awaitBroadcast("DELETED", "FROM_URI", "b.mp3")
			.getStringExtra(AndroidHost.EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		// a left the map even though its file could not be deleted.
		assertFalse(host.service.hasItem("a"));
		assertTrue(host.service.hasItem("d"));
	}

	@Test
	public void registryKeepsCachesByName()
	{
		AudioCacheMap cache = new AudioCacheMap(1, null);

		AudioCacheService.registerCache("registry", cache);
		assertSame(cache, AudioCacheService.getCache("registry"));
		AudioCacheService.registerCache("", cache);
		// An empty name is not stored, and a null name finds nothing.
		assertNull(AudioCacheService.getCache(""));
		assertNull(AudioCacheService.getCache(null));
		// Registering null removes the name.
		AudioCacheService.registerCache("registry", null);
		assertNull(AudioCacheService.getCache("registry"));
	}
}
