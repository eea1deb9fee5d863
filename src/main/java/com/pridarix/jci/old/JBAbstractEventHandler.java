package com.pridarix.jci.old;

import com.pridarix.jci.JBEventHandler;

/**
 * A JBEventHandler class which does nothing with events, but
 * can be extended by JBEventHandler implementors which just want
 * to override a few methods.
 */
public abstract class JBAbstractEventHandler implements JBEventHandler {
    /**
     * Every callback is an empty no-op, so a subclass overrides only the events it cares about and
     * all others are dropped silently.
     */
    public void OnButton(int msg) {}
    public void OnCallEnded() {}
    public void OnConnectionAttemptFailed() {}
    public void OnConnectionStateChange() {}
    public void OnHfpActivity() {}
    public void OnIncomingCallRing() {}
    public void OnIncomingCallStarted() {}
    public void OnHeadsetEvent(short event, String desc) {}
    public void OnRequestDisconnectBluetooth() {}
}
