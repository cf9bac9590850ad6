/*
 * Iterator filter that tests several attributes at once, each with its own case-insensitive
 * substring pattern. The constructor parses each pattern once: it is lowercased, split on | into
 * alternatives, and each alternative is split on * into parts that must occur in order. matches
 * then requires every configured attribute to be present and to satisfy at least one of its
 * alternatives.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class COBIteratorFilterAttributesIndexOf extends COBIteratorFilter
{
	private Map<String, Object[]> attrFilter ;
	
	public COBIteratorFilterAttributesIndexOf(Map<String, String> attrFilter)
	{
		System.out.println("COBIteratorFilterAttributesIndexOf attrFilter :" + attrFilter);
		this.attrFilter = new HashMap<String, Object[]>();
		Iterator<Entry<String, String>> entries = attrFilter.entrySet().iterator();
		while(entries.hasNext())
		{
			Entry<String, String> entry = entries.next();
			// Example: lab*rat|rad becomes the alternatives {lab, rat} and {rad}.
			String ors[] = entry.getValue().toLowerCase().split("\\|");
			Object[] matches = new String[ors.length][0];
			for ( int i = 0; i < ors.length ; i++ )
			{
				matches[i] = ors[i].split("\\*");
			}
			this.attrFilter.put(entry.getKey(), matches);
		}
	}
	
	public boolean matches(CodeObject c)
	{
		// Entries are combined with AND: the first attribute that is absent or fails all its
		// alternatives rejects the object.
		Iterator<Entry<String, Object[]>> entries = attrFilter.entrySet().iterator();
		while(entries.hasNext())
		{
			Entry<String, Object[]> entry = entries.next();
			String val = c.getAttrVal(entry.getKey());
			if(val == null)
			{
				return false;
			}
			else if ( !isAndMatching ( val.toLowerCase(), entry.getValue() ) )
			{
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Liefert true, wenn fuer eine der Alternativen in 'matches' alle Teile
	 * der Reihe nach in 'in' gefunden werden, sonst false.
	 * 
	 * @param in
	 * @param matches
	 * 
	 * @return true / false
	 */
	public boolean isAndMatching ( String in, Object[] matches )
	{
		boolean found = true;
		for ( int i = 0; i < matches.length; i++ )
		{
			int lastIndex = 0;
			String ands[] = ( String[] ) matches[i];
			for ( int j = 0; j < ands.length && lastIndex >= 0; j++ )
			{
				// Each part is searched from the position where the previous part was found. For
				// labrat and {lab, rat}, lab is found at 0 and rat at 3, giving true.
				lastIndex = in.indexOf ( ands[j], lastIndex );
				found = lastIndex != -1;
			}

			if ( found )
			{
				return true;
			}
		}
		
		return found;
	}

	@Override
	public String toString()
	{
		return this.getClass().getSimpleName() + "?attrFilter=" + attrFilter;
	}
	
	
}
