/*
 * Runs in the background in the foreground-notification mode to save one cache. It looks up the
 * map registered under the FILENAME extra, writes it to the private file of that name, and
 * broadcasts SAVED, CANCELLED or ERROR.
 */
package turtle.zouk.onlinemusic.in;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to its file.
 */
public class AudioCacheSaver extends ReportingService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver", "turtle.zouk.onlinemusic.in.AudioCacheSaver.broadcast.", true);
	}

	@Override
	void handle(Intent request)
	{
		String filename = request.getStringExtra("turtle.zouk.onlinemusic.in.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);

		// A name with nothing registered, including null or empty, has nothing to save, so no file
		// is touched.
		if (cache == null)
		{
			send(result("CANCELLED", request));
			return;
		}
		try
		{
			cache.write(this, filename);
			send(result("SAVED", request));
		}
		catch (IOException e)
		{
			send(result("ERROR", request));
		}
	}
}
