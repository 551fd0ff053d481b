/*
 * Runs in the background to load one cache file, named by the request's FILENAME extra. It
 * registers the map it read with AudioCacheService under that name and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with the request's extras.
 */
package turtle.zouk.onlinemusic.in;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named FILENAME and registers its cache under that name.
 */
public class AudioCacheLoader extends ReportingService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader", "turtle.zouk.onlinemusic.in.AudioCacheLoader.broadcast.", false);
	}

	@Override
	void handle(Intent request)
	{
		String filename = request.getStringExtra("turtle.zouk.onlinemusic.in.extra.FILENAME");

		try
		{
			AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
			send(result("LOADED", request));
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is an IOException, so it has to be caught first to tell a
			// missing file from an unreadable one.
			send(result("FILE_NOT_FOUND", request));
		}
		catch (IOException | ClassNotFoundException | ClassCastException e)
		{
			// ClassNotFoundException and ClassCastException come from deserializing and casting
			// the stored map in AudioCacheMap.read.
			send(result("ERROR", request));
		}
	}
}
