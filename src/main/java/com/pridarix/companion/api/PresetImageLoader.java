/*
 * Base for background loaders that fetch a track's cover, crop it and put it in an ImageView.
 * Subclasses implement execute and call onResult from the worker thread; onResult crops the bitmap
 * there and hands it to a TaskHandler, which posts it to the activity's JCHandler so handleResult
 * runs later. The view's image_request_tag holds the latest loader for that view, and a result is
 * applied only if the tag still points to the loader that produced it, so reused views don't show
 * stale covers. Scale type and the placeholder animation are saved and restored around each load.
 */
package com.pridarix.companion.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.pridarix.companion.R;
import com.pridarix.companion.presets.LocalTrack;
import com.pridarix.companion.presets.MusicPlayerActivity;
import com.pridarix.companion.presets.SpotifyTrack;
import com.pridarix.companion.presets.Track;

import java.lang.ref.WeakReference;

public abstract class PresetImageLoader extends JCTask<Bitmap> {
	public static final String TAG = SpotifyImageLoader.class.getSimpleName();
    /**
     * Weak so a pending load does not keep a discarded view alive; the result is dropped if the
     * view has been collected.
     */
    private final WeakReference<ImageView> imageViewReference;
    protected final boolean useLargeCover;
    protected final int diameter;
    protected final boolean useGreyscale;
    private final OnBitmapHandler bitmapHandler;

    protected PresetImageLoader(Context context, ImageView iv, boolean largeCover, int diameter, boolean greyscale) {
        super(context, NO_DELAY, null, new JCThreadPool());
        imageViewReference = new WeakReference<ImageView>(iv);
        // The TaskHandler constructor throws a RuntimeException unless context implements
        // JCHandler.IJCHandler.
        bitmapHandler = new OnBitmapHandler(context);
        this.useLargeCover = largeCover;
        this.diameter = diameter;
        this.useGreyscale = greyscale;
        // Overwrites any earlier loader's tag, so that earlier loader's result will be ignored.
        iv.setTag(R.id.image_request_tag, this);
    }

    protected void onResult(Bitmap bitmap) {
        if (bitmapHandler != null) {
            // Cropping happens here, on the calling worker thread, before the result is posted.
            bitmapHandler.onResult(MusicPlayerActivity.getCroppedBitmap(bitmap, diameter, useGreyscale), this);
        }
    }

    public static void loadImage(Track track, ImageView iv, int diameter) {
        loadImage(track, iv, false, diameter, true);
    }

    public static void loadImage(Track track, ImageView iv, boolean large, int diameter, boolean greyscale) {
        loadImage(track, iv, -1, large, diameter, greyscale);
    }

    /**
     * 
     * @param defaultImage image resource shown while loading, or when track is null (-1 for none)
     */
    public static void loadImage(Track track, ImageView iv, int defaultImage, 
            boolean largeCover,int diameter, boolean greyscale) {
        if (track == null) {
            if (defaultImage != -1) {
                iv.setImageResource(defaultImage);
            } else {
                iv.setImageBitmap(null);
            }
        } else {
            // Tracks of any other type leave the view unchanged.
            if (track instanceof SpotifyTrack) {
                SpotifyImageLoader.loadImage(((SpotifyTrack)track).getSpotifyTrack(), iv,
                        defaultImage, largeCover, diameter, greyscale);
            }else if(track instanceof LocalTrack){
                LocalImageLoader.loadImage(((LocalTrack)track).artworkUri(), iv, 
                                       defaultImage, largeCover, diameter, greyscale);
            }
        }
    }

    protected static void saveScaleType(ImageView iv) {
        // Only the first call stores a value, so a second load started while the view is already
        // CENTER does not replace the original scale type.
        if (iv.getTag(R.id.image_scale_tag) == null) {
            iv.setTag(R.id.image_scale_tag, iv.getScaleType());
        }
    }

    protected static void restoreScaleType(ImageView iv) {
        // The tag is cleared after restoring so the next load saves the scale type afresh.
        if (iv.getTag(R.id.image_scale_tag) instanceof ImageView.ScaleType) {
            iv.setScaleType((ImageView.ScaleType) iv.getTag(R.id.image_scale_tag));
            iv.setTag(R.id.image_scale_tag, null);
        }
    }
    
    public static void startAnimation(ImageView iv) {
        // Has an effect only when the placeholder is an AnimationDrawable; the spinner is then
        // centered rather than scaled.
        if (iv.getDrawable() instanceof AnimationDrawable) {
            final AnimationDrawable anim = (AnimationDrawable) iv.getDrawable();
            anim.start();
            iv.setScaleType(ImageView.ScaleType.CENTER);
        }
    }
    
    public static void stopAnimation(ImageView iv) {
        if (iv.getDrawable() instanceof AnimationDrawable) {
            final AnimationDrawable anim = (AnimationDrawable) iv.getDrawable();
            anim.stop();
            // Clearing the image removes the spinner, which would otherwise stay when handleResult
            // gets a null bitmap.
            iv.setImageBitmap(null);
        }
    }

    private class OnBitmapHandler extends TaskHandler<Bitmap> {
        public OnBitmapHandler(Context context) {
            super(context);
        }

        @Override
        public void handleResult(Bitmap bitmap, JCTask<Bitmap> task) {
            if (!isCancelled() && imageViewReference != null) {
                final ImageView iv = imageViewReference.get();
                // Identity check against the request tag: a view reused for another track carries
                // a newer loader or null, and this result is then skipped.
                if (iv != null && iv.getTag(R.id.image_request_tag) == PresetImageLoader.this) {
                    stopAnimation(iv);
                    restoreScaleType(iv);
                    if (bitmap != null) {
                        iv.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }
}
