/*
 * Runs tasks on one static thread at above-normal priority, holding queued tasks in a priority
 * queue. The attach and detach count scheme matches the other pools, so the core size switches
 * between 0 and 1. For JCTask, compareTo subtracts priorities, so the lowest priority value is
 * taken first.
 */
package com.pridarix.companion.api;

import com.pridarix.util.JBLog;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/* package */ class JCPriorityThreadPool extends IJCThreading {
	
	private static final int MAX_THREADS = 1;
	
	private static Set<JCPriorityThreadPool> requests = new HashSet<JCPriorityThreadPool>();
	private static Object lock = new Object();
	
	private static final ThreadFactory threadFactory = new ThreadFactory() {
	    @Override
	    public Thread newThread(Runnable r) {
	    	Thread thread = new Thread(r, getNewThreadName() + " (Priority)");
	    	thread.setPriority(Thread.NORM_PRIORITY + 1);
	        return thread;
	    }
	};
	
	/**
	 * Queued tasks must be comparable, because the queue orders them with compareTo.
	 */
	private static final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(0, MAX_THREADS, 
            5, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(),threadFactory);

	/* package */ void attach() {
		synchronized (lock) {
			requests.add(this);

			if (requests.size() > threadPool.getCorePoolSize() && requests.size() <= MAX_THREADS)
				threadPool.setCorePoolSize(requests.size());
		}
	}
	
	/* package */ void detach() {
		synchronized (lock) {
			requests.remove(this);
			
			if (requests.size() < threadPool.getCorePoolSize()) 
				threadPool.setCorePoolSize(requests.size());
			
			if (requests.size() == 0) threadPool.purge();

			JBLog.i(TAG, "JCLifoThreadPool >>> " + requests.size() + " pending request(s) on " + threadPool.getCorePoolSize() + " thread(s).");
		}
	}
	
	/* package */ boolean submit(Runnable task) {
		// execute queues the task itself rather than a wrapper, so the queue compares the task and
		// remove can find it; a rejection throws instead of returning false.
		threadPool.execute(task);
		return true;
	}
	
	/* package */ boolean schedule(Runnable task, long delay) {
		throw new RuntimeException("Not implemeted");
	}
	
	/* package */ boolean remove(Runnable task) {
		return threadPool.remove(task);
	}
}
