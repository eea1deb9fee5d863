package com.pridarix.companion.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicBoolean;

import com.pridarix.companion.CompanionProvider;
import com.pridarix.util.JBLog;

// Encapsulates a Runnable to make it easy to
// execute something on a given thread
// Posts some response to the caller once finished
public abstract class JCTask<R> implements Runnable, IJCTask {
	
	// Result returned to the caller
	private R result = null;
	
	private Object data;
	
	public interface OnTaskResultListener<R> {
		// Posted to the caller when the task is done
		public abstract void onResult(R result, JCTask<R> task);
	}
	
	protected static final String TAG = JCTask.class.getSimpleName();
	
	// The Java pattern of OPTIONAL PARAMETERS
	protected static final int NO_DELAY = 0;
	protected static final int DEFAULT_DELAY = 100;
	
	private volatile boolean isCancelled = false;
	
	// True while run() is inside its setUp/execute/tearDown block
	private volatile boolean running = false;
	
	// Set by attach, cleared by the first matching detach
	private final AtomicBoolean attached = new AtomicBoolean(false);
	
	protected long requestId = -1;
	
	// Priority
	protected int priority = 0;
	
	protected boolean ignoreCache = false;
	
	public boolean isCancelled() {
		return isCancelled;
	}
	
	@Override
	public int getPriority() {
		return priority;
	}
	
	@Override
	public int compareTo(IJCTask another) {
		// Ascending by priority: a lower value compares as smaller.
		return priority - another.getPriority();
	}
	
	// Message handler on the UI thread
	private OnTaskResultListener<R> listener;
	
	protected OnTaskResultListener<R> getListener() {
		return listener;
	}

	// The thread on which to execute this task
	protected IJCThreading thread;

	protected final Context context;
	protected final int delay;
	protected SQLiteDatabase db;

	protected JCTask(Context context, int delay, OnTaskResultListener<R> listener) {
		// The application context keeps the task from holding an Activity alive.
		this.context = context.getApplicationContext();
		this.delay = delay;
		this.listener = listener;
		// Without an explicit threading, each task gets its own apartment thread, started in
		// attach and quit in detach.
		this.thread = new JCThreadApartment();
	}
	
	protected JCTask(Context context, int delay, OnTaskResultListener<R> listener, IJCThreading thread) {
		this.context = context.getApplicationContext();
		this.delay = delay;
		this.listener = listener;
		this.thread = thread;
	}
	
	public void setOnTaskResultListener(TaskHandler<R> listener){
		this.listener = listener;
	}
	
	public void setRequestId(long requestId){
		this.requestId = requestId;
	}
	
	public long requestId(){
		return requestId;
	}
	
	// Called on the background thread before execute()
	protected boolean setUp() {
		db = CompanionProvider.getDatabase();
		return db != null;
	}
	
	// Called on the background thread after execute()
	protected void tearDown() {
		setPending(false);
	}
	
	// Retry if the operation fails
	protected boolean retry() {
		return false;
	}
	
	// Do not Override
	@Override
	public void run() {
		running = true;
		try {
			// Each failed check throws, jumping to tearDown and then to onResult, which skips the
			// listener once cancelled.
			if (isCancelled) throw new Exception("Cancelled before setup");
			
			// A failed setUp that was not cancelled still reaches onResult, so the listener
			// receives a null result.
			if (!setUp()) throw new Exception("Failed to setup");
			
			if (isCancelled) throw new Exception("Cancelled before executing");
			
			setPending(true);
			
			if (!execute()) {
				JBLog.w(TAG, "JCTask >>> Failed to execute: " + getClass().getSimpleName());
				if (isCancelled) throw new Exception("Cancelled after executing");
				if (retry()) {
					// Rescheduled, so the task stays attached to its thread
					JBLog.i(TAG, getClass().getSimpleName() + " >>> Retrying ...");
					// The finally block still runs tearDown here. Only onResult and detach wait
					// for the retried run.
					return;
				}
			}
		} catch (Exception e) {
			JBLog.i(TAG, getClass().getSimpleName() + " >>> " + e.getMessage());
		} finally {
			running = false;
			tearDown();
		}
		
		try {
			onResult();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Detach always follows, even when the listener throws, so the threading's request
			// count stays balanced.
			detach();
		}
	}
	
	abstract protected boolean execute();
	
	// Clients can call this to cancel
	// This doesn't interrupt the thread
	// but callers can check isCancelled()
	public void cancel() {
		// Removes a still-queued run; a running one only sees the flag. tearDown runs here and
		// again when run() finishes.
		thread.remove(this);
		isCancelled = true;
		tearDown();
		if (!running) detach();
	}
	
	public R getResult() {
		return result;
	}
	
	protected void setResult(R result) {
		this.result = result;
	}
	
	// BACKGROUND THREAD
	protected void setPending(boolean pending) {
	
	}
	
	// Called in run() once the task is done
	protected void onResult() {
		if (!isCancelled && listener != null) {
			listener.onResult(result, this);
		}
	}
	
	private void attach() {
		attached.set(true);
		thread.attach();
	}
	
	private void detach() {
		if (attached.compareAndSet(true, false)) thread.detach();
	}
	
	public boolean submit() {
		// Attach first so the pool has a thread for the task before it is queued. A refused submit
		// detaches again to keep the counts balanced.
		attach();
		// Delay units are those of the threading, e.g. seconds for JCThreadPool.
		boolean submitted = delay == NO_DELAY ? thread.submit(this) : thread.schedule(this, delay);
		if (!submitted) {
			detach();
			return false;
		}
		return true;
	}
	
	public void setData(Object data) {
		this.data = data;
	}
	
	public Object getData() {
		return data;
	}
	
	public void ignoreCache(){
		ignoreCache = true;
	}
}
