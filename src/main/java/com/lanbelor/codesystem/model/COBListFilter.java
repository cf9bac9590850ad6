/*
 * Collects the descendants of a code object that a filter matches, layer by layer: layer 1 holds
 * the object's children. At most the given number of layers is searched; with stopIfFound the
 * search ends after the first layer that gave a match.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.ArrayList;

public class COBListFilter<A extends CodeObject>
{
	private CodeObject cob;
	private COBIteratorFilter filter;
	private int layers;
	private boolean stopIfFound;

	public COBListFilter(CodeObject cob, COBIteratorFilter filter, int layers, boolean stopIfFound)
	{
		this.cob = cob;
		this.filter = filter;
		this.layers = layers;
		this.stopIfFound = stopIfFound;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<A> filter()
	{
		ArrayList<A> result = new ArrayList<A>();
		ArrayList<CodeObject> layer = cob.getChilds();
		for (int i = 0; i < layers && layer != null && !layer.isEmpty(); i++)
		{
			ArrayList<CodeObject> nextLayer = new ArrayList<CodeObject>();
			for (CodeObject c : layer)
			{
				if (filter.matches(c))
				{
					result.add((A) c);
				}
				if (c.getChilds() != null)
				{
					nextLayer.addAll(c.getChilds());
				}
			}
			if (stopIfFound && !result.isEmpty())
			{
				break;
			}
			layer = nextLayer;
		}
		return result;
	}
}
