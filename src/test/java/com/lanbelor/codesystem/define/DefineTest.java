/*
 * Checks two registries. CodeSystemDef.valueOf returns the predefined constant for a known name,
 * and for an unknown name it creates a definition backed by CS and then reuses it. COBClassModel
 * keeps the first class registered under an element name and throws COBModelClassNotFound for an
 * unregistered name.
 */
package com.lanbelor.codesystem.define;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.lanbelor.codesystem.exception.COBModelClassNotFound;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.codesystem.model.CP;
import com.lanbelor.codesystem.model.CS;

import org.junit.Test;

public class DefineTest {

	@Test
	public void valueOfKnownAndNewName() throws Exception {
		assertSame(CodeSystemDef.Base, CodeSystemDef.valueOf("Base"));
		CodeSystemDef added = CodeSystemDef.valueOf("DefineTestNew");
		assertEquals(CS.class.getName(), added.getImplClass());
		assertSame(added, CodeSystemDef.valueOf("DefineTestNew"));
	}

	@Test
	public void classModelKeepsFirstDefinition() throws Exception {
		COBClassModel.instance().addClassDef("DefineTestElem", CI.class);
		// A second registration under the same name is ignored, as the next assertion shows.
		COBClassModel.instance().addClassDef("DefineTestElem", CP.class);
		assertEquals(CI.class.getName(), COBClassModel.instance().getFullClassForName("DefineTestElem"));
		assertEquals(CP.class.getName(), COBClassModel.instance().getFullClassForName("Property"));
		try {
			COBClassModel.instance().getFullClassForName("DefineTestUnknown");
			fail();
		} catch (COBModelClassNotFound expected) {
		}
	}
}
