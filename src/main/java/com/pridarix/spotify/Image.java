/*
 * Wraps a native image that is created from a cover id. It is found two ways: cover_ids maps the
 * id bytes to a weak Image, and cache maps the native pointer. When the native side reports a
 * load, the static onImageLoaded(int) finds the wrapper by pointer. The wrapper then posts work to
 * the session handler that decodes the bitmap and notifies listeners and SpotifyMusicService.
 * getBitmap either decodes at once or registers a listener and returns null. The same per-instance
 * lock guards both getBitmap and the notification pass.
 */
package com.pridarix.spotify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pridarix.companion.presets.SpotifyMusicService;
import com.pridarix.util.JBLog;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Image extends NativePtr
{
    private static final String TAG = Image.class.getName();
    
    private final byte[] cover_id;
    
    protected static NativePtrCache<Image> cache = new NativePtrCache<Image>();
    
    /**
     * Keys wrap the id bytes in a ByteBuffer, whose equals and hashCode compare content, so equal
     * ids from different arrays share one entry.
     */
    private static Map<ByteBuffer, WeakReference<Image>> cover_ids = new HashMap<>();

    public interface ImageLoaderListener
    {
        void onImageLoaded(Image image);
    }
    
    /**
     * Listeners are held weakly, so a collected listener is skipped instead of being called.
     */
    private List<WeakReference<ImageLoaderListener>> loaders = new ArrayList<>();
    
    private Image(int native_ptr, Session session, byte[] cover_id)
    {
        super(native_ptr, session);
        this.cover_id = cover_id;
        cache.put(this);
    }

    protected static Image create(Session session, byte[] cover_id)
    {
        int image_ptr = create(session.native_ptr, cover_id);
        // A zero pointer from native create means failure, and the caller gets null.
        if ( image_ptr == 0 ) {
            JBLog.e(TAG, "Failed to create image");
            return null;
        }
        JBLog.e(TAG, "Image created: 0x" + Integer.toHexString(image_ptr));
        // If a wrapper already exists for this pointer, it is reused instead of building a second
        // one.
        Image image = cache.get(image_ptr);
        if ( image == null ) {
            image = new Image(image_ptr, session, cover_id);
        }
        return image;
    }
    
    @Override
    protected void finalize()
    {
        release(native_ptr);

        // The entry is dropped only if its reference has been cleared, so an entry pointing to a
        // live newer Image for the same id is kept.
        ByteBuffer id = ByteBuffer.wrap(cover_id);
        WeakReference<Image> ref = cover_ids.get(id);
        if ( ref != null && ref.get() == null ) {
            cover_ids.remove(id);
        }
    }

    private static native byte[] getData(int imagePtr);

    private byte[] getData()
    {
        return getData(native_ptr);
    }

    public boolean isLoaded()
    {
        return isLoaded(native_ptr);
    }

    public String link()
    {
        return link(native_ptr);
    }
    
    void onImageLoaded()
    {
        JBLog.i(TAG, "onImageLoaded");
        
        final Session session = this.session.get();
        // Without a live session, nothing is posted and listeners are not told.
        if ( session != null ) {
            session.spotifyHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Holding the lock keeps getBitmap from adding a listener in the middle of
                    // this pass.
                    synchronized ( lock ) {
                        loadBitmap();
                        
                        for ( WeakReference<ImageLoaderListener> loader : loaders ) {
                            ImageLoaderListener l = loader.get();
                            if ( l != null ) {
                                l.onImageLoaded(Image.this);
                            }
                        }
                    }
                    
                    // The service is notified outside the lock, after all registered listeners.
                    SpotifyMusicService.instance().onImageLoaded(Image.this);
                }
            });
        }
    }
    
    static void onImageLoaded(int image_ptr)
    {
        JBLog.i(TAG, "onImageLoaded (static): 0x" + Integer.toHexString(image_ptr));
        // Callbacks for unknown pointers or collected wrappers are ignored.
        Image image = cache.get(image_ptr);
        if ( image != null ) {
            image.onImageLoaded();
        }
    }
    
    private static native int create(int sessionPtr, byte[] coverId);
    private static native void release(int imagePtr);

    private static native boolean isLoaded(int imagePtr);
    private static native String link(int imagePtr);

    public static Image get(byte[] cover_id, Album album)
    {
        ByteBuffer id = ByteBuffer.wrap(cover_id);
        WeakReference<Image> ref = cover_ids.get(id);
        Image image = ref != null ? ref.get() : null;
        if ( image == null ) {
            // If creation fails, a reference to null is stored, and the next call for this id
            // tries again.
            image = Image.create(album.session.get(), cover_id);
            cover_ids.put(id, new WeakReference<Image>(image));
        }
        return image;
    }

    private Object lock = new Object();
    private Bitmap loadBitmap()
    {
        // Any exception during fetching or decoding is printed, and null is returned;
        // decodeByteArray also returns null for undecodable data.
        Bitmap b = null;
        try {
            byte[] data = getData();
            JBLog.d("Image", "data length: " + data.length + " bytes");
            b = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return b;
    }
    
    public static Bitmap getBitmap(Image image)
    {
        return getBitmap(image, null);
    }
    
    public static Bitmap getBitmap(Image image, ImageLoaderListener loader)
    {
        synchronized (image.lock) {
            // When already loaded, the bitmap is decoded right away and the listener is not
            // registered.
            if ( image.isLoaded() ) {
                return image.loadBitmap();
            }
        
            // The one-argument overload passes null, which is still wrapped and then skipped at
            // notification.
            image.loaders.add(new WeakReference<ImageLoaderListener>(loader));
            image.getData();
            return null;
        }
    }
}
