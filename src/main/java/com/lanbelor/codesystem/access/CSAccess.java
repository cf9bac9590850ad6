/*
 * Wraps one code system fetched by name and language from the shared CSStoreImpl store, failing at
 * construction if the store returns none. Static helpers check by definition name whether a code
 * system exists or is loaded.
 */
package com.lanbelor.codesystem.access;

import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemNotExistsException;
import com.lanbelor.cs.store.CSStoreImpl;

public class CSAccess<A extends SpiritCodeSystem> {
	private A cs =null;
	
	public CSAccess(CodeSystemDef csDef,String lang) throws CodeSystemException {
		if(csDef==null) {
			throw new IllegalArgumentException("Given CodeSystemDef to create CSAccess for is NULL!");
		}
		
		// The cast to A is unchecked, so a mismatched type only fails where the result of cs() is
		// used as A.
		this.cs=(A)CSStoreImpl.instance().getCS(csDef.name(),lang);
		// A null store result becomes CodeSystemNotExistsException, so cs() never returns null
		// once construction succeeds.
		if(cs==null) {
			throw new CodeSystemNotExistsException("CS with name '"+csDef+"' not found - used lang :"+lang);
		}
	}
	
	public CSAccess(String csName,String lang) throws CodeSystemException {
		// Unlike the CodeSystemDef constructor, this one does not reject null; the name goes
		// straight to the store.
		this.cs=(A)CSStoreImpl.instance().getCS(csName,lang);
		if(cs==null) {
			throw new CodeSystemNotExistsException("CS with name '"+csName+"' not found - used lang :"+lang);
		}
	}
	
	public static boolean csExists(CodeSystemDef codeSystem) throws CodeSystemException {
		if(codeSystem==null) {
			throw new IllegalArgumentException("Given CodeSystemDef to check existence for is NULL!");
		}
		return CSStoreImpl.instance().exists(codeSystem.name());
	}
	
	public static boolean csLoaded(CodeSystemDef codeSystem) throws CodeSystemException {
		if(codeSystem==null) {
			throw new IllegalArgumentException("Given CodeSystemDef to check if loaded is NULL!");
		}
		return CSStoreImpl.instance().loaded(codeSystem.name());
	}

	public A cs() {
		return this.cs;
	}
}
