/*
 * Base of the filters that select code objects while iterating or searching.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

public abstract class COBIteratorFilter
{
	public abstract boolean matches(CodeObject c);
}
