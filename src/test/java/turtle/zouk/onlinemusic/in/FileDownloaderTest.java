/*
 * Robolectric tests that run real downloads through AudioCacheService and FileDownloader against a
 * local HTTP server. The server answers every path with the path's own bytes, and the file name
 * picks the kind of answer. release holds back the slow answer until a test or stop lets it
 * finish, so the server can shut down.
 */
package turtle.zouk.onlinemusic.in;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
	private final AndroidHost host = new AndroidHost();
	private final CountDownLatch release = new CountDownLatch(1);
	private final HttpServer server;

	public FileDownloaderTest() throws IOException
	{
		// Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve);
		// A cached pool gives each exchange its own thread, so a held slow answer doesn't block
		// the requests behind it.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	@After
	public void stop()
	{
		host.destroy();
		// Releasing before stop lets a held handler return instead of waiting out its 10 s.
		release.countDown();
		server.stop(0);
	}

	/**
	 * The body is the request path; "page" answers text/html, "missing" 404 and "slow" holds its
	 * second half until released.
	 */
	private void serve(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		// Example: the path /a.mp3 gives a body of 6 bytes, "/a.mp3".
		byte[] body = path.getBytes();

		// page gets a media type with a charset, which FileDownloader strips to text/html before
		// its check.
		exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
		if (path.contains("missing"))
		{
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
		}
		else
		{
			// A length of 0 means a chunked body with no Content-Length, so the downloader reports
			// a total of -1.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
				if (path.contains("slow"))
				{
					// The flush lets the first half arrive, so the download reaches DOWNLOADING
					// and then blocks reading until release or 10 s.
					out.flush();
					release.await(10, TimeUnit.SECONDS);
					out.write(body);
				}
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		exchange.close();
	}

	private String uri(String name)
	{
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/" + name;
	}

	private boolean hasStatus(String uri, CacheItem.ItemStatus status)
	{
		return host.service.getItem(uri).status == status;
	}

	@Test
	public void downloadsItemsAndSendsAutoplayIntent() throws Exception
	{
		String a = uri("a.mp3");
		String b = uri("b.mp3");
		PendingIntent play = PendingIntent.getBroadcast(host.application, 0, new Intent("test.PLAY"),
			PendingIntent.FLAG_IMMUTABLE);

		// An empty URI is refused before anything is queued.
		assertFalse(host.service.downloadItem(""));
		// Autoplay with a PendingIntent: the intent is expected to be sent once a finishes.
		assertTrue(host.service.startDownload(a, false, true, play));
		host.controller.withIntent(new Intent("turtle.zouk.onlinemusic.in.AudioCache.action.DOWNLOAD")
			.putExtra(AndroidHost.EXTRA + "FROM_URI", b)).startCommand(0, 2);
		host.await(() -> (host.find("DOWNLOADED", "FROM_URI", a) != null) &&
			(host.find("DOWNLOADED", "FROM_URI", b) != null));
		for (String uri : new String[] {a, b})
		{
			String path = host.service.getItemPath(uri);

			// The file lands in the cache directory under the URI's last path segment.
			assertEquals(new File(host.service.getCacheDirectory(), uri.substring(uri.lastIndexOf('/') + 1)).getPath(), path);
			// The content equals the server's body, which is the path with its leading slash.
			assertArrayEquals(uri.substring(uri.lastIndexOf('/')).getBytes(), Files.readAllBytes(new File(path).toPath()));
			// The temp file was renamed away.
			assertFalse(new File(host.service.getItemTempPath(uri)).exists());
			assertTrue(hasStatus(uri, CacheItem.ItemStatus.DOWNLOADED));
			assertTrue(host.service.isItemReady(uri));
			assertEquals(path, host.find("DOWNLOADING", "FROM_URI", uri).getStringExtra(AndroidHost.EXTRA + "TO_PATH"));
			assertEquals(path, host.find("DOWNLOADED", "FROM_URI", uri).getStringExtra(AndroidHost.EXTRA + "TO_PATH"));
		}
		// The first broadcast Robolectric saw is the autoplay PendingIntent's.
		assertEquals("test.PLAY", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
		// A URI that is already downloaded is accepted and answered with ALREADY_IN_CACHE instead
		// of a new download.
		assertTrue(host.service.downloadItem(a));
		assertNotNull(host.awaitBroadcast("ALREADY_IN_CACHE", "FROM_URI", a));
		// Requests that start no download leave no foreground state behind.
		assertTrue(shadowOf(host.service).isForegroundStopped());
	}

	@Test
	public void htmlAnswerAndHttpErrorEndInError() throws Exception
	{
		String page = uri("page.mp3");
		String missing = uri("missing.mp3");

		assertTrue(host.service.downloadItem(page));
		assertTrue(host.service.downloadItem(missing));
		// page answers text/html and missing answers 404, and both must end in ERROR.
		host.await(() -> hasStatus(page, CacheItem.ItemStatus.ERROR) && hasStatus(missing, CacheItem.ItemStatus.ERROR));
		// Each failure produces exactly one ERROR broadcast.
		host.await(() -> host.broadcasts.stream().filter(i -> i.getAction().endsWith(".ERROR")).count() == 2);
		for (String uri : new String[] {page, missing})
		{
			// No final file or temp file is left behind by either failure.
			assertFalse(new File(host.service.getItemPath(uri)).exists());
			assertFalse(new File(host.service.getItemTempPath(uri)).exists());
		}
		assertFalse(host.service.downloadItem(""));
	}

	@Test
	public void cancelStopsRunningAndQueuedDownloads() throws Exception
	{
		String slow = uri("slow.mp3");
		String queued = uri("queued.mp3");

		host.service.downloadItem(slow);
		host.service.downloadItem(queued);
		// slow is now blocked reading its held second half, and queued waits behind it in the
		// one-at-a-time queue.
		host.await(() -> hasStatus(slow, CacheItem.ItemStatus.DOWNLOADING));
		host.service.cancelDownload(slow);
		host.service.cancelDownload(queued);
		// This pass lets the cancel starts reach onStartCommand before the held body is released.
		host.await(() -> true);
		// After the release, slow's next read returns and its cancel check deletes the temp file.
		// queued is then cancelled before it connects.
		release.countDown();
		host.await(() -> hasStatus(slow, CacheItem.ItemStatus.CANCELLED) && hasStatus(queued, CacheItem.ItemStatus.CANCELLED));
		for (String uri : new String[] {slow, queued})
		{
			assertFalse(new File(host.service.getItemPath(uri)).exists());
			assertFalse(new File(host.service.getItemTempPath(uri)).exists());
		}
	}

	@Test
	public void downloadForPreviousFileGoesThroughUpdater() throws Exception
	{
		String a = uri("a.mp3");

		host.service.setCurrentFile("updater-old");
		// updater-old has no file yet, so its load ends in ERROR. Waiting for it orders the
		// download after the load.
		host.awaitBroadcast("ERROR", null, null);
		assertTrue(host.service.downloadItem(a));
		// The switch happens before the download finishes, so the result has to reach
		// updater-old's file through AudioCacheUpdater.
		host.service.setCurrentFile("updater-new");
		host.awaitBroadcast("DOWNLOADED", "FROM_URI", a);
		AudioCacheMap saved = AudioCacheMap.read(host.application, "updater-old");
		assertTrue(saved.isDownloaded(a));
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, saved.getStatus(a));
		assertTrue(new File(saved.getPath(a)).exists());
		// The new current map never receives the item.
		assertFalse(host.service.hasItem(a));
	}
}
