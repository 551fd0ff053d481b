/*
 * Base class for the cache's background services. IntentService passes each started intent, one at
 * a time, to onHandleIntent on a worker thread, which calls the subclass's handle. The subclass
 * reports through result and send. For foreground subclasses, onStartCommand posts a notification
 * on the main thread and onHandleIntent removes it after each request.
 */
package turtle.zouk.onlinemusic.in;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Handles one request at a time off the main thread and reports its outcome by local broadcast,
 * carrying the request's extras. A foreground one, started with startForegroundService, is in
 * the foreground from the arrival of each request until it is handled.
 */
abstract class ReportingService extends IntentService
{
	private final String broadcastPrefix;
	private final boolean foreground;

	ReportingService(String name, String broadcastPrefix, boolean foreground)
	{
		super(name);
		this.broadcastPrefix = broadcastPrefix;
		this.foreground = foreground;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (foreground)
		{
			// This is called for every start so that a start through startForegroundService meets
			// Android's rule to enter the foreground soon after. The fixed id makes later calls
			// replace the same notification.
			startForeground(R.id.audio_cache_file_notification,
				new NotificationCompat.Builder(this, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.build());
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected final void onHandleIntent(Intent request)
	{
		try
		{
			// IntentService may deliver a null intent, for example after the service is restarted,
			// and such calls skip handle.
			if (request != null)
			{
				handle(request);
			}
		}
		finally
		{
			if (foreground)
			{
				// This sits in finally so the notification is removed even when handle throws.
				stopForeground(true);
			}
		}
	}

	abstract void handle(Intent request);

	Intent result(String action, Intent request)
	{
		// Example: the prefix ending in FileDownloader.broadcast. plus "ERROR" gives the action
		// ending in FileDownloader.broadcast.ERROR. Because CATEGORY_DEFAULT is added, only
		// receivers whose filter lists that category match. Copying all request extras lets a
		// receiver tell which FROM_URI or FILENAME the result is about.
		Intent i = new Intent(broadcastPrefix + action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtras(request);
		return i;
	}

	void send(Intent i)
	{
		// Local broadcasts reach only receivers in this process, and they are delivered later on
		// the main thread.
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
