/*
 * A list of code objects.
 */
package com.lanbelor.codesystem.access;

public interface CodeList extends CodeObject {

}
