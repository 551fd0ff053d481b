/*
 * A Binder returned from onBind that gives a client in the same process the service object itself,
 * so the client calls its methods directly.
 */
package turtle.zouk.onlinemusic.in;

import android.os.Binder;

/**
 * Hands the service itself to a client bound in the same process.
 */
public class LocalBinder<T> extends Binder
{
	private final T service;

	public LocalBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
