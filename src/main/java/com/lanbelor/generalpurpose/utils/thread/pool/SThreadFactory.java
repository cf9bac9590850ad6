/*
 * Makes daemon threads named after the factory, so that a program using the library can end while
 * they run.
 */
package com.lanbelor.generalpurpose.utils.thread.pool;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class SThreadFactory implements ThreadFactory {

	private final String name;
	private final AtomicInteger count = new AtomicInteger();

	public SThreadFactory(String name) {
		this.name = name;
	}

	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, name + "-" + count.incrementAndGet());
		t.setDaemon(true);
		return t;
	}
}
