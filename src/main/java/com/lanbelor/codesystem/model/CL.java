/*
 * A code list node that loads its content on demand. Every read accessor first checks the loaded
 * flag and, if it is unset on an on-demand list, triggers loading through its parent's getCL with
 * the list's own key before delegating to COB. The loaded and touched flags live in COB; this class
 * only exposes them publicly.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.CodeProperty;
import com.lanbelor.codesystem.exception.CodeSystemException;

import java.io.Serializable;
import java.util.ArrayList;

public class CL extends COB implements CodeList, Serializable
{
	private static final long serialVersionUID = -1169211392995099307L;
	
	public CL()
	{
		super(COBType.CodeList);
	}

	/**
	 * Package-level constructor so subclasses such as CS can pick a different COB type.
	 */
	CL(COBType type)
	{
		super(type);
	}

	public boolean isLoaded()
	{
		return super.isLoaded();
	}
	
	public void setLoaded(boolean loaded)
	{
		super.setLoaded(loaded);
	}

	public boolean isTouched()
	{
		return super.isTouched();
	}
	
	public void setTouched(boolean loaded)
	{
		super.setTouched(loaded);
	}
	
	/**
	 * Runs at the start of every lookup; when isLoaded already reports true it does nothing. An
	 * unloaded on-demand list is loaded through its parent, which the code system root lacks.
	 */
	private void _checkLoaded() throws CodeSystemException
	{
		if(!isLoaded() && isOnDemand() && getParent()!=null)
		{
			getParent().getCL(getKey());
		}
	}
	
	public CodeItem getCI(String path) throws CodeSystemException
	{
		_checkLoaded();
		return super.getCI(path);
	}
	
	public String getCPText(String name) throws CodeSystemException
	{
		_checkLoaded();
		return super.getCPText(name);
	}

	public String getCPText(String name, String defaultText) throws CodeSystemException
	{
		_checkLoaded();
		return super.getCPText(name, defaultText);
	}

	public ArrayList<CodeProperty> getCPs(String name) throws CodeSystemException
	{
		_checkLoaded();
		return super.getCPs(name);
	}

	public CodeList getCL(String path) throws CodeSystemException
	{
		_checkLoaded();
		return super.getCL(path);
	}
}
