/*
 * Reads code systems and their on-demand lists. Serializable, since a language variant of a code
 * system is a serialized copy of the whole code system, reader included.
 */
package com.lanbelor.codesystem.reader;

import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.exception.CodeSystemException;

import java.io.Serializable;

public interface CSReader extends Serializable {

	public abstract boolean csExists(String cs);

	public abstract SpiritCodeSystem loadCS(String cs) throws CodeSystemException;

	public abstract SpiritCodeSystem loadCS(String dirStr, boolean add2ReloadMonitor) throws CodeSystemException;

	public abstract SpiritCodeSystem reloadCS(SpiritCodeSystem cs) throws CodeSystemException;

	public abstract void loadCL(CodeList cl, SpiritCodeSystem cs) throws CodeSystemException;

}
