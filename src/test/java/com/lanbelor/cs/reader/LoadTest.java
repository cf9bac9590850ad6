/*
 * Checks that code systems load from XML folders through CSAccess and the CSStoreImpl singleton.
 * For the Query system it covers attributes, items, properties, typed attribute getters and
 * iterators, and items copied by xPath, and it also covers load failures. assertLoadFails is
 * shared with other test classes: it requires the store to wrap a load error in
 * CodeSystemReaderException, then searches the cause chain for a given type. The store caches
 * loaded systems, so repeated loads return the same instance.
 */
package com.lanbelor.cs.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.codesystem.access.CSAccess;
import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.exception.COBModelClassNotFound;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemNotExistsException;
import com.lanbelor.codesystem.exception.CodeSystemReaderException;
import com.lanbelor.codesystem.exception.CodeSystemUniqueAttributeConstraintViolation;
import com.lanbelor.codesystem.model.CS;
import com.lanbelor.cs.store.CSStoreImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class LoadTest {

	@Before
	public void setDir() {
		// Other test classes point the same static setting elsewhere, so it is reset before each
		// test.
		CSReaderJDOM.setSPIRIT_CODESYSTEM_DIR(new File("src/test/resources/query/cs").getAbsolutePath());
	}

	/**
	 * The first call loads the system and later calls return the cached instance, which later
	 * assertions rely on with assertSame.
	 */
	static SpiritCodeSystem query() throws CodeSystemException {
		return new CSAccess<SpiritCodeSystem>("Query", null).cs();
	}

	/** asserts that loading the code system fails with a reader error caused by the given one */
	public static Throwable assertLoadFails(String name, Class<? extends Throwable> cause) {
		try {
			CSStoreImpl.instance().getCS(name, null);
			fail(name + " loaded");
		} catch (CodeSystemException e) {
			assertTrue(e instanceof CodeSystemReaderException);
			// The walk starts at the caught exception itself, so that exception can also be the
			// match, and the first match is returned for message checks. Without a match, the
			// caught exception becomes the cause of the AssertionError.
			for (Throwable t = e; t != null; t = t.getCause()) {
				if (cause.isInstance(t)) {
					return t;
				}
			}
			throw new AssertionError(name + " failed without " + cause.getSimpleName(), e);
		}
		return null;
	}

	@Test
	public void loadsListsItemsAndProperties() throws Exception {
		SpiritCodeSystem cs = query();
		// The store hands back the instance CSAccess loaded, so both use one cache.
		assertSame(cs, CSStoreImpl.instance().getCS("Query", null));
		assertEquals("team", cs.getAttrVal("owner"));
		assertEquals("north", cs.getAttrVal("region"));
		assertEquals("DE", cs.getLanguage());

		CodeList a = cs.getCL("A");
		CodeItem a1 = a.getCI("a1");
		assertEquals("Apple", a1.getDisplay());
		assertEquals("v2", a.getCI("a2").getDisplay());
		assertEquals("a3", a.getCI("a3").getDisplay());
		assertEquals("nameless", a.getCI("CodeItem").getDisplay());
		// getCI also finds a4 under C4, returning the same object.
		assertSame(a.getCI("a4"), a.getCI("C4"));
		assertEquals("one", a1.getCPText("p"));
		// getCPText gives one for key p, while getCPs returns both properties with that key.
		assertEquals(2, a1.getCPs("p").size());
		assertEquals("q-text", a1.getCP("q").getText());
		assertEquals("none", a1.getCPText("x", "none"));
		assertEquals("found", cs.getCL("B").getCL("inner").getCI("deep").getValue());
		assertEquals("b9", cs.getCL("B").getCI("b9").getKey());
		assertEquals("v1", cs.getCL("C").getCI("c1").getValue());

		// Typed getters convert attribute text: size becomes 3, fresh becomes true and colors
		// becomes a list of two strings. The forms with a default return it when the attribute is
		// absent, and getAttrValNotNull throws instead.
		assertEquals(Integer.valueOf(3), a1.getAttrValInt("size"));
		assertEquals(Integer.valueOf(7), a1.getAttrValInt("missing", 7));
		assertTrue(a1.getAttrValBool("fresh"));
		assertEquals(Arrays.asList("red", "green"), a1.getAttrValStrgList("colors", null));
		assertEquals("dflt", a1.getAttrVal("missing", "dflt"));
		try {
			a1.getAttrValNotNull("missing");
			fail();
		} catch (CodeSystemException expected) {
		}

		// a1 has three properties, A has five items counting the one keyed CodeItem, and the
		// system has three lists. a1's children are its three properties.
		assertEquals(3, count(a1.iteratorCP()));
		assertEquals(5, count(a.iteratorCI()));
		assertEquals(3, count(cs.iteratorCL()));
		assertEquals(3, count(a1.iteratorChilds()));
		assertTrue(((CS) cs).toCountString().startsWith("CS <Query> COBs '"));
		assertTrue(CSAccess.csExists(CodeSystemDef.valueOf("Query")));
		assertTrue(CSAccess.csLoaded(CodeSystemDef.valueOf("Query")));
		// csExists is false for a name without a folder, even though valueOf has created a
		// definition for it.
		assertFalse(CSAccess.csExists(CodeSystemDef.valueOf("NoSuchCS")));
	}

	private static int count(Iterable<? extends CodeObject> it) {
		int n = 0;
		for (CodeObject c : it) {
			n++;
		}
		return n;
	}

	@Test
	public void xPathCopiesSelectedElements() throws Exception {
		// B holds a copy of A's a1: same display, a distinct object and B as its parent. A system
		// whose xPath selects nothing fails to load with the message checked below.
		CodeList b = query().getCL("B");
		CodeItem copy = b.getCI("a1");
		assertEquals("Apple", copy.getDisplay());
		assertTrue(copy != query().getCL("A").getCI("a1"));
		assertEquals("B", copy.getParent().getKey());
		assertTrue(assertLoadFails("XPathNone", CodeSystemException.class).getMessage().contains("Nothing found with xPath"));
	}

	@Test
	public void loadErrors() {
		try {
			// A name without a folder fails already in the CSAccess constructor, with
			// CodeSystemNotExistsException thrown directly rather than wrapped.
			new CSAccess<SpiritCodeSystem>("NoSuchCS", null);
			fail();
		} catch (CodeSystemException e) {
			assertTrue(e instanceof CodeSystemNotExistsException);
		}
		// Duplicate keys and two language definitions both break a unique constraint, and an
		// unknown element name fails in the class model.
		assertLoadFails("DupKey", CodeSystemUniqueAttributeConstraintViolation.class);
		assertLoadFails("TwoLangs", CodeSystemUniqueAttributeConstraintViolation.class);
		assertLoadFails("UnknownElem", COBModelClassNotFound.class);
		// A failed load leaves no entry in the store's map.
		assertNull(CSStoreImpl.instance().getMapCS().get("DupKey"));
	}

	@Test
	public void loadsFromAnyFolderAndMatchesCachedNames() throws Exception {
		// loadCS reads a folder outside the configured directory and names the system after the
		// folder. An empty folder fails with the not-exists exception as the direct cause.
		SpiritCodeSystem e = CSStoreImpl.instance().loadCS(new File("src/test/resources/query/other/Elsewhere"), null, false);
		assertEquals("e1", e.getCL("E").getCI("e1").getKey());
		assertEquals("Elsewhere", e.getName());
		File empty = Files.createTempDirectory("Empty").toFile();
		try {
			CSStoreImpl.instance().loadCS(empty, null, false);
			fail();
		} catch (CodeSystemException expected) {
			assertTrue(expected.getCause() instanceof CodeSystemNotExistsException);
		} finally {
			empty.delete();
		}
		// Query must be cached before the regex search over cached names, which then finds exactly
		// that one instance.
		query();
		ArrayList<SpiritCodeSystem> found = CSStoreImpl.instance().getMatchingCS("Que.*", null);
		assertEquals(1, found.size());
		assertSame(query(), found.get(0));
	}
}
