/*
 * A code object that can also give property text for an order alias.
 */
package com.lanbelor.codesystem.access;

import com.lanbelor.codesystem.exception.CodeSystemException;

public interface CodeItem  extends CodeObject {

	public abstract String getCPText(String orderAlias) throws CodeSystemException;

	
}
