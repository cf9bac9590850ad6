/*
 * Iterator filter that matches on a substring of the object's fully qualified runtime class name.
 * For example, model.CL admits com.lanbelor.codesystem.model.CL and any class whose name contains
 * that text.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

public class COBIteratorFilterClassName extends COBIteratorFilter
{
	private String classNameIndexOf;
	
	public COBIteratorFilterClassName(String classNameIndexOf)
	{
		this.classNameIndexOf = classNameIndexOf;
	}
	
	public boolean matches(CodeObject c)
	{
		return c.getClass().getName().indexOf(classNameIndexOf) != -1;
	}

	@Override
	public String toString()
	{
		return this.getClass().getSimpleName() + "?classNameIndexOf=" + classNameIndexOf;
	}
}
