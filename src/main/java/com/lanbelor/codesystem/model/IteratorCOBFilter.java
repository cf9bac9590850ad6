/*
 * Iterates over the children that one filter matches.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.ArrayList;

public class IteratorCOBFilter<T extends CodeObject> extends IteratorCOBImpl<T>
{
	public IteratorCOBFilter(COBIteratorFilter filter, ArrayList<CodeObject> childs)
	{
		super(childs, filter);
	}
}
