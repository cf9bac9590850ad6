/*
 * Raised when the files of a code system cannot be read or resolved.
 */
package com.lanbelor.codesystem.exception;

public class CodeSystemReaderException extends CodeSystemException {
	private static final long serialVersionUID = -8177540395021488021L;
	public CodeSystemReaderException(String e) {
		super(e);
	}
	public CodeSystemReaderException(String e, Throwable cause) {
		super(e, cause);
	}
}
