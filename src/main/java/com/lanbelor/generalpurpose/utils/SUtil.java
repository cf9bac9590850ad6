/*
 * General helpers.
 */
package com.lanbelor.generalpurpose.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class SUtil {

	private SUtil() {
	}

	/**
	 * This machine's address, or the loopback address when it cannot be found.
	 */
	public static InetAddress localHost() {
		try {
			return InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress();
		}
	}
}
