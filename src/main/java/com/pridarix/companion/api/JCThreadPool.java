/*
 * Shares one scheduled executor among all instances, with one core thread per attached instance up
 * to three. Unlike the other pools it supports delayed scheduling in seconds, which
 * JCRequest.retry relies on. Detaching lowers the core size again and purges the queue once
 * nothing is attached.
 */
package com.pridarix.companion.api;

import com.pridarix.util.JBLog;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/* package */ class JCThreadPool extends IJCThreading {
	
	private static final int MAX_THREADS = 3;
	
	private static Set<JCThreadPool> requests = new HashSet<JCThreadPool>();
	private static Object lock = new Object();
	
	private static final ThreadFactory threadFactory = new ThreadFactory() {
	    public Thread newThread(Runnable r) {
	        return new Thread(r, getNewThreadName() + " (Pool)");
	    }
	};
	/**
	 * A scheduled executor never runs more threads than its core size, so attach raising it is
	 * what permits parallel tasks.
	 */
	private static final ScheduledThreadPoolExecutor threadPool = new ScheduledThreadPoolExecutor(0, threadFactory);
	
	static {
		// Applies to threads above the core size, so after detach lowers it the extra threads end
		// after 500 ms idle.
		threadPool.setKeepAliveTime(500, TimeUnit.MILLISECONDS);
	}
	
	// Clients call this when they want to submit some work
	@Override
	/* package */ void attach() {
		synchronized (lock) {
			requests.add(this);

			if (requests.size() > threadPool.getCorePoolSize() && requests.size() <= MAX_THREADS) {
				threadPool.setCorePoolSize(requests.size());
			}
		}
	}
	
	/* package */ void detach() {
		synchronized (lock) {
			requests.remove(this);
			
			if (requests.size() < threadPool.getCorePoolSize()) 
				threadPool.setCorePoolSize(requests.size());
			
			if (requests.size() == 0) threadPool.purge();

			JBLog.i(TAG, "JCThreadPool >>> " + requests.size() + " pending request(s) on " + threadPool.getCorePoolSize() + " thread(s).");
		}
	}
	
	/* package */ boolean submit(Runnable task) {
		return threadPool.submit(task) != null;
	}
	
	/* package */ boolean schedule(Runnable task, long delay) {
		// The delay is in seconds, matching retry's computed delays.
		return threadPool.schedule(task, delay, TimeUnit.SECONDS) != null;
	}
	
	/* package */ boolean remove(Runnable task) {
		return threadPool.remove(task);
	}
}
