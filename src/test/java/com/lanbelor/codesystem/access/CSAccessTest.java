/*
 * Loads the Colors code system from the access test folder through CSAccess and checks one item's
 * display text and another item's property text.
 */
package com.lanbelor.codesystem.access;

import static org.junit.Assert.assertEquals;

import com.lanbelor.cs.reader.CSReaderJDOM;

import java.io.File;

import org.junit.Test;

public class CSAccessTest {

	@Test
	public void readsDisplayAndPropertyText() throws Exception {
		CSReaderJDOM.setSPIRIT_CODESYSTEM_DIR(new File("src/test/resources/access/cs").getAbsolutePath());
		SpiritCodeSystem cs = new CSAccess<SpiritCodeSystem>("Colors", null).cs();
		assertEquals("Rot", cs.getCL("colors").getCI("red").getDisplay());
		assertEquals("#00FF00", cs.getCL("colors").getCI("green").getCPText("hex"));
	}
}
