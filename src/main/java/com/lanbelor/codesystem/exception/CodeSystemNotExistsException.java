/*
 * Raised when no code system exists under the requested name.
 */
package com.lanbelor.codesystem.exception;

public class CodeSystemNotExistsException extends CodeSystemException {
	private static final long serialVersionUID = 2084635717043931342L;
	public CodeSystemNotExistsException(String e) {
		super(e);
	}
}
