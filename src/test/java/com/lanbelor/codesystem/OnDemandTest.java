/*
 * Tests on-demand loading against the code systems in the test folder: lists that load on first
 * access, idle lists and language variants that COBOnDemandCleanThread unloads, and variants that
 * CSStoreImpl keeps per language. Unloading happens on the cleaner's own thread once a second, so
 * those checks poll with within.
 */
package com.lanbelor.codesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanbelor.codesystem.access.CSAccess;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.cs.reader.CSReaderJDOM;
import com.lanbelor.cs.store.CSStoreImpl;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

public class OnDemandTest {

	@Before
	public void setDir() {
		// Runs before each test so that Demand, Lang and LangIdle are looked up below this folder.
		CSReaderJDOM.setSPIRIT_CODESYSTEM_DIR(new File("src/test/resources/demand/cs").getAbsolutePath());
	}

	/** waits at most 6 seconds for the condition */
	private static boolean within(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 60 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		// A last check after the final sleep lets a condition that turns true just then still
		// pass.
		return condition.call();
	}

	@Test
	public void onDemandListLoadsOnFirstAccess() throws Exception {
		SpiritCodeSystem cs = new CSAccess<SpiritCodeSystem>("Demand", null).cs();
		assertTrue(cs.clExists("L"));
		// clExists and clIsLoaded report on L without loading it; only getCL loads it.
		assertFalse(cs.clIsLoaded("L"));
		CodeList l = cs.getCL("L");
		assertTrue(cs.clIsLoaded("L"));
		assertEquals("L-one", l.getCI("l1").getDisplay());
		// The nested list N stays unloaded until getCL reaches it through L.
		assertFalse(l.clIsLoaded("N"));
		assertEquals("n1", l.getCL("N").getCI("n1").getKey());
	}

	@Test
	public void idleListIsUnloadedAndLoadsAgain() throws Exception {
		final SpiritCodeSystem cs = new CSAccess<SpiritCodeSystem>("Demand", null).cs();
		// Fifteen reads 200 ms apart keep U touched for about 3 seconds, so each check restarts
		// its idle time and it stays loaded.
		for (int i = 0; i < 15; i++) {
			assertNotNull(cs.getCL("U").getCI("u1"));
			Thread.sleep(200);
		}
		assertTrue(cs.clIsLoaded("U"));
		// Once reads stop, U stays untouched and is unloaded after its idle time; the next getCL
		// reads it again.
		assertTrue(within(() -> !cs.clIsLoaded("U")));
		assertNotNull(cs.getCL("U").getCI("u1"));
	}

	@Test
	public void languageVariants() throws Exception {
		SpiritCodeSystem de = CSStoreImpl.instance().getCS("Lang", null);
		SpiritCodeSystem en = CSStoreImpl.instance().getCS("Lang", "en");
		// The English variant is a separate code system whose key carries the suffix _EN.
		assertEquals("Lang_EN", en.getKey());
		assertEquals("Red", en.getCL("colors").getCI("red").getDisplay());
		// blue has no English display here, so it keeps the base value.
		assertEquals("Blau", en.getCL("colors").getCI("blue").getDisplay());
		assertEquals("Big", en.getCL("sizes").getCI("big").getDisplay());
		assertEquals("Rot", de.getCL("colors").getCI("red").getDisplay());
		// The language is matched without regard to case, and the same variant object comes back.
		assertSame(en, CSStoreImpl.instance().getCS("Lang", "EN"));
		assertSame(de, CSStoreImpl.instance().getCS("Lang", "de"));
		// de and fr both return the base code system object, not a variant.
		assertSame(de, CSStoreImpl.instance().getCS("Lang", "fr"));
	}

	@Test
	public void idleVariantAndAppliedLanguageAreUnloaded() throws Exception {
		final SpiritCodeSystem de = CSStoreImpl.instance().getCS("LangIdle", null);
		SpiritCodeSystem en = CSStoreImpl.instance().getCS("LangIdle", "en");
		assertEquals("Red", en.getCL("colors").getCI("red").getDisplay());
		// Building the English variant leaves LANG_EN in the base system unloaded.
		assertFalse(de.clIsLoaded("LANG_EN"));
		// The cleaner removes the idle variant from the store, so loaded turns false for
		// LangIdle_EN.
		assertTrue(within(() -> !CSStoreImpl.instance().loaded("LangIdle_EN")));
		SpiritCodeSystem again = CSStoreImpl.instance().getCS("LangIdle", "en");
		// A new getCS builds a fresh variant, which must translate as before.
		assertNotSame(en, again);
		assertEquals("Red", again.getCL("colors").getCI("red").getDisplay());
		assertEquals("Rot", de.getCL("colors").getCI("red").getDisplay());
		assertEquals("Red", de.getCL("LANG_EN").getCI("red").getDisplay());
	}

	@Test
	public void heldListLoadsItself() throws Exception {
		final SpiritCodeSystem cs = new CSAccess<SpiritCodeSystem>("Demand", null).cs();
		CodeList big = null;
		// Big is taken from the iterator rather than from getCL, so reading b1 shows that a held
		// list loads itself.
		for (CodeList cl : cs.iteratorCL()) {
			if (cl.getKey().equals("Big")) {
				big = cl;
			}
		}
		assertEquals("B one", big.getCI("b1").getDisplay());
		CodeList idle = cs.getCL("Idle");
		assertEquals("X", idle.getCI("x").getDisplay());
		assertTrue(within(() -> !cs.clIsLoaded("Idle")));
		// The held reference outlives the unload, and reading through it loads the list again
		// without getCL.
		assertEquals("X", idle.getCI("x").getDisplay());
	}
}
