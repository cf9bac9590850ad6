/*
 * Iterator filter that admits only code objects whose isActive reports true; toString names the
 * condition for debugging.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

public class COBIteratorFilterActive extends COBIteratorFilter
{
	public final boolean matches(CodeObject c)
	{
		return c.isActive();
	}

	@Override
	public String toString()
	{
		return this.getClass().getSimpleName() + "?active=true";
	}
}
