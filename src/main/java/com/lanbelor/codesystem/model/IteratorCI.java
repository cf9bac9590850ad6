/*
 * Iterates over the children of type CodeItem.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeObject;

import java.util.ArrayList;

/**
 * Gives IteratorCOBImpl a CodeItem type filter, which selects the matching children once, in
 * order; a null child list iterates nothing.
 */
public class IteratorCI extends IteratorCOBImpl<CodeItem>
{
	public IteratorCI(ArrayList<CodeObject> childs)
	{
		super(childs, new COBIteratorFilterType(COBType.CodeItem));
	}
}
