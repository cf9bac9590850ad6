/*
 * Iterator filter that lowercases a regular expression, compiles it once, and requires it to match
 * the whole lowercased display text. It falls back to the key only when the display did not match
 * and matchKey is set.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class COBIteratorFilterRegEx extends COBIteratorFilter
{
	private boolean matchKey;
	private boolean matchDisplay;
	/**
	 * A single Matcher is reset for every call, so one instance must not be used by several
	 * threads at once.
	 */
	private Matcher matcher = null;

	public COBIteratorFilterRegEx(String regex, boolean matchKey, boolean matchDisplay)
	{
		this.matchDisplay = matchDisplay;
		this.matchKey = matchKey;
		if (regex == null)
		{
			throw new IllegalArgumentException("Given Regex to filter is NULL!");
		}
		matcher = Pattern.compile(regex.toLowerCase()).matcher("");
	}

	public final boolean matches(CodeObject c)
	{
		boolean matched = false;

		if (matchDisplay)
		{
			matched = matcher.reset(c.getDisplay().toLowerCase()).matches();
		}

		if (!matched && matchKey)
		{
			matched = matcher.reset(c.getKey().toLowerCase()).matches();
		}

		return matched;
	}

	@Override
	public String toString()
	{
		return this.getClass().getSimpleName() + "?matcher=" + matcher.toString();
	}

}
