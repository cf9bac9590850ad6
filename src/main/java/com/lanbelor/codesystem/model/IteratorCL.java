/*
 * Iterates over the children of type CodeList.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.CodeObject;

import java.util.ArrayList;

/**
 * Gives IteratorCOBImpl a CodeList type filter, which selects the matching children once, in
 * order; a null child list iterates nothing.
 */
public class IteratorCL extends IteratorCOBImpl<CodeList>
{
	public IteratorCL(ArrayList<CodeObject> childs)
	{
		super(childs, new COBIteratorFilterType(COBType.CodeList));
	}
}
