/*
 * Wraps a native album handle and keeps its name, artist and cover images in public fields. The
 * constructor sets up the native side, then registers the wrapper in a pointer-keyed cache.
 * loadMeta fills the fields from native getters, and asyncLoadMeta runs loadMeta on the session's
 * handler. getArtist turns the native artist pointer into a shared Artist wrapper. finalize
 * releases the native handle.
 */
package com.pridarix.spotify;

public class Album extends NativePtr
{
    protected static final String TAG = Album.class.getName();
    
    public static final int SP_IMAGE_SIZE_NORMAL = 0;
    public static final int SP_IMAGE_SIZE_SMALL  = 1;
    public static final int SP_IMAGE_SIZE_LARGE  = 2;
    
    /**
     * Holds each Album weakly, keyed by native pointer, so wrappers can be looked up without being
     * kept alive.
     */
    protected static NativePtrCache<Album> cache = new NativePtrCache<Album>();

    public String name;
    public Image cover;
    public Image largeCover;
    public Artist artist;

    protected Album(int native_ptr, Session session)
    {
        super(native_ptr, session);
        // Native init runs before the wrapper becomes visible through the cache.
        init(native_ptr);
        cache.put(this);
    }
    
    @Override
    protected void finalize()
    {
        release(native_ptr);
    }
    
    public void asyncLoadMeta()
    {
        // The session is held weakly; if it has already been collected, no load is queued and the
        // fields stay unchanged.
        Session s = this.session.get();
        if ( s != null ) {
            s.spotifyHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    loadMeta();
                }
            });
        }
    }
    
    public void loadMeta()
    {
        // populate album meta
        name = name();
        artist = this.getArtist();
        // Each cover is fetched once; later calls keep the Image already stored even if the native
        // data changed.
        if ( cover == null ) {
            byte[] cover_id = getCover(SP_IMAGE_SIZE_NORMAL);
            // A null id means the album has no cover at that size, and the field stays null.
            if ( cover_id != null ) {
                cover = Image.get(cover_id, this);
            }
        }
        if ( largeCover == null ) {
            byte[] large_cover_id = getCover(SP_IMAGE_SIZE_LARGE);
            if ( large_cover_id != null ) {
                largeCover = Image.get(large_cover_id, this);
            }
        }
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

    public byte[] getCover(int sp_image_size)
    {
        return getCover(native_ptr, sp_image_size);
    }

    public Artist getArtist()
    {
        int artist_ptr = getArtist(native_ptr);
        // A zero pointer means no artist, so callers must handle null.
        if ( artist_ptr == 0 ) {
            return null;
        }
        // Reusing the cached wrapper keeps one Artist per pointer while it is reachable; a new
        // Artist registers itself in its constructor.
        Artist a = Artist.cache.get(artist_ptr);
        if ( a == null ) {
            a = new Artist(artist_ptr, this.session.get());
        }
        return a;
    }
    
    private static native void init(int albumPtr);
    private static native void release(int albumPtr);

    private static native String name(int albumPtr);
    private static native boolean isLoaded(int albumPtr);
    private static native String link(int albumPtr);
    private static native byte[] getCover(int albumPtr, int sp_image_size);
    private static native int getArtist(int albumPtr);
}
