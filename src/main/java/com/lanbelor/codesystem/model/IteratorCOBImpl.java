/*
 * Iterates over the children that every given filter matches, in order. The selection is taken when
 * the iterator is made, so children added later are not seen.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.ArrayList;
import java.util.Iterator;

public class IteratorCOBImpl<T extends CodeObject> implements IteratorCOB<T>
{
	private ArrayList<T> list = new ArrayList<T>();
	private Iterator<T> it;

	@SuppressWarnings("unchecked")
	public IteratorCOBImpl(ArrayList<CodeObject> childs, COBIteratorFilter... filters)
	{
		if (childs != null)
		{
			for (CodeObject c : childs)
			{
				boolean matches = true;
				for (COBIteratorFilter filter : filters)
				{
					if (!filter.matches(c))
					{
						matches = false;
						break;
					}
				}
				if (matches)
				{
					list.add((T) c);
				}
			}
		}
		it = list.iterator();
	}

	public ArrayList<T> getList()
	{
		return list;
	}

	public int calculateCount()
	{
		return list.size();
	}

	public Iterator<T> iterator()
	{
		return list.iterator();
	}

	public boolean hasNext()
	{
		return it.hasNext();
	}

	public T next()
	{
		return it.next();
	}
}
