/*
 * Base for Java wrappers of native handles, keeping the int pointer and a weak reference to the
 * owning Session.
 */
package com.pridarix.spotify;

import java.lang.ref.WeakReference;

abstract class NativePtr
{
    protected final int native_ptr;
    protected final WeakReference<Session> session;
    
    protected NativePtr(int native_ptr, Session session)
    {
        this.native_ptr = native_ptr;
        this.session = new WeakReference<Session>(session);
    }
}
