/*
 * Exercises the model's lookup and query methods against the Query code system, which is loaded
 * anew from the query test folder before each test. findObjects is driven through each filter
 * class by a helper that collects and sorts the keys of the matches below list A. Because of the
 * sorting, expected lists do not depend on order, and they may hold duplicates. The other tests
 * cover depth-bounded key and value search, upward resolution through parents, element-path
 * matchers, function values, cloning and the self index.
 */
package com.lanbelor.codesystem.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.codesystem.access.CSAccess;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.exception.CodeSystemUniqueAttributeConstraintViolation;
import com.lanbelor.codesystem.model.COB.COBFunctions;
import com.lanbelor.cs.reader.CSReaderJDOM;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

public class QueryTest {

	private SpiritCodeSystem cs;
	private COB a;
	private COB a1;

	@Before
	public void load() throws Exception {
		// The reader directory is set through a static setter that other test classes also call,
		// so it is set again before every load. a and a1 are the shared starting objects.
		CSReaderJDOM.setSPIRIT_CODESYSTEM_DIR(new File("src/test/resources/query/cs").getAbsolutePath());
		cs = new CSAccess<SpiritCodeSystem>("Query", null).cs();
		a = (COB) cs.getCL("A");
		a1 = (COB) a.getCI("a1");
	}

	/**
	 * Sorting makes the expected strings independent of traversal order. Duplicates are kept, so
	 * the two properties keyed p appear twice.
	 */
	private ArrayList<String> keys(COBIteratorFilter filter) throws CodeSystemException {
		ArrayList<CodeObject> found = new ArrayList<CodeObject>();
		a.findObjects(filter, found, false);
		ArrayList<String> keys = new ArrayList<String>();
		for (CodeObject c : found) {
			keys.add(c.getKey());
		}
		Collections.sort(keys);
		return keys;
	}

	@Test
	public void findObjectsWithEachFilter() throws Exception {
		// a2 is the only item missing here while every other expectation includes it, so it is the
		// one the active filter rejects; properties pass.
		assertEquals("[CodeItem, a1, a3, a4, p, p, q]", keys(new COBIteratorFilterActive()).toString());
		assertEquals("[a1, a2]", keys(new COBIteratorFilterAttribute("tag", "fruit", false)).toString());
		// Compared with the line above, naming a1 and passing true narrows the match to a1 alone.
		assertEquals("[a1]", keys(new COBIteratorFilterAttribute("a1", "tag", "fr.*", true)).toString());
		// A pattern that differs in case from the stored value and holds * and | still finds the
		// same two items as the plain attribute filter.
		assertEquals("[a1, a2]", keys(new COBIteratorFilterAttributesIndexOf(Collections.singletonMap("tag", "FR*T|none"))).toString());
		assertEquals("[p, p, q]", keys(new COBIteratorFilterClass(CP.class)).toString());
		// A partial class name, package tail plus simple name, matches all five items.
		assertEquals("[CodeItem, a1, a2, a3, a4]", keys(new COBIteratorFilterClassName("model.CI")).toString());
		// The result is the intersection of the type and active results, so every grouped filter
		// must accept an object.
		assertEquals("[CodeItem, a1, a3, a4]", keys(new COBIteratorFilterGroup(new COBIteratorFilterType(COBType.CodeItem), new COBIteratorFilterActive())).toString());
		assertEquals("[a1, a2]", keys(new COBIteratorFilterIndexOf("app|v2", true, true)).toString());
		assertEquals("[a4]", keys(new COBIteratorFilterIndexOf("c*4", "code")).toString());
		assertEquals("[a1, a2]", keys(new COBIteratorFilterRegEx("A[12]", true, false)).toString());
		assertEquals("[p, p, q]", keys(new COBIteratorFilterType(COBType.CodeProperty)).toString());
	}

	@Test
	public void filterKeyAndValueSearchLayerByLayer() throws Exception {
		CodeObject deep = cs.getCL("B").getCL("inner").getCI("deep");
		// filterKey reaches the item two lists down by its value attribute. A value nobody has
		// gives null rather than an exception.
		assertSame(deep, cs.filterKey("value", "found"));
		assertNull(cs.filterKey("value", "nothing"));
		// The second argument bounds the search: 2 misses the item three levels below the system,
		// while 3 reaches it.
		assertNull(cs.filterValue("found", 2));
		assertSame(deep, cs.filterValue("found", 3));
		// With a wider bound, the match for v1 is c1 in list C.
		assertSame(cs.getCL("C").getCI("c1"), cs.filterValue("v1", 5));
	}

	@Test
	public void resolveHierarchicalGoesUpThroughParents() throws Exception {
		CodeObject deep = cs.getCL("B").getCL("inner").getCI("deep");
		// Resolution climbs from deep through its parents. A yields the top-level list, a1 yields
		// B's copy rather than A's item, and a3 yields null.
		assertSame(a, deep.resolveHierarchical("A"));
		assertSame(cs.getCL("B").getCI("a1"), deep.resolveHierarchical("a1"));
		assertNull(deep.resolveHierarchical("a3"));
		// A filter that a1 itself satisfies returns a1, so the search starts at the object itself.
		assertSame(a1, a1.resolveHierarchical(new COBIteratorFilterAttribute("tag", "fruit", false)));
		// Starting from a1, the name Property yields its property q and List yields list B.
		assertSame(a1.getCP("q"), a1.resolveHierarchicalByElemName("Property"));
		assertSame(cs.getCL("B"), a1.resolveHierarchicalByElemName("List"));
		try {
			// An item-type filter and the element name CodeProperty both make the search throw
			// CodeSystemException instead of returning null.
			a1.resolveHierarchical(new COBIteratorFilterType(COBType.CodeItem));
			fail();
		} catch (CodeSystemException expected) {
		}
		try {
			a1.resolveHierarchicalByElemName("CodeProperty");
			fail();
		} catch (CodeSystemException expected) {
		}
	}

	@Test
	public void matcherFollowsElementPath() {
		// A path names an element at each step, and an optional [key=...] picks one. Four items
		// sit under A, the second argument keeps the two whose value matches v.*, and List as the
		// first step yields the same count.
		assertEquals(4, new COBMatcher<CodeObject>("CodeList[key=A]/CodeItem", null).getMatchingChilds(cs).size());
		assertEquals(2, new COBMatcher<CodeObject>("CodeList[key=A]/CodeItem", "value=v.*").getMatchingChilds(cs).size());
		assertEquals(4, new COBMatcher<CodeObject>("List/CodeItem", null).getMatchingChilds(cs).size());
	}

	@Test
	public void functionValues() throws Exception {
		// The path starts with the system name and ends each key with a slash.
		assertEquals("Query/A/a1/", a1.functionValue(COBFunctions.PATH_VALUE, null));
		assertEquals("Apple", a1.functionValue(COBFunctions.ATTRIBUTE_VALUE, "display"));
		// The string form splits at the colon into function and argument, and gives the same
		// result as the enum call with two arguments.
		assertEquals("fruit", a1.functionValue("ATTR_VALUE:tag"));
		assertEquals(System.getProperty("user.dir"), a1.functionValue(COBFunctions.SYS_PROP, "user.dir"));
		assertEquals(System.getProperty("user.dir"), a1.functionValue("SYS_PROP:user.dir"));
		assertEquals(java.net.InetAddress.getLocalHost().getHostName(), a1.functionValue("LOCAL_HOST"));
		assertEquals(java.net.InetAddress.getLocalHost().getHostAddress(), a1.functionValue("LOCAL_IP"));
		// Round-tripping through UUID.fromString checks the canonical form, and a second call must
		// yield a different value.
		String uuid = (String) a1.functionValue("GENERATE_UUID");
		assertEquals(uuid, UUID.fromString(uuid).toString());
		assertNotEquals(uuid, a1.functionValue("GENERATE_UUID"));
	}

	@Test
	public void cloneChangesIndependently() throws Exception {
		// After changing the copy's display and its property q, a1 keeps Apple and q-text, while
		// the copy's untouched property p still reads one.
		COB copy = a1.cloneMe();
		assertTrue(copy.isClone());
		assertFalse(a1.isClone());
		copy.setAttribute("display", "Changed");
		((COB) copy.getCP("q")).setText("other");
		assertEquals("Apple", a1.getDisplay());
		assertEquals("q-text", a1.getCP("q").getText());
		assertEquals("one", copy.getCPText("p"));
	}

	@Test
	public void selfIndexAndPrintPathes() throws Exception {
		// Registering a different object under an existing self-index key throws the
		// unique-constraint violation.
		a.selfIndex("self-1", a1);
		assertSame(a1, a.getSelfIndexed("self-1"));
		try {
			a.selfIndex("self-1", a.getCI("a3"));
			fail();
		} catch (CodeSystemUniqueAttributeConstraintViolation expected) {
		}
		// printPathes writes nested paths in the same slash-terminated form as PATH_VALUE.
		assertTrue(cs.getCL("B").printPathes().toString().contains("Query/B/inner/deep/"));
	}
}
