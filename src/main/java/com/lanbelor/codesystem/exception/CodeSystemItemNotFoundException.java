/*
 * Raised when a required code item is not found.
 */
package com.lanbelor.codesystem.exception;

public class CodeSystemItemNotFoundException extends CodeSystemException {
	private static final long serialVersionUID = 7453361212459384467L;
	public CodeSystemItemNotFoundException(String e) {
		super(e);
	}
}
