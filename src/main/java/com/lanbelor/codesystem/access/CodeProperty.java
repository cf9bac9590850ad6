/*
 * A code object that carries the text of its element.
 */
package com.lanbelor.codesystem.access;

public interface CodeProperty extends CodeObject {

	public abstract String getText();

}
