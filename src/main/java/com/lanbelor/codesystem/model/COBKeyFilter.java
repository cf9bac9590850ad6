/*
 * Finds the first descendant of a code object whose attribute equals a value, searching layer by
 * layer and stopping at the first layer that holds one.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.ArrayList;

public class COBKeyFilter<A extends CodeObject>
{
	private COBListFilter<A> listFilter;

	public COBKeyFilter(CodeObject cob, String attribute, String value, int layers)
	{
		listFilter = new COBListFilter<A>(cob, new COBIteratorFilterAttribute(attribute, value, false), layers, true);
	}

	public A filter()
	{
		ArrayList<A> list = listFilter.filter();
		return list.isEmpty() ? null : list.get(0);
	}
}
