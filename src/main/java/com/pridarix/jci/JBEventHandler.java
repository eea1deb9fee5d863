/*
 * Callback set for connection, call, button and headset events, with one method per kind of event.
 */
package com.pridarix.jci;

public interface JBEventHandler {

	void OnConnectionAttemptFailed();
	
	void OnHfpActivity();
	
	void OnConnectionStateChange();
	
	void OnHeadsetEvent(JciEvents.HSEvent event, String argument);
	
	void OnButton(int whichButton);
	
	void OnCallEnded();
	
	void OnIncomingCallRing();

	void OnIncomingCallStarted();
}
