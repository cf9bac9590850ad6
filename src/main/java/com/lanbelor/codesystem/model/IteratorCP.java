/*
 * Iterates over the children of type CodeProperty.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.CodeProperty;

import java.util.ArrayList;

/**
 * Gives IteratorCOBImpl a CodeProperty type filter, which selects the matching children once, in
 * order; a null child list iterates nothing.
 */
public class IteratorCP extends IteratorCOBImpl<CodeProperty>
{
	public IteratorCP(ArrayList<CodeObject> childs)
	{
		super(childs, new COBIteratorFilterType(COBType.CodeProperty));
	}
}
