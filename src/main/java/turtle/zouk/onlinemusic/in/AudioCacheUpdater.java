/*
 * Records a finished download in a named cache file. It uses the map registered under
 * AUDIO_CACHE_FILENAME, or else reads it from its file. It marks KEY as downloaded at PATH with
 * status DOWNLOADED, writes the map back, and broadcasts SAVED, CANCELLED or ERROR.
 */
package turtle.zouk.onlinemusic.in;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in the cache file it was started for, when that file is no longer
 * the current one.
 */
public class AudioCacheUpdater extends ReportingService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater", "turtle.zouk.onlinemusic.in.AudioCacheUpdater.broadcast.", true);
	}

	@Override
	void handle(Intent request)
	{
		// Other actions are dropped without any broadcast.
		if (!"turtle.zouk.onlinemusic.in.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction()))
		{
			return;
		}
		String filename = request.getStringExtra("turtle.zouk.onlinemusic.in.extra.AUDIO_CACHE_FILENAME");
		String key = request.getStringExtra("turtle.zouk.onlinemusic.in.extra.KEY");

		try
		{
			AudioCacheMap cache = AudioCacheService.getCache(filename);

			// A registered map is updated in place, so its listeners hear the status change and
			// the map in memory matches the file. Only an unregistered name is read from disk,
			// with no listeners.
			if (cache == null)
			{
				cache = AudioCacheMap.read(this, filename);
			}
			cache.setDownloaded(key, true);
			cache.setPath(key, request.getStringExtra("turtle.zouk.onlinemusic.in.extra.PATH"));
			cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
			cache.write(this, filename);
			send(result("SAVED", request));
		}
		catch (FileNotFoundException e)
		{
			// Neither a registered map nor a file exists, so there is nothing to mark.
			send(result("CANCELLED", request));
		}
		catch (IOException | ClassNotFoundException | ClassCastException e)
		{
			send(result("ERROR", request));
		}
	}
}
