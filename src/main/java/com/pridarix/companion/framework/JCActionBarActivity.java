package com.pridarix.companion.framework;

import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

/**
 * Action bar activity whose task results run on the main thread through its JCHandler.
 */
public class JCActionBarActivity extends AppCompatActivity implements JCHandler.IJCHandler {
	private final JCHandler handler = new JCHandler();

	@Override
	public Handler getJCHandler() {
		return handler;
	}
}
