/*
 * Raised when a key or a code system attribute that must be unique is given twice.
 */
package com.lanbelor.codesystem.exception;

public class CodeSystemUniqueAttributeConstraintViolation extends CodeSystemException {
	private static final long serialVersionUID = -1429783095641372370L;
	public CodeSystemUniqueAttributeConstraintViolation(String e) {
		super(e);
	}
}
