/*
 * Guards the attributes that may hold only one value. The attribute map of the code system root is
 * merged across all its files, so its key and lang must not be set to a different value by another
 * file; the key must stay the directory's name, since a reload finds the directory by it.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.exception.CodeSystemUniqueAttributeConstraintViolation;

public class COBUniqueAttributeConstrains
{
	private static COBUniqueAttributeConstrains instance = new COBUniqueAttributeConstrains();

	private COBUniqueAttributeConstrains()
	{
	}

	public static COBUniqueAttributeConstrains instance()
	{
		return instance;
	}

	public void checkConstrains(COBType type, String attribute, String oldValue, String newValue) throws CodeSystemUniqueAttributeConstraintViolation
	{
		if (type != COBType.CodeSystem || oldValue == null || oldValue.equals(newValue))
		{
			return;
		}
		if (attribute.equals(COBAttribute.key.name()) || attribute.equals(COBAttribute.lang.name()))
		{
			throw new CodeSystemUniqueAttributeConstraintViolation("attribute '" + attribute + "' of the " + type + " is already set to '" + oldValue + "' and cannot be set to '" + newValue + "'");
		}
	}
}
