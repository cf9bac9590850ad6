/*
 * A code property node: the text of its element is its value.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeProperty;

public class CP extends COB implements CodeProperty
{
	private static final long serialVersionUID = 4404932851938536421L;

	public CP()
	{
		super(COBType.CodeProperty);
	}

	public String getText()
	{
		return super.getText();
	}
}
