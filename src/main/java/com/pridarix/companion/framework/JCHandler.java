package com.pridarix.companion.framework;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler on the main thread for task results. TaskHandler posts its results with what code 1 and
 * a Runnable, which runs here.
 */
public class JCHandler extends Handler {

	/**
	 * Implemented by the contexts a TaskHandler is built for. A null handler drops the results.
	 */
	public interface IJCHandler {
		Handler getJCHandler();
	}

	public JCHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			((Runnable) msg.obj).run();
		}
	}
}
