/*
 * Code item whose file, dir and watchFile getters first expand any ${...} variable in the stored
 * attribute and write the result back before reading it; dir and file are also offered as
 * alternative key attributes.
 */
package com.lanbelor.cs.model.ext;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.cs.reader.CSParserJDOM;

import java.util.ArrayList;
import java.util.List;

public class Inherit extends CI implements CodeItem {
	
	private static final long serialVersionUID = 8323969870406162558L;
	private static final List<String> altKeys = new ArrayList<String>();
	static {
		altKeys.add("dir");
		altKeys.add("file");
	}
	
	@Override
	public List<String> alternativeKeyAttribute() {
		return altKeys;
	}
	/**
	 * The expanded value is stored in the attribute itself, so a later call finds no marker left
	 * and only reads it.
	 */
	public String getFile() throws CodeSystemException {
		CSParserJDOM.handleVariableForCob(this, "file");
		return getAttrVal("file", null);
	}

	public String getDir() throws CodeSystemException {
		CSParserJDOM.handleVariableForCob(this, "dir");
		return getAttrVal("dir", null);
	}
	
	public String getWatchFile() throws CodeSystemException {
		CSParserJDOM.handleVariableForCob(this, "watchFile");
		return getAttrVal("watchFile", null);
	}
}
