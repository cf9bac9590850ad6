/*
 * Composite iterator filter that admits an object only when every member filter matches, stopping
 * at the first one that rejects it. With no member filters it admits everything.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

public class COBIteratorFilterGroup extends COBIteratorFilter
{
	private COBIteratorFilter filters[] = null;
	
	public COBIteratorFilterGroup( COBIteratorFilter ... cobIteratorFilters)
	{
		this.filters = cobIteratorFilters;
	}
	
	public boolean matches(CodeObject c)
	{
		for (COBIteratorFilter filter : filters)
		{
			if(!filter.matches(c))
			{
				return false;
			}
		}
		
		return true;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (COBIteratorFilter f : filters)
		{
			sb.append(f.toString() + ", ");
		}
		return this.getClass().getSimpleName() + "?" + sb.toString();
	}
}
