/*
 * Raised when an element name has no entry in the class model.
 */
package com.lanbelor.codesystem.exception;

public class COBModelClassNotFound extends CodeSystemException {
	private static final long serialVersionUID = -6577829971164392993L;
	public COBModelClassNotFound(String e) {
		super(e);
	}
}
