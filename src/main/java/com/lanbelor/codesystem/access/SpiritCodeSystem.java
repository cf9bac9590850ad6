/*
 * The root list of a code system, with the hooks that the store calls when it loads, unloads and
 * reloads it.
 */
package com.lanbelor.codesystem.access;

import com.lanbelor.codesystem.exception.CodeSystemException;

import java.util.ArrayList;

public interface SpiritCodeSystem extends CodeList {

	public abstract String getName();

	public abstract ArrayList<String> filesWatched();

	public abstract String getLanguage();

	public abstract Object unload();

	public abstract void loaded(Object customObject);

	public abstract void reloadError(CodeSystemException ex);

}
