/*
 * Names the attribute whose value is looked up in a language list and the attribute that takes the
 * translation.
 */
package com.lanbelor.codesystem.model;

public class COBLangMapping
{
	public static COBLangMapping[] DefaultLangMapping = { new COBLangMapping(COBAttribute.key.name(), COBAttribute.display.name()) };

	private String keyAttribute;
	private String displayAttribute;

	public COBLangMapping(String keyAttribute, String displayAttribute)
	{
		this.keyAttribute = keyAttribute;
		this.displayAttribute = displayAttribute;
	}

	public String getKeyAttribute()
	{
		return keyAttribute;
	}

	public String getDisplayAttribute()
	{
		return displayAttribute;
	}
}
