/*
 * Test harness for the cache services under Robolectric. The constructor records the AudioCache
 * broadcasts and creates and binds the service. await repeatedly runs the started-service intents
 * and the main looper until a condition holds, and find and awaitBroadcast search what was
 * recorded. destroy must be called after each test.
 */
package turtle.zouk.onlinemusic.in;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the example: creates and binds AudioCacheService, starts
 * each service that the code asks for (one instance per class, as Android keeps it), delivers the
 * local broadcasts and records every AudioCache broadcast.
 */
class AndroidHost
{
	static final String BROADCAST = "turtle.zouk.onlinemusic.in.AudioCache.broadcast.";
	static final String EXTRA = "turtle.zouk.onlinemusic.in.extra.";

	final Application application = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	final ServiceController<AudioCacheService> controller;
	final AudioCacheService service;
	/**
	 * The map is keyed by class name, so a second start of the same service class reaches the
	 * instance that already exists.
	 */
	private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
	/**
	 * Each start gets the next id, starting at 1.
	 */
	private int startId;
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};

	@SuppressWarnings("unchecked")
	AndroidHost()
	{
		IntentFilter filter = new IntentFilter();

		// The category is required because the broadcasts carry CATEGORY_DEFAULT, and a filter
		// matches only if it lists every category of the intent.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// PROGRESS and other actions are not listed, so they are never recorded.
		for (String name : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING",
			"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"})
		{
			filter.addAction(BROADCAST + name);
		}
		LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// onBind is called directly with an empty intent. The cast relies on it returning a
		// LocalBinder of the service.
		service = ((LocalBinder<AudioCacheService>)controller.get().onBind(new Intent())).getService();
	}

	/**
	 * Starts the started services, delivers broadcasts and waits until done holds (10 s at most).
	 */
	@SuppressWarnings("unchecked")
	void await(BooleanSupplier done) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;

		while (true)
		{
			Intent next;

			// getNextStartedService takes each intent the app started off Robolectric's queue. New
			// starts made while handling are picked up on the next loop.
			while ((next = shadowOf(application).getNextStartedService()) != null)
			{
				Class<? extends Service> cls = (Class<? extends Service>)Class.forName(
					next.getComponent().getClassName());

				started.computeIfAbsent(cls.getName(), k -> Robolectric.buildService(cls).create())
					.withIntent(next).startCommand(0, ++startId);
			}
			// Running the main looper's pending work is what delivers the local broadcasts to the
			// receiver.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
			{
				return;
			}
			// The test fails once 10 000 ms have passed since await began, and otherwise polls
			// again after 10 ms.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/**
	 * Destroys every service, as Android does when the app goes; LocalBroadcastManager outlives
	 * one test.
	 */
	void destroy()
	{
		LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
		controller.destroy();
		// Started services are destroyed after the bound one.
		started.values().forEach(ServiceController::destroy);
	}

	/**
	 * The first recorded broadcast named action whose extra has that value (any, for a null extra).
	 */
	Intent find(String action, String extra, String value)
	{
		for (Intent i : broadcasts)
		{
			// Broadcasts are searched in arrival order and the first match wins. When extra is
			// given, value must not be null.
			if ((BROADCAST + action).equals(i.getAction()) &&
				((extra == null) || value.equals(i.getStringExtra(EXTRA + extra))))
			{
				return i;
			}
		}
		return null;
	}

	Intent awaitBroadcast(String action, String extra, String value) throws Exception
	{
		// The search runs once more after the wait to return the match it found.
		await(() -> find(action, extra, value) != null);
		return find(action, extra, value);
	}
}
