/*
 * Wraps a native artist handle, giving its name, load state and link. Each instance is registered
 * by pointer in a weak cache, which Album.getArtist checks before creating a new wrapper. finalize
 * releases the native handle.
 */
package com.pridarix.spotify;

public class Artist extends NativePtr
{

    private static final String TAG = Artist.class.getName();
    
    protected static NativePtrCache<Artist> cache = new NativePtrCache<Artist>();

    protected Artist(int native_ptr, Session session)
    {
        super(native_ptr, session);
        init(native_ptr);
        // Registration happens after native init, so a cache hit always returns an initialised
        // wrapper.
        cache.put(this);
    }

    @Override
    protected void finalize()
    {
        release(native_ptr);
    }
    
    public String name()
    {
        return name(native_ptr);
    }

    public boolean isLoaded()
    {
        return isLoaded(native_ptr);
    }

    public String link()
    {
        return link(native_ptr);
    }

    private static native void init(int artistPtr);
    private static native void release(int artistPtr);

    private static native String name(int artistPtr);
    private static native boolean isLoaded(int artistPtr);

    private static native String link(int artistPtr);
}
