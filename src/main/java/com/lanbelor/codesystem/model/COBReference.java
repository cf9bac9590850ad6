/*
 * A reference of a code object to another one by path, with its kind and whether it has been
 * resolved yet.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.define.COBReferenceTypes;

import java.io.Serializable;

public class COBReference implements Serializable
{
	private static final long serialVersionUID = -2392717706513592811L;

	private COBReferenceTypes type;
	private String value;
	private COB orgCobRef;
	private boolean resolved = false;

	public COBReference(COBReferenceTypes type, String value, COB orgCobRef)
	{
		this.type = type;
		this.value = value;
		this.orgCobRef = orgCobRef;
	}

	public COBReferenceTypes getType()
	{
		return type;
	}

	public String getValue()
	{
		return value;
	}

	public COB getOrgCobRef()
	{
		return orgCobRef;
	}

	public boolean isResolved()
	{
		return resolved;
	}

	public void setResolved(boolean resolved)
	{
		this.resolved = resolved;
	}

	@Override
	public String toString()
	{
		return type + "=" + value + ", resolved :" + resolved;
	}
}
