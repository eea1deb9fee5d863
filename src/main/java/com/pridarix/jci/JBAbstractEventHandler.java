package com.pridarix.jci;

/**
 * Callbacks arrive on the thread that parses received bytes; OnRequestDisconnectBluetooth can also
 * come from a thread calling SendCommand or SendRawBytes.
 */
public abstract class JBAbstractEventHandler implements JBEventHandler {
	
	// Empty method bodies are so the user of the class can override just those they care about

	/** {@inheritDoc} */
	public void OnHeadsetEvent(short eventMessageId, String eventTypeName) {
		
	}

	/** {@inheritDoc} */
	public void OnButton(int buttonCode) {
		
	}

	/** {@inheritDoc} */
	public void OnCallEnded() {
		
	}

	/** {@inheritDoc} */
	public void OnConnectionStateChange() {
		
	}

	/** {@inheritDoc} */
	public void OnHfpActivity() {
		
	}

	/** {@inheritDoc} */
	public void OnIncomingCallRing() {
		
	}

	/** {@inheritDoc} */
	public void OnIncomingCallStarted() {
		
	}

	/** {@inheritDoc} */
	public void OnRequestDisconnectBluetooth() {
		
	}

	/** {@inheritDoc} */
	public void OnConnectionAttemptFailed() {
		
	}
}
