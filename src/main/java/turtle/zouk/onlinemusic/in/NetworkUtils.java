/*
 * Checks whether any network interface other than loopback is up. An interface being up doesn't
 * prove the internet can be reached.
 */
package turtle.zouk.onlinemusic.in;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public class NetworkUtils
{
	/**
	 * True when a network interface other than loopback is up.
	 */
	public static boolean isAvailable()
	{
		try
		{
			// getNetworkInterfaces returns null when there are no interfaces. That case, like a
			// SocketException, ends in false.
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			if (interfaces != null)
			{
				for (NetworkInterface networkInterface : Collections.list(interfaces))
				{
					if ((networkInterface.isUp()) && (!networkInterface.isLoopback()))
					{
						return true;
					}
				}
			}
		}
		catch (SocketException e)
		{
		}
		return false;
	}
}
