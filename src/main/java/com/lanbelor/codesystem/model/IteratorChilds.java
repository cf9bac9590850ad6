/*
 * Iterates over all children.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.ArrayList;

/**
 * Passes no filter, so IteratorCOBImpl keeps every child in order; a null list iterates nothing.
 */
public class IteratorChilds extends IteratorCOBImpl<CodeObject>
{
	public IteratorChilds(ArrayList<CodeObject> childs)
	{
		super(childs);
	}
}
