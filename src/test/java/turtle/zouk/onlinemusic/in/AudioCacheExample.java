/*
 * A runnable example: it drives AudioCacheService through AndroidHost with the cache name and URIs
 * taken from system properties. It waits until every accepted download has a final status, then
 * prints each recorded broadcast.
 */
package turtle.zouk.onlinemusic.in;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: binds the service, makes -Dcache the current file, downloads each of -Duris (comma
 * separated) and prints every AudioCache broadcast. Run with
 * mvn -q test -Dtest=AudioCacheExample -Dcache=NAME -Duris=URI,URI
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample
{
	@Test
	public void run() throws Exception
	{
		AndroidHost host = new AndroidHost();
		List<String> started = new ArrayList<>();

		host.service.setCurrentFile(System.getProperty("cache", "example"));
		// An empty uris property splits into one empty string, which downloadItem rejects, so
		// nothing starts.
		for (String uri : System.getProperty("uris", "").split(","))
		{
			if (host.service.downloadItem(uri.trim()))
			{
				started.add(uri.trim());
			}
		}
		// Statuses after DOWNLOADING in the enum are DOWNLOADED, CANCELLED and ERROR. For example,
		// QUEUED compares below DOWNLOADING, so the wait continues.
		host.await(() -> started.stream().allMatch(uri -> host.service.getItem(uri).status.compareTo(
			CacheItem.ItemStatus.DOWNLOADING) > 0));
		// One more pass delivers the broadcasts that are still pending after the last status
		// change.
		host.await(() -> true);
		for (Intent i : host.broadcasts)
		{
			// Prints the action without its prefix, such as DOWNLOADED, followed by its extras.
			System.out.println(i.getAction().substring(AndroidHost.BROADCAST.length()) + " " + i.getExtras());
		}
		host.destroy();
	}
}
