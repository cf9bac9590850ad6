/*
 * Base of every checked error that the code system library raises.
 */
package com.lanbelor.codesystem.exception;

public class CodeSystemException extends Exception {
	private static final long serialVersionUID = 3315464938186627104L;
	public CodeSystemException(String e) {
		super(e);
	}
	public CodeSystemException(String e, Throwable cause) {
		super(e, cause);
	}
	public CodeSystemException(Throwable cause) {
		super(cause);
	}
}
