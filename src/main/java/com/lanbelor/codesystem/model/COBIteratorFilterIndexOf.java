/*
 * Iterator filter that looks for case-insensitive substring patterns in chosen attributes of a
 * code object. Both constructors pick the attribute names and parse the pattern into alternatives
 * separated by | and ordered parts separated by *. matches succeeds as soon as any listed
 * attribute contains any alternative. Despite the parameter name regex, only | and * are special;
 * every other character is matched literally.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

public class COBIteratorFilterIndexOf extends COBIteratorFilter
{
	private Object[] matches = null;
	private String[] keys = null;

	/**
	 * Filters CodeObjects by key and/or display/value attributes.
	 *  | - separates alternatives
	 *  * - separates parts that must all occur in the given order
	 * @param regex
	 * @param matchKey
	 * @param matchDisplay
	 */
	public COBIteratorFilterIndexOf(String regex, boolean matchKey, boolean matchDisplay)
	{
		// With both flags set, the key, display and value attributes are searched; at least one
		// flag must be set.
		if (matchKey && matchDisplay)
		{
			keys = new String[] { COBAttribute.key.name(), COBAttribute.display.name(), COBAttribute.value.name() };
		}
		else if (matchKey)
		{
			keys = new String[] { COBAttribute.key.name() };
		}
		else if (matchDisplay)
		{
			keys = new String[] { COBAttribute.display.name(), COBAttribute.value.name() };
		}
		else
		{
			throw new IllegalArgumentException("matchKey and matchDisplay is FALSE!");
		}

		if (regex == null)
		{
			throw new IllegalArgumentException("Given Regex to use for filter is NULL!");
		}

		String ors[] = regex.toLowerCase().split("\\|");
		matches = new String[ors.length][0];
		for ( int i = 0; i < ors.length; i++ )
		{
			matches[i] = ors[i].split("\\*");
		}
	}

	/**
	 * Filters CodeObjects by the given attributes.
	 *  | - separates alternatives
	 *  * - separates parts that must all occur in the given order
	 * @param regex
	 * @param attributeNames
	 */
	public COBIteratorFilterIndexOf(String regex, String... attributeNames )
	{
		// The given attribute names are used as they are; if none are passed, matches always
		// returns false.
		this.keys = attributeNames;
		if (regex == null)
		{
			throw new IllegalArgumentException("Given Regex to use for filter is NULL!");
		}

		String ors[] = regex.toLowerCase().split("\\|");
		matches = new String[ors.length][0];
		for ( int i = 0; i < ors.length; i++ )
		{
			matches[i] = ors[i].split("\\*");
		}
	}

	
	@Override
	public boolean matches(CodeObject c)
	{
		boolean matched = false;

		for (String key : keys)
		{
			// Attributes are tried in order and absent ones are skipped; a single hit is enough.
			String val = c.getAttrVal(key);
			if (val != null)
			{
				if (isAndMatching(val.toLowerCase()))
				{
					return true;
				}
			}
		}

		return matched;
	}

	/**
	 * Liefert true, wenn fuer eine der Alternativen alle Teile der Reihe
	 * nach in 'in' gefunden werden, sonst false.
	 * 
	 * @param in
	 * 
	 * @return true / false
	 */
	public boolean isAndMatching(String in)
	{
		boolean found = true;
		for (int i = 0; i < matches.length; i++)
		{
			// Each alternative restarts at index 0, and the inner loop stops at the first part
			// that is missing.
			int lastIndex = 0;
			String ands[] = (String[]) matches[i];
			for (int j = 0; j < ands.length && lastIndex >= 0; j++)
			{
				lastIndex = in.indexOf(ands[j], lastIndex);
				found = lastIndex != -1;
			}

			if (found)
			{
				return true;
			}
		}

		return found;
	}

	@Override
	public String toString()
	{
		return this.getClass().getSimpleName() + "?matches=" + matches + ", keys=" + keys;
	}

	public static void main(String[] args)
	{
		// Both lines print true: Lab|Rad becomes {lab} and {rad}, which are found in labrat and
		// rad respectively.
		System.out.println(new COBIteratorFilterIndexOf("Lab|Rad", true, true).isAndMatching("labrat"));
		System.out.println(new COBIteratorFilterIndexOf("Lab|Rad", true, true).isAndMatching("rad"));
	}
}
