/*
 * The bridge through which the readers create code objects and reach the package-private members of
 * COB: instantiation, initialisation, the data source, children, cloning and the replacement of
 * references by what they point to.
 */
package com.lanbelor.codesystem.model;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.reader.CSReader;

import java.util.ArrayList;
import java.util.HashMap;

public final class CSFactory
{
	private CSFactory()
	{
	}

	public static CodeObject instantiate(String className) throws CodeSystemException
	{
		try
		{
			return (CodeObject) Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new CodeSystemException("unable to instantiate COB class '" + className + "'", e);
		}
	}

	/**
	 * Without an implClass (no csImpl file) the code system is a CS.
	 */
	public static SpiritCodeSystem initCS(String name, String implClass, CSReader reader) throws CodeSystemException
	{
		COB cs = (COB) instantiate(implClass == null ? CS.class.getName() : implClass);
		cs.initCS(name, reader);
		return (SpiritCodeSystem) cs;
	}

	public static CodeObject initCL(CodeObject cob, HashMap<String, String> attributes, SpiritCodeSystem cs)
	{
		((COB) cob).init(attributes, null, null, cs);
		return cob;
	}

	public static CodeObject initCI(CodeObject cob, HashMap<String, String> attributes, SpiritCodeSystem cs)
	{
		((COB) cob).init(attributes, null, null, cs);
		return cob;
	}

	public static CodeObject initCP(CodeObject cob, HashMap<String, String> attributes, String text, SpiritCodeSystem cs)
	{
		((COB) cob).init(attributes, text, null, cs);
		return cob;
	}

	public static boolean isReference(CodeObject cob)
	{
		return cob.getReference() != null;
	}

	public static boolean isOnDemand(CodeObject cob)
	{
		return ((COB) cob).isOnDemand();
	}

	public static void setLoaded(CodeObject cob)
	{
		((COB) cob).setLoaded(true);
	}

	public static void setDataSrcRef(CodeObject cob, Object dataSrcRef)
	{
		((COB) cob).setDataSrcRef(dataSrcRef);
	}

	public static Object getDataSrcRef(CodeObject cob)
	{
		return ((COB) cob).getDataSrcRef();
	}

	public static void addChild(CodeObject parent, CodeObject child, SpiritCodeSystem cs) throws CodeSystemException
	{
		((COB) parent).addChild(child);
	}

	/**
	 * A step of a reference path passes through lists and items, so the key is looked up as the
	 * given type, then as CodeList, then as CodeItem.
	 */
	public static CodeObject getCodeObject(CodeObject parent, String key, COBType type) throws CodeSystemException
	{
		COB p = (COB) parent;
		CodeObject cob = p.getChild(key, type);
		if (cob == null && type != COBType.CodeList)
		{
			cob = p.getChild(key, COBType.CodeList);
		}
		if (cob == null && type != COBType.CodeItem)
		{
			cob = p.getChild(key, COBType.CodeItem);
		}
		return cob;
	}

	public static CodeObject clone(CodeObject cob, boolean clearCSBeforeClone)
	{
		return ((COB) cob).cloneMe(clearCSBeforeClone);
	}

	public static void replaceAttributeValue(CodeObject cob, COBAttribute attribute, String value)
	{
		((COB) cob).replaceAttrVal(attribute.name(), value);
	}

	/**
	 * Adds to 'to' the attributes it lacks, then each child of 'from' whose type and key 'to' does
	 * not hold yet.
	 */
	public static void mergeCOB(CodeObject from, CodeObject to) throws CodeSystemException
	{
		COB target = (COB) to;
		target.mergeAttributes(from);
		if (from.getChilds() == null)
		{
			return;
		}
		for (CodeObject child : new ArrayList<CodeObject>(from.getChilds()))
		{
			CodeObject held = child.getType() == COBType.CodeProperty ? target.getCPNoWarn(child.getKey()) : target._indexGet(child.getType(), child.getKey());
			if (held == null)
			{
				target.addChild(child);
			}
		}
	}

	/**
	 * Puts in the place of the referencing object what it points to: refCL itself for reference and
	 * link, its children for referenceChilds and linkChilds, and the objects that the path finds in
	 * the code system for collect.
	 */
	public static void replaceCLR(CodeObject clr, CodeObject refCL, SpiritCodeSystem cs, COBReference ref) throws CodeSystemException
	{
		COB parent = (COB) clr.getParent();
		int index = parent.getChilds().indexOf(clr);
		parent.removeChild(clr);
		switch (ref.getType())
		{
			case reference:
			case link:
				parent.addChild(refCL, true, index);
				break;
			case referenceChilds:
			case linkChilds:
				if (refCL.getChilds() != null)
				{
					for (CodeObject child : new ArrayList<CodeObject>(refCL.getChilds()))
					{
						parent.addChild(child, true, index++);
					}
				}
				break;
			case collect:
				for (CodeObject found : new COBMatcher<CodeObject>(ref.getValue(), null).getMatchingChilds(cs))
				{
					parent.addChild(found, true, index++);
				}
				break;
		}
	}
}
