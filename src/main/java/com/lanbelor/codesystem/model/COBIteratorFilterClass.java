/*
 * Iterator filter that admits code objects for which InstanceOfUtil.isInstanceof reports a match
 * against the class given at construction; toString shows that class's name.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.util.InstanceOfUtil;

public class COBIteratorFilterClass extends COBIteratorFilter
{
	private Class<?> cl;
	
	public COBIteratorFilterClass(Class<?> cl)
	{
		this.cl = cl;
	}
	
	public boolean matches(CodeObject c)
	{
		boolean b = InstanceOfUtil.isInstanceof(cl, c);
		
		return b;
	}

	@Override
	public String toString()
	{
		return this.getClass().getSimpleName() + "?" + cl.getName();
	}
}
