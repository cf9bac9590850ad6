/*
 * Unloads what has not been used for a while: on-demand lists and language variants of code
 * systems that carry an unloadAfter attribute (seconds). Once a second a daemon thread looks at
 * each watched object: a touched one is marked untouched and its idle time starts again; a loaded
 * on-demand list idle for unloadAfter seconds is unloaded (the next getCL through its parent loads
 * it again); an idle language variant is removed from the store and unloaded (the next getCS with
 * that language builds it again). The check reads only the flags, which do not touch the object.
 */
package com.lanbelor.codesystem;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.model.CL;
import com.lanbelor.codesystem.model.COBAttribute;
import com.lanbelor.codesystem.model.Language;
import com.lanbelor.cs.store.CSStoreImpl;
import com.lanbelor.generalpurpose.utils.thread.pool.SThreadFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class COBOnDemandCleanThread {

	private static final COBOnDemandCleanThread instance = new COBOnDemandCleanThread();

	private final ArrayList<Watched> watched = new ArrayList<Watched>();
	private ScheduledExecutorService scheduledExecutorService = null;

	/** a watched object with what the check needs, read once when it is added */
	private static class Watched {
		private final CL cob;
		private final boolean langCS;
		private final String key;
		private final String orgKey;
		private final long unloadAfterMs;
		private long lastUsed = System.currentTimeMillis();

		Watched(CL cob, boolean langCS, String orgKey) {
			this.cob = cob;
			this.langCS = langCS;
			this.key = cob.getKey();
			this.orgKey = orgKey;
			this.unloadAfterMs = cob.getAttrValInt(COBAttribute.unloadAfter.name(), 0) * 1000L;
		}
	}

	private COBOnDemandCleanThread() {
	}

	public static COBOnDemandCleanThread instance() {
		return instance;
	}

	public void addOnDemandCOB2Monitor(CodeObject cl) {
		SpiritCodeSystem cs = cl.getCS();
		add(new Watched((CL) cl, false, cs.getAttrVal("orgKey", cs.getKey())));
	}

	public void addLangCOB2Monitor(SpiritCodeSystem csLang) {
		add(new Watched((CL) csLang, true, csLang.getAttrVal("orgKey")));
	}

	private synchronized void add(Watched w) {
		watched.add(w);
		if (scheduledExecutorService == null) {
			scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new SThreadFactory("COBOnDemandCleanThread"));
			scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
				public void run() {
					check();
				}
			}, 1, 1, TimeUnit.SECONDS);
		}
	}

	/**
	 * Idle language variants are taken out of the store after this lock is released, since the
	 * store calls this class while it holds its own lock.
	 */
	void check() {
		ArrayList<Watched> idleVariants = new ArrayList<Watched>();
		synchronized (this) {
			long now = System.currentTimeMillis();
			for (Iterator<Watched> it = watched.iterator(); it.hasNext();) {
				Watched w = it.next();
				if (w.cob.isTouched()) {
					w.cob.setTouched(false);
					w.lastUsed = now;
				} else if (now - w.lastUsed >= w.unloadAfterMs) {
					if (w.langCS) {
						idleVariants.add(w);
						it.remove();
					} else if (w.cob.isLoaded()) {
						w.cob.unLoadOnDemand();
					}
				}
			}
		}
		for (Watched w : idleVariants) {
			CSStoreImpl.instance().removeCS(w.key);
			w.cob.unLoadOnDemand();
		}
	}

	/**
	 * A language that has just been applied is not needed in memory: unloads each watched, loaded
	 * on-demand Language list whose key ends in _ + lang.
	 */
	public synchronized void unloadLangLanguage(String lang) {
		if (lang == null) {
			return;
		}
		for (Watched w : watched) {
			if (w.cob instanceof Language && w.cob.isLoaded() && w.key.endsWith("_" + lang)) {
				w.cob.unLoadOnDemand();
			}
		}
	}

	/**
	 * Stops watching the objects of the code system and of its language variants.
	 */
	public synchronized void clearForReload(SpiritCodeSystem cs) {
		String key = cs.getKey();
		for (Iterator<Watched> it = watched.iterator(); it.hasNext();) {
			if (key.equals(it.next().orgKey)) {
				it.remove();
			}
		}
	}
}
