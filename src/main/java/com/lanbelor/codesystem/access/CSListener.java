/*
 * Told by the store when a code system starts and finishes reloading.
 */
package com.lanbelor.codesystem.access;

public interface CSListener {

	public abstract void reloadStart(SpiritCodeSystem cs);

	public abstract void reloadFinihsed(SpiritCodeSystem cs);

}
