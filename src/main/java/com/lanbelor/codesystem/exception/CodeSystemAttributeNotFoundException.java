/*
 * Raised when a required attribute of a code object is missing or empty.
 */
package com.lanbelor.codesystem.exception;

public class CodeSystemAttributeNotFoundException extends CodeSystemException {
	private static final long serialVersionUID = -3970287411547263218L;
	public CodeSystemAttributeNotFoundException(String e) {
		super(e);
	}
}
