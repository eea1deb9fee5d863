/*
 * Runs tasks on one static pool of at most two threads that takes the newest queued task first.
 * Each instance stands for one client: attach adds it to a shared set and raises the core size to
 * match, up to MAX_THREADS, and detach lowers the core size to the number still attached and
 * purges when none are left. schedule throws, so tasks on this pool must be submitted with no
 * delay.
 */
package com.pridarix.companion.api;

import com.pridarix.util.JBLog;

import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/* package */ class JCLifoThreadPool extends IJCThreading {

	private static final int MAX_THREADS = 2;
	
	/**
	 * Counts attached instances; its size drives the core size under lock.
	 */
	private static Set<JCLifoThreadPool> requests = new HashSet<JCLifoThreadPool>();
	private static Object lock = new Object();
	
	private static final ThreadFactory threadFactory = new ThreadFactory() {
	    @Override
	    public Thread newThread(Runnable r) {
	    	Thread thread = new Thread(r, getNewThreadName() + " (Lifo)");
	    	thread.setPriority(Thread.NORM_PRIORITY);
	        return thread;
	    }
	};
	
	/**
	 * With an unbounded queue the executor runs no more threads than its core size, so attach
	 * raising the core size is what allows a second thread; example: three attached clients give a
	 * core size of 2, and after two detach it drops to 1.
	 */
	private static final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(0, MAX_THREADS, 
            5, TimeUnit.SECONDS, new Stack(), threadFactory);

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
			
			// purge drops cancelled futures left in the queue.
			if (requests.size() == 0) threadPool.purge();

			JBLog.i(TAG, "JCLifoThreadPool >>> " + requests.size() + " pending request(s) on " + threadPool.getCorePoolSize() + " thread(s).");
		}
	}
	
	/* package */ boolean submit(Runnable task) {
		return threadPool.submit(task) != null;
	}
	
	/* package */ boolean schedule(Runnable task, long delay) {
		throw new RuntimeException("Not implemeted");
	}
	
	/* package */ boolean remove(Runnable task) {
		return threadPool.remove(task);
	}
		
	// Queue that hands out the most recently added task first
	private static class Stack<E> extends LinkedBlockingDeque<E> {
		
		private static final long serialVersionUID = 935171224658776796L;
		
		/**
		 * Inherited offer and add still append at the tail, so reading from the tail in each of
		 * these methods makes the queue behave as a stack.
		 */
		@Override
		public E element() {
			if (size() == 0)
				throw new NoSuchElementException();
			return peekLast();
		}
		
	    @Override
	    public E remove() {
	    	return removeLast();
	    }
	    
	    @Override
	    public E peek() {
	    	return peekLast();
	    }
	    
	    @Override
	    public E poll() {
	    	return pollLast();
	    }
	    
	    @Override
	    public E poll(long timeout, TimeUnit unit) throws InterruptedException {
	    	return pollLast(timeout, unit);
	    }
	    
	    @Override
	    public E take() throws InterruptedException {
	    	return takeLast();
	    }
	}
}
