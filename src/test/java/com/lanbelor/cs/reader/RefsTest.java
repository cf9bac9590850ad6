/*
 * Checks how the reader resolves references in code-system XML: merged copies, links to existing
 * objects, collected children, variable substitution and inherited files. Before each load it
 * points the reader at the refs folder and sets two system properties that the Vars and Inh
 * resources read. Error cases reuse LoadTest.assertLoadFails and check the message of the matching
 * cause.
 */
package com.lanbelor.cs.reader;

import static com.lanbelor.cs.reader.LoadTest.assertLoadFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.codesystem.access.CSAccess;
import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeList;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemReaderException;
import com.lanbelor.cs.model.ext.Inherit;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

public class RefsTest {

	/**
	 * An absolute path, so the expected file names in inheritedFilesJoin can be built by joining
	 * strings.
	 */
	private static final String DIR = new File("src/test/resources/refs/cs").getAbsolutePath();

	@Before
	public void setDir() {
		CSReaderJDOM.setSPIRIT_CODESYSTEM_DIR(DIR);
		// vars.test is the value read back through the prop attribute in variablesAreResolved, and
		// inh.folder names the Other subfolder, where the Inherit reached through the property
		// reads y.xml.
		System.setProperty("vars.test", "fromProp");
		System.setProperty("inh.folder", DIR + "/Other");
	}

	private static SpiritCodeSystem load(String name) throws CodeSystemException {
		return new CSAccess<SpiritCodeSystem>(name, null).cs();
	}

	@Test
	public void referenceCopiesAndMerges() throws Exception {
		// B keeps A's kind, adds extra and gets its own key, and its copied items are clones whose
		// parent is B. A itself gains neither b1 nor extra, and its items keep A as parent.
		SpiritCodeSystem cs = load("Refs");
		CodeList a = cs.getCL("A");
		CodeList b = cs.getCL("B");
		assertEquals("B", b.getKey());
		assertEquals("base", b.getAttrVal("kind"));
		assertEquals("y", b.getAttrVal("extra"));
		assertEquals("One", b.getCI("a1").getDisplay());
		assertTrue(b.getCI("a1").isClone());
		assertSame(b, b.getCI("a1").getParent());
		assertEquals("b1", b.getCI("b1").getKey());
		assertTrue(b.getCI("a1") != a.getCI("a1"));
		assertNull(a.getCI("b1"));
		assertNull(a.getAttrVal("extra"));
		assertSame(a, a.getCI("a1").getParent());
	}

	@Test
	public void linksChildsAndCollect() throws Exception {
		SpiritCodeSystem cs = load("Refs");
		CodeList a = cs.getCL("A");
		CodeList links = cs.getCL("Links");
		// A link shows the same object under a second list without changing its parent. RC holds a
		// cloned copy, and Col collects exactly the two original items from A.
		assertSame(a, links.getCL("A"));
		assertSame(cs, a.getParent());
		assertSame(a.getCI("a2"), links.getCI("a2"));
		assertSame(a.getCI("a1"), cs.getCL("LinkEl").getCI("a1"));
		CodeItem copy = cs.getCL("RC").getCI("a1");
		assertTrue(copy != a.getCI("a1") && copy.isClone());
		assertEquals("One", copy.getDisplay());
		assertSame(a.getCI("a1"), cs.getCL("Col").getCI("a1"));
		assertSame(a.getCI("a2"), cs.getCL("Col").getCI("a2"));
		assertEquals(2, cs.getCL("Col").getChilds().size());
		// Item i under Paths carries A's a1 display, and property pp has its own text.
		assertEquals("One", cs.getCL("Paths").getCI("i").getDisplay());
		assertEquals("P-text", cs.getCL("Paths").getCP("pp").getText());
	}

	@Test
	public void referenceErrors() {
		// A reference to an unknown step and a link element with neither link nor linkChilds both
		// fail with these messages.
		assertTrue(assertLoadFails("RefMissing", CodeSystemReaderException.class).getMessage().contains("refStep 'nope' not found"));
		assertTrue(assertLoadFails("LinkEmpty", CodeSystemException.class).getMessage().contains("you must use link or linkChilds"));
	}

	@Test
	public void variablesAreResolved() throws Exception {
		SpiritCodeSystem cs = load("Vars");
		// Each attribute of u1 checks one kind of substitution; self holds the item's own key
		// followed by literal text.
		CodeItem u1 = cs.getCL("Use").getCI("u1");
		assertEquals("http://example:80/x", u1.getAttrVal("url"));
		assertEquals("MAIN", u1.getAttrVal("upper"));
		assertEquals("main", u1.getAttrVal("lower"));
		assertEquals("ZXhhbXBsZQ==", u1.getAttrVal("b64"));
		assertEquals("u1!", u1.getAttrVal("self"));
		assertEquals("example", u1.getAttrVal("parent"));
		assertEquals("fromProp", u1.getAttrVal("prop"));
		// Keys are substituted too: the item is found as k-80 and not under the raw placeholder.
		assertEquals("k-80", cs.getCL("Use").getCI("k-80").getKey());
		assertNull(cs.getCL("Use").getCI("k-${Cfg.port}"));
		// Each of these must throw: an unclosed brace, a name without a field part, an unknown
		// source, an unset system property and an unset Cfg field.
		for (String bad : new String[] { "${Cfg.host", "${Cfg}", "${Nope.host}", "${SysProp.vars.unset}", "${Cfg.unset}" }) {
			try {
				CSParserJDOM.handleVariable(bad, u1);
				fail(bad);
			} catch (CodeSystemException expected) {
			}
		}
	}

	@Test
	public void inheritedFilesJoin() throws Exception {
		// Lists from inherited files are joined in, their watch files are recorded, and the
		// Inherit element stays reachable as a CI keyed by its resolved path. The Other folder
		// does not become a list. An inherited file that is a directory, and an inherited dir that
		// is a file, both fail to load.
		SpiritCodeSystem cs = load("Inh");
		assertEquals("x1", cs.getCL("X").getCI("x1").getKey());
		assertTrue(cs.clExists("S") && cs.clExists("S2") && cs.clExists("Y") && cs.clExists("Own"));
		assertTrue(cs.filesWatched().contains(DIR + "/Other/x.reload"));
		Inherit viaProp = (Inherit) cs.getCI(DIR + "/Other/y.xml");
		assertEquals(DIR + "/Other/y.xml", viaProp.getFile());
		assertFalse(cs.clExists("Other"));
		assertTrue(assertLoadFails("InhFileDir", CodeSystemReaderException.class).getMessage().contains("inherited file is a directory"));
		assertTrue(assertLoadFails("InhDirFile", CodeSystemReaderException.class).getMessage().contains("inherited dir is NO directory"));
	}
}
