/*
 * Loads a bitmap from a URL on a background thread and either shows it in an ImageView or only
 * tells a listener it is ready. setImage first tries the in-memory LRU cache; on a miss it shows a
 * default image or an animated spinner, then builds a request that tags the view with itself and
 * cancels any request the view was already tagged with. On the worker, setUp builds a cached GET,
 * execute reads the stream, and commit decodes and caches the bitmap before passing it to
 * OnBitmapHandler. The handler writes into the view only while the view's tag still points at this
 * request, so a view reused for another URL never gets an older image.
 */
package com.pridarix.companion.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.pridarix.companion.R;
import com.pridarix.companion.framework.LruCacheManager;
import com.pridarix.util.JBLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;

public class ImageRequest extends JCRequest<Bitmap> {
	
	private final String url;
	private final OnBitmapHandler bitmapHandler;
	private final ImageListener imageListener;
	/**
	 * Weak so a pending request does not keep the view alive; null for the listener-only
	 * constructor.
	 */
	private final WeakReference<ImageView> imageViewReference;
	private URI uri;
	
	public interface ImageListener {
		public void onImageReady();
	}
	
	/**
	 * Receives the decoded bitmap, or null on failure, and applies it unless the request was
	 * cancelled.
	 */
	private class OnBitmapHandler extends TaskHandler<Bitmap> {
		public OnBitmapHandler(Context context) {
			super(context);
		}

		@Override
		public void handleResult(Bitmap bitmap, JCTask<Bitmap> task) {
			if (!ImageRequest.this.isCancelled()) {
				
				// new Handler() binds to the looper of the thread running handleResult, so that
				// thread must have one.
				if (imageListener != null)
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							imageListener.onImageReady();
						}
					});
				
				if (imageViewReference != null) {
					ImageView iv =imageViewReference.get();
					// A newer request for the same view replaces this tag, so the identity check
					// drops superseded results.
					if (iv != null && iv.getTag(R.id.image_request_tag) == ImageRequest.this) {
						stopAnimation(iv);
						restoreScaleType(iv);
						// On a null bitmap the spinner has already been stopped and cleared, so
						// the view is left empty unless a default image was set.
						if (bitmap != null) iv.setImageBitmap(bitmap);
					}
				}
			}
		}
	};
	
	/**
	 * Uses a LIFO pool so the most recently requested images load first; any earlier request
	 * tagged on the view is cancelled before this one takes the tag.
	 */
	private ImageRequest(Context context, String url, ImageView iv, ImageListener imageListener) {
		super(context, NO_DELAY, null, new JCLifoThreadPool());
		this.url = url;
		this.bitmapHandler = new OnBitmapHandler(context);
		this.imageListener = imageListener;
		this.imageViewReference = new WeakReference<ImageView>(iv);
		if (iv.getTag(R.id.image_request_tag) instanceof ImageRequest) 
			((ImageRequest)iv.getTag(R.id.image_request_tag)).cancel();
		iv.setTag(R.id.image_request_tag, this);
	}
		
	public ImageRequest(Context context, String url, ImageListener imageListener) {
		super(context, NO_DELAY, null);
		this.url = url;
		this.bitmapHandler = new OnBitmapHandler(context);
		this.imageListener = imageListener;
		this.imageViewReference = null;
	}
	
	/**
	 * Replaces JCRequest.setUp entirely, so no request id or database is needed.
	 */
	@Override
	protected boolean setUp() {
		request = new HttpRequest();
		request.setUri(url);
		request.setRequestType("GET");
		request.useNudgeHeaders(false);
		request.forceNoRetry();
		request.cached();
		return true;
	}
	
	@Override
	protected boolean execute() {
		// A null stream or a cancel still reports null so the handler can stop the spinner;
		// returning false sends run() on to retry().
		boolean commited = false;
		InputStream is = request.execute();
		if (is != null && !isCancelled()) 
			commited = commit(is);
		else 
			onResult(null); 
		return commited;
	}
	
	@Override
	protected boolean commit(InputStream is) {
		try {
			// If the data does not decode, null is reported and commit returns false; the finally
			// block closes the stream either way.
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			if (bitmap == null) {
				onResult(null); 
				return false;
			}
			// Keyed by URL so a later setImage for the same URL is served from memory.
			LruCacheManager.instance().addBitmapToMemoryCache(url, bitmap); 
			onResult(bitmap);
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return true;
	}
			
	private void onResult(Bitmap bitmap) {
		if (bitmapHandler != null) 
			bitmapHandler.onResult(bitmap, this);
	}
		
	/**
	 * A defaultImage of -1 means none: a spinner is shown while loading.
	 */
	public static void setImage(String url, ImageView iv) {
		setImage(url, iv, -1, null);
	}
	
	public static void setImage(String url, ImageView iv, int defaultImage) {
		setImage(url, iv, defaultImage, null);
	}
		
	public static void setImage(String url, ImageView iv, int defaultImage, ImageListener listener) {
		// An empty URL finishes at once, and the listener is called on the caller's thread.
		if (url == null || url.length() == 0) { 
			if (defaultImage != -1)
				iv.setImageResource(defaultImage);
			else 
				iv.setImageBitmap(null);
			if (listener != null) listener.onImageReady();
		}
		else {
			Bitmap bitmap = LruCacheManager.instance().getBitmapFromMemoryCache(url);
			// A recycled bitmap cannot be drawn, so it is treated as a cache miss.
			if (bitmap != null && !bitmap.isRecycled()) {
				JBLog.i("Companion", "ImageRequest >>> From memory cache > " + url);
				stopAnimation(iv); restoreScaleType(iv);
				iv.setImageBitmap(bitmap);
                // Clearing the tag makes any request still running for this view fail its tag
                // check, so it cannot overwrite the cached image.
                iv.setTag(R.id.image_request_tag, null);
				if (listener != null) listener.onImageReady();
			}
			else {
				if (defaultImage != -1)
					iv.setImageResource(defaultImage);
				else {
					iv.setImageResource(R.drawable.progress_small);
					// The scale type is saved first because startAnimation switches it to CENTER.
					saveScaleType(iv);
					startAnimation(iv);
				}
				
				ImageRequest ir = new ImageRequest(iv.getContext(), url, iv, listener);
				ir.submit();
			}
		}
	}
	
	/**
	 * Saves only when nothing is saved yet, so a second spinner does not replace the original
	 * scale type with CENTER.
	 */
	private static void saveScaleType(ImageView iv) {
		if (iv.getTag(R.id.image_scale_tag) == null)
			iv.setTag(R.id.image_scale_tag, iv.getScaleType());
	}
	
	private static void restoreScaleType(ImageView iv) {
		if (iv.getTag(R.id.image_scale_tag) instanceof ScaleType) {
			iv.setScaleType((ScaleType)iv.getTag(R.id.image_scale_tag));
			iv.setTag(R.id.image_scale_tag, null);
		}
	}

	public static void startAnimation(ImageView iv) {
		if (iv.getDrawable() instanceof AnimationDrawable) {
			AnimationDrawable anim = (AnimationDrawable)iv.getDrawable();
			anim.start();
			iv.setScaleType(ScaleType.CENTER);
		} 
	}
	
	/**
	 * Clears the image so no spinner frame stays visible when the result is null.
	 */
	public static void stopAnimation(ImageView iv) {
		if (iv.getDrawable() instanceof AnimationDrawable) {
			AnimationDrawable anim = (AnimationDrawable)iv.getDrawable();
			anim.stop();
			iv.setImageBitmap(null);
		}
	}
}
