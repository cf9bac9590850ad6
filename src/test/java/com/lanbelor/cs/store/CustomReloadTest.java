/*
 * Covers custom implementation classes and reloading in the store. The nested classes are the
 * implementation classes the Custom code system ends up using, as the instanceof checks show.
 * MyItem records the order of afterInitCS calls in a static list, and Registrar registers PrioItem
 * under Prio when the class is initialized. The reload tests write XML into a temporary folder,
 * load through the CSStoreImpl singleton and then change files, calling reloadCS directly or
 * touching .reload trigger files that COBReloadThread scans. They check instance replacement,
 * listener events, fallback to the old instance on broken files, and reloads while other threads
 * change the store.
 */
package com.lanbelor.cs.store;

import static com.lanbelor.cs.reader.LoadTest.assertLoadFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.codesystem.access.CSAccess;
import com.lanbelor.codesystem.access.CSListener;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.define.COBClassModel;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CI;
import com.lanbelor.codesystem.model.CS;
import com.lanbelor.cs.reader.CSReaderJDOM;
import com.lanbelor.cs.thread.COBReloadThread;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CustomReloadTest {

	/**
	 * An empty subclass, checked only for being the loaded system's class.
	 */
	public static class MyCS extends CS {
	}

	/**
	 * Static and not cleared between tests; only items of MyItem and its subclass add to it.
	 */
	static final ArrayList<String> afterInitCalls = new ArrayList<String>();

	public static class MyItem extends CI {
		/**
		 * The key is recorded before delegating, so the list shows the call order across items.
		 */
		@Override
		public void afterInitCS() throws CodeSystemException {
			afterInitCalls.add(getKey());
			super.afterInitCS();
		}
	}

	public static class PrioItem extends MyItem {
	}

	/**
	 * The static block runs once, when the class is initialized, and registers PrioItem under the
	 * element name Prio, with the third argument passed as true.
	 */
	public static class Registrar {
		static {
			COBClassModel.instance().addClassDef("Prio", PrioItem.class, true);
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void csImplAndLoadClassFiles() throws Exception {
		// custom.loadClass has Windows line endings
		CSReaderJDOM.setSPIRIT_CODESYSTEM_DIR(new File("src/test/resources/custom/cs").getAbsolutePath());
		// p1, a PrioItem, gets afterInitCS before e2 and e1, and the loaded system carries an
		// initTime attribute. A folder with two csImpl files fails.
		SpiritCodeSystem cs = new CSAccess<SpiritCodeSystem>("Custom", null).cs();
		assertTrue(cs instanceof MyCS);
		assertTrue(cs.getCL("L").getCI("e1") instanceof MyItem);
		assertTrue(cs.getCL("L").getCI("p1") instanceof PrioItem);
		assertEquals("[p1, e2, e1]", afterInitCalls.toString());
		assertNotNull(cs.getAttrVal("initTime"));
		assertTrue(assertLoadFails("TwoImpl", CodeSystemException.class).getMessage().contains("multiple csImpl files"));
	}

	/**
	 * Each folder under the temp root is one code system. Parent folders are created first, and
	 * the text is written in the platform default charset.
	 */
	private File write(String path, String xml) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), xml.getBytes());
		return f;
	}

	/**
	 * A minimal system with list L whose attribute v holds the given value, plus a Language entry
	 * LANG_EN; the tests use it to request the en variant. rootAttributes must start with a space.
	 */
	private static String cs(String rootAttributes, String value) {
		return "<SpiritCodeSystem lang=\"DE\"" + rootAttributes + "><CodeList key=\"L\" v=\"" + value
				+ "\"/><Language key=\"LANG_EN\"/></SpiritCodeSystem>";
	}

	@Test
	public void reloadReplacesInstanceAndTellsListeners() throws Exception {
		CSReaderJDOM.setSPIRIT_CODESYSTEM_DIR(tmp.getRoot().getAbsolutePath());
		write("Reload/r.xml", cs("", "1"));
		write("Strict/s.xml", cs(" useOldInstanceOnReloadError=\"false\"", "1"));
		CSStoreImpl store = CSStoreImpl.instance();
		// Loading the en variant as well lets the test check what reloading does to cached
		// variants.
		SpiritCodeSystem old = store.getCS("Reload", null);
		store.getCS("Reload", "en");
		final ArrayList<String> events = new ArrayList<String>();
		((CS) old).addListener(new CSListener() {
			public void reloadStart(SpiritCodeSystem cs) {
				events.add("start " + cs.getKey());
			}

			public void reloadFinihsed(SpiritCodeSystem cs) {
				events.add("finished " + cs.getKey());
			}
		});
		write("Reload/r.xml", cs("", "2"));
		// reloadCS returns a new instance that takes the old one's place in the cache. The cached
		// en variant, stored as Reload_EN, is dropped and not reloaded.
		SpiritCodeSystem reloaded = store.reloadCS("Reload");
		assertNotSame(old, reloaded);
		assertSame(reloaded, store.getCS("Reload", null));
		assertEquals("2", reloaded.getCL("L").getAttrVal("v"));
		assertEquals("[start Reload, finished Reload]", events.toString());
		assertFalse(store.loaded("Reload_EN"));

		// For broken XML the reload keeps and returns the previous instance by default.
		write("Reload/r.xml", "<SpiritCodeSystem><CodeList>");
		assertSame(reloaded, store.reloadCS("Reload"));
		assertSame(reloaded, store.getCS("Reload", null));

		// Strict sets useOldInstanceOnReloadError to false, so the same broken file makes reloadCS
		// throw.
		store.getCS("Strict", null);
		write("Strict/s.xml", "<SpiritCodeSystem><CodeList>");
		try {
			store.reloadCS("Strict");
			fail();
		} catch (CodeSystemException expected) {
		}
	}

	@Test
	public void reloadThreadFollowsTouchedFiles() throws Exception {
		CSReaderJDOM.setSPIRIT_CODESYSTEM_DIR(tmp.getRoot().getAbsolutePath());
		write("Touched/t.xml", cs("", "1"));
		write("Other/o.xml", "<SpiritCodeSystem><CodeList key=\"O\"/></SpiritCodeSystem>");
		// Watcher inherits Other/o.xml and names Other/o.reload as its trigger, while Touched
		// relies on a trigger in its own folder.
		write("Watcher/w.xml", "<SpiritCodeSystem><Inherit file=\"Other/o.xml\" watchFile=\"Other/o.reload\"/></SpiritCodeSystem>");
		CSStoreImpl store = CSStoreImpl.instance();
		SpiritCodeSystem touched = store.getCS("Touched", null);
		SpiritCodeSystem watcher = store.getCS("Watcher", null);

		write("Touched/t.reload", "");
		// Waits up to 150 polls of 100 ms, about 15 seconds, for the running reload thread to swap
		// in a new instance.
		for (int i = 0; i < 150 && store.getCS("Touched", null) == touched; i++) {
			Thread.sleep(100);
		}
		assertNotSame(touched, store.getCS("Touched", null));

		write("Other/o.reload", "");
		// Runs one scan and reload directly on the thread's instance, so the change is visible
		// without waiting.
		COBReloadThread.instance().reload(COBReloadThread.instance().scan(true));
		assertNotSame(watcher, store.getCS("Watcher", null));
		assertTrue(store.getCS("Watcher", null).clExists("O"));
	}

	@Test
	public void reloadThreadReloadsEveryWatcherWithVariantsCached() throws Exception {
		CSReaderJDOM.setSPIRIT_CODESYSTEM_DIR(tmp.getRoot().getAbsolutePath());
		write("Common/c.xml", "<SpiritCodeSystem><CodeList key=\"C\"/></SpiritCodeSystem>");
		String watching = "<SpiritCodeSystem><Inherit file=\"Common/c.xml\" watchFile=\"Common/c.reload\"/></SpiritCodeSystem>";
		write("WatchA/a.xml", watching);
		write("WatchB/b.xml", watching);
		CSStoreImpl store = CSStoreImpl.instance();
		SpiritCodeSystem a = store.getCS("WatchA", null);
		SpiritCodeSystem b = store.getCS("WatchB", null);
		// Both watchers share one trigger and have an en variant cached, and one pass must replace
		// both default instances.
		store.getCS("WatchA", "en");
		store.getCS("WatchB", "en");
		write("Common/c.reload", "");
		COBReloadThread.instance().reload(COBReloadThread.instance().scan(true));
		assertNotSame(a, store.getCS("WatchA", null));
		assertNotSame(b, store.getCS("WatchB", null));
	}

	@Test
	public void failedWatcherReloadIsTriedOncePerWalk() throws Exception {
		CSReaderJDOM.setSPIRIT_CODESYSTEM_DIR(tmp.getRoot().getAbsolutePath());
		write("Two/a.xml", "<SpiritCodeSystem/>");
		write("Two/b.xml", "<SpiritCodeSystem/>");
		// Fails watches two triggers and refuses the old-instance fallback. After its file breaks
		// and both triggers are touched, one pass must start its reload only once.
		write("Fails/f.xml", "<SpiritCodeSystem useOldInstanceOnReloadError=\"false\"><Inherit file=\"Two/a.xml\" watchFile=\"Two/a.reload\"/>"
				+ "<Inherit file=\"Two/b.xml\" watchFile=\"Two/b.reload\"/></SpiritCodeSystem>");
		final ArrayList<String> starts = new ArrayList<String>();
		((CS) CSStoreImpl.instance().getCS("Fails", null)).addListener(new CSListener() {
			public void reloadStart(SpiritCodeSystem cs) {
				starts.add(cs.getKey());
			}

			public void reloadFinihsed(SpiritCodeSystem cs) {
			}
		});
		write("Fails/f.xml", "<SpiritCodeSystem><CodeList>");
		write("Two/a.reload", "");
		write("Two/b.reload", "");
		COBReloadThread.instance().reload(COBReloadThread.instance().scan(true));
		assertEquals("[Fails]", starts.toString());
	}

	@Test
	public void reloadWhileOtherThreadsAddCodeSystems() throws Exception {
		CSReaderJDOM.setSPIRIT_CODESYSTEM_DIR(tmp.getRoot().getAbsolutePath());
		write("Busy/b.xml", cs("", "1"));
		write("Added/a.xml", cs("", "1"));
		final CSStoreImpl store = CSStoreImpl.instance();
		store.getCS("Busy", null);
		final SpiritCodeSystem added = store.getCS("Added", null);
		// Keeps adding and removing store entries while the main thread reloads Busy 50 times; the
		// loop must finish without reloadCS throwing.
		Thread adder = new Thread() {
			public void run() {
				for (int i = 0; !isInterrupted(); i++) {
					store.addCS("Added" + i, added);
					store.removeCS("Added" + i);
				}
			}
		};
		adder.start();
		try {
			for (int i = 0; i < 50; i++) {
				store.reloadCS("Busy");
			}
		} finally {
			// The interrupt ends the adder loop at its next isInterrupted check, and join keeps
			// the thread from outliving the test.
			adder.interrupt();
			adder.join();
		}
	}

	@Test
	public void triggerTouchedInTheSecondOfAScanIsFound() throws Exception {
		CSReaderJDOM.setSPIRIT_CODESYSTEM_DIR(tmp.getRoot().getAbsolutePath());
		// Stops the background thread so only the scans below see the triggers; finally restarts
		// it for the other tests.
		CSStoreImpl.stopReloadThread();
		try {
			write("Sec/a.reload", "");
			// The first scan reports the new trigger a.
			assertEquals(1, COBReloadThread.instance().scan(false).size());
			File b = write("Sec/b.reload", "");
			// a file system with whole-second timestamps stores the touch as the start of its second
			b.setLastModified(System.currentTimeMillis() / 1000 * 1000);
			assertTrue(COBReloadThread.instance().scan(false).containsKey(b.getAbsolutePath()));
		} finally {
			CSStoreImpl.startReloadThread();
		}
	}
}
