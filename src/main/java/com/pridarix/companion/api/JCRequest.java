/*
 * Base for HTTP tasks. setUp builds an HttpRequest tagged with a request id, execute runs it and
 * always disconnects, and commit reads the body as JSON, keeps any error object, and passes valid
 * responses to commit(String) for subclasses. Failed runs retry after 1, 3 and 7 minutes through
 * the task's thread. The default thread is the shared JCThreadPool.
 */
package com.pridarix.companion.api;

import android.content.Context;

import com.pridarix.companion.datamodel.MyJbError;
import com.pridarix.companion.datamodel.Response;
import com.pridarix.util.JBLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicLong;

public abstract class JCRequest<R> extends JCTask<R> {
	
	/**
	 * Ids are the process start time plus a counter; example: a base of 1000 gives "1001" for the
	 * first request.
	 */
	private static final long requestIdBase = System.currentTimeMillis();
	private static AtomicLong nextRequestId = new AtomicLong();
	/**
	 * In minutes; retry multiplies by 60 to get seconds.
	 */
	private static final int[] RETRY_DELAYS = { 1, 3, 7 };
	private MyJbError error;
	
	private int retries = 0;
	private boolean notificationEnabled = false;
	private boolean cached = false;
	protected HttpRequest request;
	protected String uri;
	
	protected final String request_id;
	
	protected JCRequest(Context context, int delay, OnTaskResultListener<R> listener, IJCThreading thread) {
		super(context, delay, listener, thread);
		request_id = Long.toString(nextRequestId.incrementAndGet() + requestIdBase);
	}
	
	protected JCRequest(Context context, String request_id, OnTaskResultListener<R> listener) {
		super(context, NO_DELAY, listener, new JCThreadPool());
		
		// A null or empty id falls back to a generated one.
		if (request_id == null || request_id.length() <= 0)
			this.request_id = Long.toString(nextRequestId.incrementAndGet() + requestIdBase);
		else
			this.request_id = request_id;
		
	}
	
	protected JCRequest(Context context, int delay, OnTaskResultListener<R> listener) {
		this(context, delay, listener, new JCThreadPool());
	}
	
	protected final void enableNotification() {
		notificationEnabled = true;
	}
	
	@Override
	protected void setPending(boolean pending) {
		if (!notificationEnabled) {
			
		}
	}
	
	public String toString() {
		return new String("\t" + getClass().getName() + "\n\t" + uri + "\n\t" + request_id);
	}
	
	@Override
	protected boolean setUp() {
		if (request_id == null || request_id.length() == 0) {
			JBLog.e(TAG, getClass().getSimpleName() + " setUp > request_id is empty");
			return false;
		}

		request = new HttpRequest();
		request.setRequestId(request_id);
		
		if (cached)
			request.cached();
		
		// The base setUp fails when no database is available.
		return super.setUp();
	}
	
	@Override
	protected boolean execute() {
		try {
			InputStream is = request.execute();
			if (is == null || isCancelled()) return false;
			return commit(is);
		} finally {
			request.disconnect();
		}
	}
	
	/**
	 * Reads the whole stream in 1024-char chunks in the default charset; it returns null when
	 * reading fails.
	 */
	static String getJSONResponse(InputStream is){
		String json = null;
		try {
			int len;
			StringBuffer readData = new StringBuffer("");
			char[] buff = new char[1024];
			InputStreamReader isr = new InputStreamReader(is);
			while ((len = isr.read(buff,0,1024)) > 0) {
				readData.append(buff,0,len);
			}
			json = readData.toString();
			JBLog.d(TAG, "got json:" + json);
		} catch (IndexOutOfBoundsException e) {
			JBLog.e(TAG, "IndexOutOfBoundsException: " + e.getMessage());
		} catch (IOException e) {
			JBLog.e(TAG, "IOException: " + e.getMessage());
		}
		return json;
	}
	
	protected boolean commit(InputStream is ) {
		if (is == null) {
			return false;
		} else {
			// The error is kept even from an invalid response so needsAuthentication can inspect
			// it; a body that is not a JSON object fails at once.
			String json = getJSONResponse(is);
			if (json != null && json.startsWith("{")) {
				Response<Object> r = Response.getBuilder(Object.class).createFromJson(json);
				if (r != null) {
					error = r.error;
				}
				if (r != null && r.isValid()) {
					return commit(json);
				}
			} else {
				JBLog.e(TAG, "Invalid json response");
				return false;
			}
		}
		return false;
	}
	
	protected boolean commit(String json) {
		return true;
	}
	
	@Override
	final protected boolean retry() {
		if (retries >= RETRY_DELAYS.length) {
			JBLog.w(TAG, getClass().getSimpleName() + " retries exhausted, aborting ...");
			return false;
		}
		// Also stops when the HttpRequest refuses further retries.
		if (request == null || !request.canRetry()) return false;
		int retryDelay = RETRY_DELAYS[retries++] * 60;
		
		if (thread.schedule(this, retryDelay)) {
			JBLog.i(TAG, getClass().getSimpleName() + " will be retried in " + retryDelay + " seconds");
			return true;
		}
		return false;
	}
	
	public void cached() {
		cached = true;
	}
	
	/**
	 * Returns -1 before setUp has built a request.
	 */
	public int getResponseCode() {
		return request != null ? request.getResponseCode() : -1;
	}
	
	/**
	 * Needs both a 401 and an authentication_error type in the parsed error body.
	 */
	public boolean needsAuthentication() {
		return getResponseCode() == 401 
				&& error != null 
				&& error.error_type != null 
				&& error.error_type.equals("authentication_error");
	}
	
	public boolean isValidResponseCode() {

		if (request != null) {
			int code = request.getResponseCode();
			if (code == 200 || code == 201) {
				return true;
			}
		}
		return false;
	}
	
	
	protected class Void {}
}
