/*
 * Collects descendants of a code object that lie along a slash-separated element path, optionally
 * narrowed by a final attribute filter. The constructor splits the path and parses the matcher
 * text. getMatchingChilds then walks the children recursively, advancing one path element per
 * level and keeping objects that match the last element.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

import java.util.ArrayList;
import java.util.List;

public class COBMatcher <A extends CodeObject>
{
	private String pathes[] = null;
	private MatchingFilter matchingFilters = null;
	
	/**
	 * collectPath is required; matcher may be null, but otherwise it must be non-empty and contain
	 * =, as in display=Foo.*.
	 */
	public COBMatcher(String collectPath, String matcher )
	{
		if(collectPath == null)
		{
			throw new IllegalArgumentException ( "Given CollectPath for the COBMatcher is NULL!");
		}
		
		if(matcher != null)
		{
			if(matcher.length() == 0 )
			{
				throw new IllegalArgumentException ( "Given Matcher for the COBMatcher is EMPTY!");
			}
			
			if(!matcher.contains ( "="))
			{
				throw new IllegalArgumentException ( "Given Matcher for the COBMatcher is INVALID! It must have following structure 'AttributeName=AttributeValue'");
			}
		}

		this.pathes = collectPath.split("/");
		this.matchingFilters = new MatchingFilter(matcher);
	}

	public List<A> getMatchingChilds(CodeObject cob)
	{
		ArrayList<A> result = new ArrayList<A>();
		
		getMatchingChilds(cob.getChilds(), 0, result);
		
		return result; 
	}
	
	@SuppressWarnings("unchecked")
	private void getMatchingChilds(ArrayList<CodeObject> childs, int pathIndex, ArrayList<A> result)
	{

		if(childs == null)
		{
			return;
		} else if( pathIndex + 1 > pathes.length )
		{
			return;
		}

		// Example: CL/CI[key=A.*] gives CI at index 1 with pathKey key and pathValue A.*. Both the
		// element name and the value are regular expressions matched against the whole text.
		String path = pathes[pathIndex];
		String pathKey = null;
		String pathValue = null;
		
		// path element of the form name[attribute=value]
		int i = path.indexOf("[");
		if(i != -1)
		{
			int eq = path.indexOf("=");
			pathKey = path.substring(i+1, eq);
			pathValue = path.substring(eq+1, path.indexOf("]"));
			path = path.substring(0, i);
		}

		for (CodeObject c : childs)
		{
			if (c.getElemName().matches(path)
					&& (pathKey == null || c.getAttrVal(pathKey, "").matches(pathValue)))
			{
				if(pathIndex+1 == pathes.length)
				{
					if(this.matchingFilters.attribute == null)
					{
						// default matching, if node name is right for filter then OK...
						result.add((A)c);
					} else {
						// Concatenating with an empty string turns a null attribute value into the
						// text null before the regex is applied.
						if( (c.getAttrVal (this.matchingFilters.attribute) + "").matches ( this.matchingFilters.regex))
						{
							result.add((A)c);
						}
					}
				}
					
				// Recursion continues below every match; once past the last path element, the call
				// returns at once.
				getMatchingChilds(c.getChilds(), pathIndex + 1, result);
			}
		}
	}

	class MatchingFilter
	{
		private String attribute, regex;

		MatchingFilter(String filter)
		{
			if (filter != null)
			{
				// Only the text before the first = and the text between the first and second = are
				// kept. For display= both fields stay null, so every path match is accepted.
				String[] wheres = filter.split("=");

				if (wheres.length > 1)
				{
					attribute = wheres[0];
					regex = wheres[1];
				}
			}
		}
	}
}
