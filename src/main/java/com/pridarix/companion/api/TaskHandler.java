/*
 * Moves task results from a worker thread to an activity's JCHandler. onResult wraps the result
 * and its task in a Result and sends it as message 1 to the handler obtained from IJCHandler.
 * Result.run calls the subclass's handleResult, printing and swallowing any exception it throws.
 */
package com.pridarix.companion.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pridarix.companion.framework.JCActivity;
import com.pridarix.companion.framework.JCHandler;
import com.pridarix.util.JBLog;

public abstract class TaskHandler<R> implements JCTask.OnTaskResultListener<R> {
	private final JCHandler.IJCHandler h;

	/**
	 * @param context must implement JCHandler.IJCHandler
	 */
	public TaskHandler(Context context) {
		// Checked up front so a wrong context fails at construction rather than when the first
		// result is posted.
		if (!(context instanceof JCHandler.IJCHandler)) {
			throw new RuntimeException("Context doesn't implement IJCpHandler");
		}
		h = (JCHandler.IJCHandler) context;
	}
	
	public TaskHandler(JCActivity activity) {
		h = activity;
	}

	@Override
	public void onResult(R result, JCTask<R> task) {
		Handler handler = h.getJCHandler();

		// With no handler the result is dropped after logging, and handleResult is not called.
		if ( handler == null )
			JBLog.e( this.getClass().getSimpleName(), "Failed to post result, handler is null");
		else {
			Message msg = handler.obtainMessage(1, new Result(result, task));
			msg.sendToTarget();
		}
	}
	
	public abstract void handleResult(R result, JCTask<R> task);
	
	private class Result implements Runnable {
		final R result;
		final JCTask<R> sender;
		
		Result(R result, JCTask<R> sender) {
			this.result = result;
			this.sender = sender;
		}
		
		@Override
		public void run() {
			try {
				TaskHandler.this.handleResult(result, sender);
			} catch (Exception e) { 
				e.printStackTrace();
			}
		}
	}
}
