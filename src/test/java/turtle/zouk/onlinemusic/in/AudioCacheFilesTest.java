/*
 * Robolectric tests of the cache file life cycle through AudioCacheService: saving the current
 * map, switching the current file, and loading and merging another file. Each test uses its own
 * file names. restart stands in for a new process by destroying the host and clearing the static
 * registry, so a later setCurrentFile has to read from disk.
 */
package turtle.zouk.onlinemusic.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest
{
	/**
	 * The field is not final because restart replaces the host.
	 */
	private AndroidHost host = new AndroidHost();

	@After
	public void stop()
	{
		host.destroy();
	}

	/**
	 * Makes name the current file (its load finds no file) and gives it two items.
	 */
	private void fill(String name, String first, String second) throws Exception
	{
		host.service.setCurrentFile(name);
		// Waiting for the ERROR from the failed load puts the two writes below after that load.
		assertNotNull(host.awaitBroadcast("ERROR", null, null));
		// a becomes downloaded and b is only queued, so the later checks can tell the flag from
		// the status.
		host.service.setItemFlag(first, true);
		host.service.setItemStatus(second, CacheItem.ItemStatus.QUEUED);
	}

	/**
	 * A new service with nothing registered under these names, as after a restart.
	 */
	private void restart(String... names)
	{
		host.destroy();
		for (String name : names)
		{
			AudioCacheService.registerCache(name, null);
		}
		host = new AndroidHost();
	}

	@Test
	public void saveWritesFileOnlyWhenChangedAndOnDestroy() throws Exception
	{
		fill("save", "a", "b");
		// A plain SAVE_CACHE always writes, and reading the file back shows a's flag.
		host.controller.withIntent(new Intent("turtle.zouk.onlinemusic.in.AudioCache.action.SAVE_CACHE"))
			.startCommand(0, 2);
		assertNotNull(host.awaitBroadcast("SAVED", "FILENAME", "save"));
		assertTrue(AudioCacheMap.read(host.application, "save").isDownloaded("a"));

		// With ONLY_IF_CHANGED and no change since the last save, no saver is started at all.
		host.controller.withIntent(new Intent("turtle.zouk.onlinemusic.in.AudioCache.action.SAVE_CACHE")
			.putExtra(AndroidHost.EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 3);
		assertNull(shadowOf(host.application).peekNextStartedService());

		// Adding c is a change, so destroying the service must save it. The wait reads the file
		// until c appears and treats a missing or unreadable file as not yet saved.
		host.service.setItemStatus("c", CacheItem.ItemStatus.READY);
		host.controller.destroy();
		host.await(() ->
		{
			try
			{
				return AudioCacheMap.read(host.application, "save").hasItem("c");
			}
			catch (Exception e)
			{
				return false;
			}
		});
	}

	@Test
	public void switchSavesOldFileAndLoadBringsItBack() throws Exception
	{
		fill("switch-a", "a", "b");
		host.service.setCurrentFile("switch-b");
		assertNotNull(host.awaitBroadcast("SAVED", "FILENAME", "switch-a"));
		// After the switch, the current map is switch-b's, which has never seen a.
		assertFalse(host.service.hasItem("a"));

		// Clearing both registrations forces switch-a to be read from its file.
		restart("switch-a", "switch-b");
		host.service.setCurrentFile("switch-a");
		assertNotNull(host.awaitBroadcast("LOADED", "FILENAME", "switch-a"));
		assertTrue(host.service.isItemReady("a"));
		// b's QUEUED status, and not only a's flag, survived the trip through the file.
		assertEquals(CacheItem.ItemStatus.QUEUED, host.service.getItem("b").status);
	}

	@Test
	public void mergeTakesOtherFileAndDeletesIt() throws Exception
	{
		fill("merge-x", "x1", "x2");
		host.service.setCurrentFile("merge-y");
		assertNotNull(host.awaitBroadcast("SAVED", "FILENAME", "merge-x"));

		restart("merge-x", "merge-y");
		// own exists only on this side and must survive the merge.
		host.service.setItemFlag("own", true);
		// Only this side's x2 is downloaded, so it wins over the file's.
		host.service.setItemFlag("x2", true);
		host.service.startLoadAndMerge("merge-x");
		assertNotNull(host.awaitBroadcast("LOADED", "FILENAME", "merge-x"));
		// x1 can only have come from the merged file.
		assertTrue(host.service.isItemReady("x1"));
		assertTrue(host.service.isItemReady("x2"));
		assertTrue(host.service.isItemReady("own"));
		File file = host.application.getFileStreamPath("merge-x");
		// The merged file is deleted once it is loaded, so a second merge of the same name finds
		// nothing and starts no service.
		host.await(() -> !file.exists());
		host.service.startLoadAndMerge("merge-x");
		assertNull(shadowOf(host.application).peekNextStartedService());
	}
}
