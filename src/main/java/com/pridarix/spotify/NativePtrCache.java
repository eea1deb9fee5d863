/*
 * Maps native pointers to weakly held wrappers so each handle's wrapper is reused while it lives.
 */
package com.pridarix.spotify;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

class NativePtrCache<T extends NativePtr>
{
    private ConcurrentHashMap<Integer, WeakReference<T>> cache = new ConcurrentHashMap<Integer, WeakReference<T>>();
    
    protected synchronized void put(T p)
    {
        // A later put for the same pointer replaces the earlier entry.
        cache.put(p.native_ptr, new WeakReference<T>(p));
    }
    
    protected synchronized T get(int native_ptr)
    {
        WeakReference<T> weak_ptr = cache.get(native_ptr);
        // Returns null when the pointer was never stored or its wrapper has been collected.
        return ( weak_ptr != null ) ? weak_ptr.get() : null;
    }
}
