/*
 * Keeps a process-wide singleton map from element names to fully qualified model class names. It
 * is seeded with built-in aliases, several of which map to the same class, and grows through
 * addClassDef, which never replaces an existing name. getFullClassForName resolves a name, and
 * isPrioInitClass tells whether an object's exact class was registered with the priority flag.
 */
package com.lanbelor.codesystem.define;

import com.lanbelor.codesystem.exception.COBModelClassNotFound;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.codesystem.model.CL;
import com.lanbelor.codesystem.model.CP;
import com.lanbelor.codesystem.model.CS;
import com.lanbelor.codesystem.model.Language;
import com.lanbelor.codesystem.model.Link;

import java.util.HashMap;

public class COBClassModel extends HashMap<String,String> {

	private static final long serialVersionUID = -5648908836077828034L;
	/**
	 * The instance is created eagerly when the class loads, and instance() always returns this one
	 * object.
	 */
	private static COBClassModel instance = new COBClassModel();

	private HashMap<String,String> prioInitClasses=new HashMap<String, String>();
	
	protected COBClassModel() {
		put("Language",Language.class.getName());
		put("Item", CI.class.getName());
		put("CodeItem",CI.class.getName());
		put("Properties",CI.class.getName());
		put("List",CL.class.getName());
		put("CodeList",CL.class.getName());
		put("CodeProperty",CP.class.getName());
		put("Property",CP.class.getName());
		put("SpiritCodeSystem",CS.class.getName());
		
		// The class is given as a string rather than a class literal, so it is not referenced at
		// compile time here.
		put("Inherit","com.lanbelor.cs.model.ext.Inherit");
		put("Link",Link.class.getName());
		
	}

	public void addClassDef(String elemName,Class<?> c) {
		// The check and the put run under this instance's lock, so two registrations of one name
		// cannot both insert.
		synchronized (this) {
			if(!containsKey(elemName)) {
				put(elemName, c.getName());
			}
		}
	}

	public void addClassDef(String elemName,Class<?> c,boolean prioInitClass) {
		synchronized (this) {
			// The first registration wins: a repeated elemName is ignored even if a different
			// class is given. In that case the priority flag is not recorded either.
			if(!containsKey(elemName)) {
				put(elemName, c.getName());
				if(prioInitClass) {
					// Only the keys are used, as a set of class names; the values are always null.
					prioInitClasses.put(c.getName(), null);
				}
			}
		}
	}

	public void addClassDef(String elemName,String c) {
		synchronized (this) {
			if(!containsKey(elemName)) {
				put(elemName, c);
			}
		}
	}
	
	/**
	 * When this is true, an unknown name throws. When false, the name is logged to stderr and null
	 * is returned.
	 */
	private boolean throwErrorIfElemUnknown=true;
	
	public synchronized String getFullClassForName(String simple) throws COBModelClassNotFound {
		String f = this.get(simple);
		if(f==null) {
			if(throwErrorIfElemUnknown) {
				throw new COBModelClassNotFound("COBClassModel - no full class name found for name '"+simple+"' - element not registered in COBClassModel - call 'COBClassModel.instance().addClassDef(...' in your CS impl");
			} else {
				System.err.println("COBClassModel - no full class name found for name '"+simple+"' - element not registered in COBClassModel - call 'COBClassModel.instance().addClassDef(...' in your CS impl");
			}
			return null;
		}
		return f;
	}

	public static COBClassModel instance() {
		return instance;
	}

	public synchronized boolean isPrioInitClass(Object obj) {
		// obj must not be null. The runtime class name is compared exactly, so a subclass of a
		// flagged class is not flagged.
		return prioInitClasses.containsKey(obj.getClass().getName());
	}
	
}
