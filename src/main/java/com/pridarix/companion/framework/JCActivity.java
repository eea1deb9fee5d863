package com.pridarix.companion.framework;

import android.app.Activity;
import android.os.Handler;

/**
 * Activity whose task results run on the main thread through its JCHandler.
 */
public class JCActivity extends Activity implements JCHandler.IJCHandler {
	private final JCHandler handler = new JCHandler();

	@Override
	public Handler getJCHandler() {
		return handler;
	}
}
