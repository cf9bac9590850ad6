/*
 * The root code list of a code system. It carries the system's name, directory, watched files and
 * listeners, and hands reloading and on-demand list loading to the reader from getReader.
 * cobCreated is called for each created object to accumulate counts, setCountStat stores the
 * inherit, reference and variable totals, and toCountString formats them all.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CSListener;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.exception.CodeSystemException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CS extends CL implements SpiritCodeSystem, Serializable
{
	private static final long serialVersionUID = -7967965227009704699L;
	
	private ArrayList<String> filesToWatch = new ArrayList<String>();
	private ArrayList<CSListener> listeners = new ArrayList<CSListener>();
	private String csName;
	private String csDir;

	// some statistical values ...
	private int totalCount, ciCount, clCount, cpCount, atrCount, inherits, references, variables;

	public CS()
	{
		super(COBType.CodeSystem);
	}

	/**
	 * Ensures an attribute map exists, then stores the current time in epoch milliseconds as the
	 * initTime attribute.
	 */
	public void afterInitCS() throws CodeSystemException
	{
		if(getAttributes() == null)
		{
			setAttributes(new HashMap<>());
		}
		
		getAttributes().put("initTime", (new Date()).getTime() + "");
	}
	
	/**
	 * Returns the live list, so callers that add paths change what this system holds.
	 */
	public ArrayList<String> filesWatched()
	{
		return filesToWatch;
	}

	public String getName()
	{
		return csName;
	}

	public void setName(String name)
	{
		this.csName = name;
	}

	public String getCsDir()
	{
		return csDir;
	}

	public void setCsDir(String csDir)
	{
		this.csDir = csDir;
	}

	public SpiritCodeSystem reload() throws CodeSystemException
	{
		return super.getReader().reloadCS(this);
	}

	void loadCL(CodeList cl) throws CodeSystemException
	{
		super.getReader().loadCL(cl, this);
	}

	public String getLanguage()
	{
		return getAttrVal(COBAttribute.lang.name());
	}

	/**
	 * These hooks do nothing here: unload returns null, and loaded and reloadError ignore their
	 * arguments.
	 */
	public Object unload()
	{
		return null;
	}

	public void loaded(Object customObject)
	{
	}

	public void reloadError(CodeSystemException ex)
	{
	}

	public boolean useOldInstanceOnReloadError()
	{
		// Passes true as the default for the useOldInstanceOnReloadError attribute.
		return getAttrValBool("useOldInstanceOnReloadError", true);
	}

	public void addListener(CSListener listener)
	{
		// A listener already present, as judged by equals, is not added a second time.
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public ArrayList<CSListener> listeners()
	{
		return listeners;
	}

	public void cobCreated(COB cb)
	{
		totalCount++;
		// Only the three node types have their own counter; any other type raises only totalCount,
		// while attribute map sizes are added for every object.
		if(cb.getType() == COBType.CodeItem) ciCount++; 
		else if(cb.getType() == COBType.CodeList) clCount++;
		else if(cb.getType() == COBType.CodeProperty) cpCount++;
		
		if(cb.getAttributes() != null)
		{
			this.atrCount += cb.getAttributes().size();
		}
	}

	public void setCountStat(int inherits, int references, int variables) 
	{
		this.inherits = inherits;
		this.variables = variables;
		this.references = references;
	}
	
	public String toCountString()
	{
		return "CS <" + getName() + "> COBs '" + totalCount + "', CLs '" + clCount + "', CIs '" + ciCount + "', CPs '" + cpCount + "', ATRs '" + atrCount + "', inherits '" + inherits + "', references '" + references + "', variables '" + variables  + "'";
	}
}
