/*
 * Defines the contract for a node in a code system tree. It covers typed attribute access, xPath
 * lookup of child items, lists and properties, iteration over children, hierarchical resolution
 * and filtered search. Attribute getters come in three forms: a plain form, a form with a fallback
 * value, and a NotNull form; only the NotNull form declares CodeSystemException. Node lookups pair
 * a plain form with a NotNull form, and both declare the exception. Related calls are grouped in
 * pairs: afterInitCS with isAfterInitCsCalled, and selfIndex with getSelfIndexed, which share a
 * numId key.
 */
package com.lanbelor.codesystem.access;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COB;
import com.lanbelor.codesystem.model.COBIteratorFilter;
import com.lanbelor.codesystem.model.COBReference;
import com.lanbelor.codesystem.model.COBType;
import com.lanbelor.codesystem.model.IteratorCOB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface CodeObject {

	public abstract COBType getType();

	public abstract String getKey();

	public abstract String getElemName();

	public abstract String getDisplay();

	public abstract String getValue();

	public abstract CodeObject getParent();

	public abstract HashMap<String,String> getAttributes();

	public abstract void setAttribute(String key,String val);
	
	public abstract String getAttrVal(String key);

	public abstract String getAttrVal(String key, String _else);

	/**
	 * The return type is a boxed Boolean, so the one-argument form may give null, and unboxing it
	 * directly can throw NullPointerException.
	 */
	public abstract Boolean getAttrValBool(String key);

	/**
	 * The fallback is a primitive while the result stays boxed; the same holds for the Integer
	 * overload below.
	 */
	public abstract Boolean getAttrValBool(String key, boolean _else);

	public abstract Integer getAttrValInt(String key);

	public abstract Integer getAttrValInt(String key, int _else);

	public abstract String[] getAttrValStrgA(String key);

	public abstract List<String> getAttrValStrgList(String key,String delim);
	
	public abstract String getAttrValNotNull(String key) throws CodeSystemException;

	public abstract Boolean getAttrValBoolNotNull(String key)
			throws CodeSystemException;

	public abstract Integer getAttrValIntNotNull(String key)
			throws CodeSystemException;

	public abstract String[] getAttrValStrgANotNull(String key) throws CodeSystemException;
	
	public abstract CodeItem getCI(String xPath) throws CodeSystemException;

	public abstract CodeItem getCINotNull(String xPath)
			throws CodeSystemException;

	public abstract CodeList getCL(String xPath) throws CodeSystemException;

	public abstract CodeList getCLNotNull(String xPath)
			throws CodeSystemException;

	public abstract CodeProperty getCP(String xPath) throws CodeSystemException;

	public abstract CodeProperty getCPNotNull(String xPath)
			throws CodeSystemException;


	/**
	 * This is the list form of getCP, giving every property for the xPath rather than one.
	 */
	public abstract ArrayList<CodeProperty> getCPs(String xPath) throws CodeSystemException;

	public abstract String getCPText(String xPath) throws CodeSystemException;

	public abstract String getCPText(String xPath, String displayFallback) throws CodeSystemException;

	public abstract SpiritCodeSystem getCS();

	public abstract IteratorCOB<CodeProperty> iteratorCP();

	public abstract IteratorCOB<CodeItem> iteratorCI();

	public abstract IteratorCOB<CodeList> iteratorCL();

	public abstract IteratorCOB<CodeObject> iteratorChilds();

	public abstract String toStringShort();

	/**
	 * Redeclaring toString does not force an override, since every class already inherits a public
	 * toString from Object.
	 */
	public abstract String toString();

	public abstract COBReference getReference();

	public abstract boolean isClone();

	public abstract ArrayList<CodeObject> getChilds();

	/**
	 * Because of the wildcard element type, callers can read elements only as Object and cannot
	 * add typed elements.
	 */
	public abstract ArrayList<?> getChildCOBs();

	public abstract String getDatasourceInfo();

	public abstract String getElementClassRef();

	public abstract CodeObject filterKey(String k,String v) throws CodeSystemException;
	
	public abstract CodeObject filterValue(String key,int idx) throws CodeSystemException;

	public abstract boolean clExists(String listName) throws CodeSystemException;
	
	public abstract boolean clIsLoaded(String listName) throws CodeSystemException;
	
	public abstract boolean ciExists(String itemId) throws CodeSystemException;
	
	public abstract boolean ciActive(String itemId) throws CodeSystemException;

	public abstract boolean isActive();

	public abstract boolean isAfterInitCsCalled();

	public abstract void afterInitCS() throws CodeSystemException;

	public abstract String buildCfgHierarchyInfo();
	
	public abstract void selfIndex(String numId,CodeObject object) throws CodeSystemException;
	
	public abstract CodeObject getSelfIndexed(String numId);
	
	public abstract CodeObject resolveHierarchical(String hierarchicalKey) throws CodeSystemException;
	
	public abstract CodeObject resolveHierarchical(COBIteratorFilter filter) throws CodeSystemException;
	
	public abstract CodeObject resolveHierarchicalByElemName(String path) throws CodeSystemException;
	
	/**
	 * The enum form takes a parameter and declares CodeSystemException; the string form below
	 * takes only a name and declares no checked exception.
	 */
	public abstract Object functionValue(COB.COBFunctions eval,Object param) throws CodeSystemException;

	public abstract Object functionValue(String functionName) ;
	
	/**
	 * resultList is a raw List, so the compiler does not check the element types that
	 * implementations add to it.
	 */
	public abstract void findObjects(COBIteratorFilter filter, List resultList, boolean searchInSubModels) throws CodeSystemException;

	public abstract StringBuffer printPathes();
	
	
}
