/*
 * A code item node: it fixes its COB type to CodeItem and passes property text lookups straight to
 * the inherited COB implementation.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.exception.CodeSystemException;

import java.util.HashMap;

public class CI extends COB implements CodeItem
{
	private static final long serialVersionUID = 8323969870406162558L;
	
	public CI()
	{
		super(COBType.CodeItem);
	}
	
	/**
	 * Builds the item from a parsed attribute map and the code system it belongs to; both are
	 * handed unchanged to COB.
	 */
	public CI(HashMap<String, String> atrs, SpiritCodeSystem cs)
	{
		super(COBType.CodeItem, atrs, cs);
	}

	public String getCPText(String name) throws CodeSystemException
	{
		return super.getCPText(name);
	}

	public String getCPText(String name, String defaultText) throws CodeSystemException
	{
		return super.getCPText(name, defaultText);
	}
}
