package com.meldavo.CM.music;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;


/** Network checks that need no Context **/
public class NetworkUtils {
	/**
	 * True when some network interface is up. The loopback counts, so a server on this machine
	 * can be reached.
	 */
	static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				if (interfaces.nextElement().isUp()) {
					return true;
				}
			}
		} catch (SocketException e) { }
		return false;
	}
}
