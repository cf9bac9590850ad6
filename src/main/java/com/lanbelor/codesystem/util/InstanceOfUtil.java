/*
 * Tells whether an object is an instance of a class given at run time.
 */
package com.lanbelor.codesystem.util;

public final class InstanceOfUtil {

	private InstanceOfUtil() {
	}

	public static boolean isInstanceof(Class<?> c, Object o) {
		return c.isInstance(o);
	}
}
