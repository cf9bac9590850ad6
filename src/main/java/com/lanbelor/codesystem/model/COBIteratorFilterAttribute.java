/*
 * Iterator filter that compares one attribute of a code object with a fixed value. The comparison
 * is either exact equality or a whole-string regular expression, and an exact key can optionally
 * be required as well.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;

public class COBIteratorFilterAttribute extends COBIteratorFilter
{
	private String attributeName;
	private String attributeValue;
	private boolean useRegex;
	private String keyValue;
	
	public COBIteratorFilterAttribute(String attributeName, String attributeValue, boolean useRegex )
	{
		this.attributeName = attributeName;
		this.attributeValue = attributeValue;
		this.useRegex = useRegex;
	}
	
	/**
	 * Variant that additionally requires getKey to equal extraKeyValue exactly before the
	 * attribute is examined.
	 */
	public COBIteratorFilterAttribute(String extraKeyValue, String attributeName, String attributeValue, boolean useRegex )
	{
		this.keyValue = extraKeyValue;
		this.attributeName = attributeName;
		this.attributeValue = attributeValue;
		this.useRegex = useRegex;
	}
	
	public boolean matches(CodeObject c)
	{
		if(keyValue != null)
		{
			if(c.getKey().equals(keyValue))
			{
				// continue since keys matches too...
			} else
			{
				return false;
			}
		}
	
		// A null attribute value never matches; with useRegex, String.matches needs the whole
		// value to fit, so ABC matches A.* but not B.
		String val = c.getAttrVal(attributeName);
		
		if (val == null)
		{
			return false;
		} else if (useRegex) {
			return val.matches(attributeValue);
		} else {
			return val.equals(attributeValue);
		}
	}

	@Override
	public String toString()
	{
		return this.getClass().getSimpleName() + "?keyValue=" + keyValue + ", useRegex :" + useRegex + ", attributeValue :" + attributeValue;
	}
}
