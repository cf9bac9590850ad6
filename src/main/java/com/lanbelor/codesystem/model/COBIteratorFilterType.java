/*
 * Iterator filter that admits only code objects whose getType returns the COBType given at
 * construction; enum constants are compared by identity.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

public class COBIteratorFilterType extends COBIteratorFilter
{
	private COBType type;

	public COBIteratorFilterType(COBType type)
	{
		this.type = type;
	}

	public final boolean matches(CodeObject c)
	{
		return c.getType() == type;
	}

	@Override
	public String toString()
	{
		return this.getClass().getSimpleName() + "?type=" + type;
	}
}
