/*
 * Pairs a code system name with the implementation class to load for it. Every instance built by
 * the two-argument constructor is recorded in a static registry keyed by name. The constants
 * register themselves during class initialization, so valueOf can find them. An unknown name
 * yields a new definition that defaults to the CS class and is also registered.
 */
package com.lanbelor.codesystem.define;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CS;

import java.io.Serializable;
import java.util.HashMap;

public class CodeSystemDef implements Serializable {
	private static final long serialVersionUID = 4549890598068154032L;

	/**
	 * Static initializers run in text order, so this map must be declared before the constants
	 * whose constructors call map.put.
	 */
	private static HashMap<String,CodeSystemDef> map=new HashMap<String,CodeSystemDef>();

	public static final CodeSystemDef ErrorCodes 	=new CodeSystemDef("ErrorCodes","com.lanbelor.valueset.model.impl.SchemeSetSystemImpl" );
	public static final CodeSystemDef A2R2Codes 	=new CodeSystemDef("A2R2Codes","com.lanbelor.valueset.model.impl.SchemeSetSystemImpl" );
	/**
	 * The registered name is lowercase "audits", so valueOf("Audits") does not find this constant.
	 */
	public static final CodeSystemDef Audits		=new CodeSystemDef("audits","com.lanbelor.valueset.model.impl.SchemeSetSystemImpl" );
	public static final CodeSystemDef XdsCodes		=new CodeSystemDef("XdsCodes","com.lanbelor.valueset.model.impl.SchemeSetSystemImpl" );
	public static final CodeSystemDef Base			=new CodeSystemDef("Base","com.lanbelor.valueset.model.impl.SchemeSetSystemImpl" );
	public static final CodeSystemDef CDA			=new CodeSystemDef("CDA","com.lanbelor.valueset.model.impl.SchemeSetSystemImpl" );

	public static final CodeSystemDef Config		=new CodeSystemDef("Config","com.lanbelor.translog.log.cfg.STLConfig" );
	public static final CodeSystemDef STL			=new CodeSystemDef("STL","com.lanbelor.translog.log.cfg.STLConfig" );

	public static final CodeSystemDef UserOrgs 		=new CodeSystemDef("UserOrgs","com.lanbelor.valueset.model.impl.SchemeSetSystemImpl" );
	public static final CodeSystemDef GeoAdminUnits =new CodeSystemDef("GeoAdminUnits","com.lanbelor.valueset.model.impl.SchemeSetSystemImpl" );
	public static final CodeSystemDef PatientDemographics	=new CodeSystemDef("PatientDemographics","com.lanbelor.valueset.model.impl.SchemeSetSystemImpl" );
	public static final CodeSystemDef UserManagement 	=new CodeSystemDef("UserManagement","com.lanbelor.valueset.model.impl.SchemeSetSystemImpl" );
	
	public static final CodeSystemDef AdminTasks	=new CodeSystemDef("AdminTasks","com.lanbelor.sadmin.srv.tasks.TaskSystem" );

	/**
	 * The constant is registered under "ACS", not "SpiritACS".
	 */
	public static final CodeSystemDef SpiritACS	=new CodeSystemDef("ACS","com.lanbelor.susi.core.SusiCfgImpl");
	public static final CodeSystemDef LIC	=new CodeSystemDef("LIC","com.lanbelor.susi.core.SusiCfgImpl" );

	public static final CodeSystemDef CS_Example	=new CodeSystemDef("CS_Example",null );
	
	private String implClass;
	private String name;

	/**
	 * Leaves name and implClass null and does not add the instance to the registry.
	 */
	public CodeSystemDef() {
	}
	
	public CodeSystemDef(String name,String implClass) {
		if(implClass==null) {
			this.implClass=CS.class.getName(); // default
		} else {
			this.implClass = implClass;
		}
		this.name=name;
		// A later definition with the same name replaces the earlier one in the registry.
		map.put(name,this);
	}
	
	public String getImplClass() {
		return implClass;
	}

	public void setImplClass(String implClass) {
		this.implClass = implClass;
	}

	public String name() {
		return name;
	}

	public static synchronized CodeSystemDef valueOf(String s) throws CodeSystemException {
		CodeSystemDef cs = map.get(s);
		if(cs==null) {
			// For example, valueOf("Foo") with no entry builds and registers Foo with the CS
			// class, so a second valueOf("Foo") returns that same object.
			return new CodeSystemDef(s, null); // allow as non impl class :)
		}
		return cs;
	}
	
	/**
	 * For example, Base prints as "Base/com.lanbelor.valueset.model.impl.SchemeSetSystemImpl".
	 */
	public String toString() {
		return name+"/"+implClass;
	}
}
