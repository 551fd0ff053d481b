/*
 * Runs HTTP downloads in a background service, one request at a time. Each request names FROM_URI,
 * TO_PATH and a TIMESTAMP, and the body is streamed into TO_PATH plus .tmp, then renamed to
 * TO_PATH. It broadcasts DOWNLOADING, PROGRESS at most every half second, and then DOWNLOADED,
 * CANCELLED or ERROR. CANCEL intents are seen in onStartCommand on the main thread, ahead of the
 * queue, and they record a cut-off time that the worker checks before connecting and after each
 * read.
 */
package turtle.zouk.onlinemusic.in;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one request at a time and reports each step. A CANCEL is taken as soon as it arrives.
 */
public class FileDownloader extends ReportingService
{
	private static final long PROGRESS_INTERVAL_MS = 500;
	/**
	 * Newest CANCEL timestamp by URI. A request not newer than it is cancelled.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader", "turtle.zouk.onlinemusic.in.FileDownloader.broadcast.", false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// merge with max keeps the newest cancel. After cancels stamped 100 and then 50, the value
		// stays 100, so a request stamped 80 is still cancelled. A missing TIMESTAMP counts as 0.
		if ("turtle.zouk.onlinemusic.in.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			cancelTimes.merge(intent.getStringExtra("turtle.zouk.onlinemusic.in.extra.FROM_URI"),
				intent.getLongExtra("turtle.zouk.onlinemusic.in.extra.TIMESTAMP", 0), Math::max);
		}
		// Queued even when cancelling, so the service stops only after its last request.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request)
	{
		Long cancelTime = cancelTimes.get(request.getStringExtra("turtle.zouk.onlinemusic.in.extra.FROM_URI"));

		// The comparison uses >=, so a cancel stamped 1000 stops a request stamped 1000 but not
		// one stamped 1001. A request without a TIMESTAMP reads as 0 and is stopped by any
		// recorded cancel for its URI.
		return ((cancelTime != null) &&
			(cancelTime >= request.getLongExtra("turtle.zouk.onlinemusic.in.extra.TIMESTAMP", 0)));
	}

	private void sendError(Intent request, String message)
	{
		send(result("ERROR", request).putExtra("turtle.zouk.onlinemusic.in.extra.ERROR_MESSAGE", message));
	}

	@Override
	void handle(Intent request)
	{
		// The cancel was already recorded when the intent arrived; its turn in the queue only
		// keeps the service alive until then.
		if ("turtle.zouk.onlinemusic.in.FileDownloader.action.CANCEL".equals(request.getAction()))
		{
			return;
		}
		// A request cancelled while it waited in the queue ends here, before any connection is
		// opened.
		if (isCancelled(request))
		{
			send(result("CANCELLED", request));
			return;
		}
		String toPath = request.getStringExtra("turtle.zouk.onlinemusic.in.extra.TO_PATH");
		// The same rule as AudioCacheMap.getTempPath
		File tempFile = new File(toPath + ".tmp");
		HttpURLConnection connection = null;

		try
		{
			connection = (HttpURLConnection)new URL(
				request.getStringExtra("turtle.zouk.onlinemusic.in.extra.FROM_URI")).openConnection();
			String accept = request.getStringExtra("turtle.zouk.onlinemusic.in.extra.ACCEPT_HEADER");

			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode sends the request and reads the status line.
			int code = connection.getResponseCode();

			// Any status outside 2xx ends the download before a temp file exists. For example, a
			// 404 gives "HTTP 404" followed by the server's reason text.
			if ((code < 200) || (code >= 300))
			{
				sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptableTypes = request.getStringArrayListExtra(
				"turtle.zouk.onlinemusic.in.extra.UNACCEPTABLE_MIME_TYPES");

			// Parameters are stripped and the type lowercased, so "text/html; charset=utf-8" is
			// looked up as "text/html". List entries only match in that form. A missing header or
			// a missing list skips the check.
			if ((contentType != null) && (unacceptableTypes != null) &&
				(unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase())))
			{
				sendError(request, "Unacceptable content type " + contentType);
				return;
			}
			// getContentLengthLong is -1 when the server sends no Content-Length, for example with
			// chunked bodies, and TOTAL_BYTES then carries -1.
			long total = connection.getContentLengthLong();
			long progress = 0;
			// Starting the clock now means the first PROGRESS comes no sooner than 500 ms after
			// the body starts.
			long lastReport = System.currentTimeMillis();
			boolean cancelled = false;

			send(result("DOWNLOADING", request));
			try (InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(tempFile))
			{
				byte[] buffer = new byte[8192];
				int count;

				while ((count = in.read(buffer)) >= 0)
				{
					// A cancel takes effect after the next read returns, and the bytes just read
					// are discarded. A read blocked on a stalled server waits until data arrives
					// or the connection closes.
					if (isCancelled(request))
					{
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					progress += count;
					if (System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL_MS)
					{
						lastReport = System.currentTimeMillis();
						send(result("PROGRESS", request)
							.putExtra("turtle.zouk.onlinemusic.in.extra.PROGRESS_BYTES", progress)
							.putExtra("turtle.zouk.onlinemusic.in.extra.TOTAL_BYTES", total));
					}
				}
			}
			// The try block has closed the output stream by now, so the partial temp file can be
			// deleted.
			if (cancelled)
			{
				tempFile.delete();
				send(result("CANCELLED", request));
				return;
			}
			File toFile = new File(toPath);

			// The old target is removed first because renameTo onto an existing file does not
			// succeed on every platform.
			toFile.delete();
			if (!tempFile.renameTo(toFile))
			{
				// The thrown IOException goes to the catch below, which deletes the temp file and
				// reports ERROR.
				throw new IOException("Unable to move " + tempFile + " to " + toPath);
			}
			send(result("DOWNLOADED", request));
		}
		catch (IOException e)
		{
			// This also covers a FROM_URI that URL can't parse, since MalformedURLException is an
			// IOException, and any failure partway through the body.
			tempFile.delete();
			sendError(request, e.toString());
		}
		finally
		{
			// This runs for every way out of the try block, including the early returns after a
			// bad status or content type.
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
