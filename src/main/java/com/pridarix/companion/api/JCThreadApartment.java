package com.pridarix.companion.api;

import android.os.Handler;
import android.os.HandlerThread;

// Each client has its own message/thread
/* package */ class JCThreadApartment extends IJCThreading {

	private HandlerThread threadHandler;
	private Handler handler;
	
	JCThreadApartment() {
		threadHandler = new HandlerThread(getNewThreadName() + " (Apartment)");
	}
	
	// Clients call this when they want to submit some work
	@Override
	/* package */ void attach() {
		// A HandlerThread can be started only once, so each apartment serves a single attach.
		threadHandler.start();
		// getLooper blocks until the thread has prepared its Looper.
		handler = new Handler(threadHandler.getLooper());
	}
	
	/* package */ void detach() {
		handler = null;
		// Quitting ends the thread. After detach, submit and schedule return false.
		if (threadHandler != null && threadHandler.getLooper() != null) {
			threadHandler.getLooper().quit();
			threadHandler = null;
		}
	}
	
	/* package */ boolean submit(Runnable task) {
		return handler == null ? false : handler.post(task);
	}
	
	/* package */ boolean schedule(Runnable task, long delay) {
		return handler == null ? false : handler.postDelayed(task, 1000 * delay);
	}
	
	/* package */ boolean remove(Runnable task) {
		if (handler == null) return false;
		handler.removeCallbacks(task);
		return true;
	}
}
