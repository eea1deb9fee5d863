/*
 * Supplies the pages and the animated header images of the shortcut settings pager. The
 * constructor asks ShortcutListAdapterFactory for list adapters and wraps each one in a
 * ShortcutSettingFragment, so pages follow the factory's order and getItem returns the same
 * fragments every time. For each page, getPageImageHeadView first runs measure, which fills static
 * sizes shared by all headers from bitmap sizes and screen density. It then builds a view that
 * stacks a device picture, a moving hand, a mask and a label. The hand animation varies by page:
 * more short moves on pages 1 and 2, and a long hold on page 3.
 */
package com.pridarix.companion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.companion.customui.FragmentPagerImageAdapter;
import com.pridarix.companion.customui.PagerImageStrip;
import com.pridarix.jci.JciDevice;
import com.pridarix.util.Fonts;
import com.pridarix.util.JBLog;

import java.util.ArrayList;
import java.util.List;

public class ShortcutFragmentAdapter extends FragmentPagerImageAdapter {
	public static final String TAG = ShortcutFragmentAdapter.class
			.getSimpleName();
	/**
	 * Bitmap sizes at the default density and their density-scaled forms, filled by measure and
	 * shared by all instances.
	 */
	static int BACKGROUND_IMAGE_WIDTH;
	static int BACKGROUND_IMAGE_HEIGHT;

	// scaled image size for different resolution
	static int BACKGROUND_IMAGE_SCALED_WIDTH;
	static int BACKGROUND_IMAGE_SCALED_HEIGHT;
	static int HAND_IMAGE_WIDTH;
	static int HAND_IMAGE_HEIGHT;
	/**
	 * Screen density divided by the default 160 dpi; for example, 320 dpi gives 2.0.
	 */
	public static float SCALE;

	//animation parameters
	static int LONG_MOVE_DURATION = 1000;
	static float LONG_MOVE_START;
	static float LONG_MOVE_END;
	static int SHORT_MOVE_DURATION = 200;
	static float SHORT_MOVE_START;
	static float SHORT_MOVE_END;

	static int HAND_SCALED_MARGIN_TOP;
	static int HAND_SCALED_MARGIN_LEFT;
	static int TEXT_SCALED_HEIGHT;
	static int TEXT_SCALED_WIDTH;
	/**
	 * Gates measure; while true, measure keeps the values already stored.
	 */
	static boolean isMeasured;

	/**
	 * Built once in the constructor with one fragment per list adapter, so a page index maps to
	 * the same fragment for the adapter's life.
	 */
	List<ShortcutSettingFragment> fragments = null;
	JciDevice device = null;
	List<ShortcutListAdapter> shortcutListAdapters;
	ShortcutListAdapterFactory factory;
    HomeFragmentActivity context;

	public ShortcutFragmentAdapter(HomeFragmentActivity context) {
		super(context.getSupportFragmentManager());
		this.context = context;
		factory = new ShortcutListAdapterFactory();
        shortcutListAdapters = factory.getAdapters(context, this);

		fragments = new ArrayList<ShortcutSettingFragment>();
		for (ShortcutListAdapter sl : shortcutListAdapters) {
			ShortcutSettingFragment f = new ShortcutSettingFragment(context, sl);
			fragments.add(f);
		}
	}

	/**
	 * Refreshes every list adapter, so all pages update their shortcut lists, not only the visible
	 * one.
	 */
	public void notifyAllDataHasChanged() {
		JBLog.d(TAG, "redial || notifyAllDataHasChanged()");
		for (ShortcutListAdapter l : shortcutListAdapters) {
			JBLog.d(TAG, "redial || notifyDataHasChanged " + l);
			l.notifyDataSetChanged();
		}
	}

	@Override
	public ShortcutSettingFragment getItem(int pos) {
		return fragments.get(pos);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public int getPageImageResource(int position) {
		return -1;
	}

	int mesuaredWith = -1;
	
	@Override
	public View getPageImageHeadView(final int position) {
		PagerImageStrip.AnimatableView o = null;
		// Positions outside 0 to getCount() - 1 get no view, and null is returned.
		if (position >= 0 && position < getCount()) {
			
			// The sizes have to exist before this view's onCreate uses them for layout params and
			// animation offsets.
			measure(context);
			
			o = new PagerImageStrip.AnimatableView(context) {
				ImageView backgroundView;
				ImageView movingHandView;
				ImageView maskView;
				TextView textView;
				AnimationSet animationSet;
				// Set by stopAnimation so the end callback does not restart the hand.
				boolean animationStopped;

				@Override
				public void onCreate(Context context) {
					// Background color is a static of HomeFragmentActivity
					setBackgroundColor(HomeFragmentActivity.backgroundColor);
					int backgroundResourceId = -1;
					// Picks the background drawable according to isWatson or isMiniberry.
					if (PridarixDevice.instance().isWatson()) {
						backgroundResourceId = R.drawable.shortcut_headset_masked;
					} else if (PridarixDevice.instance().isMiniberry()) {
						backgroundResourceId = R.drawable.shortcut_mberry_masked;
					}
					
					backgroundView = new ImageView(context);
					backgroundView.setBackgroundResource(backgroundResourceId);
					this.addView(backgroundView);
					
					// Holds the hand and is as tall as the hand scaled to the screen, so the
					// hand's margins can place it above or below the picture.
					RelativeLayout mrl = new RelativeLayout(context);
					mrl.setLayoutParams(new FrameLayout.LayoutParams( 
							LayoutParams.WRAP_CONTENT,(int) (HAND_IMAGE_HEIGHT * SCALE)));
					
					this.addView(mrl);
					movingHandView = new ImageView(context);
					
					// load hand image
					Bitmap handBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hand);
					// For isMiniberry the hand bitmap is rotated 180 degrees and moves with dir
					// -1, mirroring the motion used for isWatson.
					if (PridarixDevice.instance().isMiniberry()) {
						// flip hand image for mberry
						Matrix mat = new Matrix();
						mat.postRotate(180); // rotate by 180 degrees
						handBitmap = Bitmap.createBitmap(handBitmap, 0, 0, handBitmap.getWidth(), handBitmap.getHeight(), mat, true);
						getAnimationSet(position, -1);
					} else if (PridarixDevice.instance().isWatson()) {
						getAnimationSet(position, 1);
					}
					
					movingHandView.setImageBitmap(handBitmap);
					RelativeLayout.LayoutParams ml = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							(int) (HAND_IMAGE_HEIGHT * SCALE));
					ml.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					ml.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					// Margins come from measure: minus one scaled picture height for isMiniberry
					// and plus one for isWatson, each shifted right by a fraction of the width.
					ml.topMargin = HAND_SCALED_MARGIN_TOP; 
					ml.leftMargin = HAND_SCALED_MARGIN_LEFT;
					movingHandView.setLayoutParams(ml);
					mrl.addView(movingHandView);

					maskView = new ImageView(context);
					// Page 3 uses the mask without a circle; every other page gets the outer
					// circle.
					if (position == 3) {
						maskView.setBackgroundResource(R.drawable.shortcut_masked_nocircle);
					} else {
						maskView.setBackgroundResource(R.drawable.outer_circle);
					}
					
					addView(maskView);

					textView = new TextView(context);
					// Pages 0 to 2 show a label; page 3 hides the text.
					switch (position) {
					case 0:
						textView.setText(context.getText(R.string.shortcut_1x));
						break;
					case 1:
						textView.setText(context.getText(R.string.shortcut_2x));
						break;
					case 2:
						textView.setText(context.getText(R.string.shortcut_3x));
						break;
					case 3:
						textView.setVisibility(View.GONE);
						break;
					}

					textView.setTextSize(18);
					textView.setTextColor(Color.WHITE);
					Fonts.setTypeface(textView, Fonts.tfGothamBold);
					setLayoutParams(new LinearLayout.LayoutParams(BACKGROUND_IMAGE_SCALED_WIDTH, BACKGROUND_IMAGE_SCALED_HEIGHT));

					RelativeLayout rl = new RelativeLayout(context);
					// Square container that uses the scaled width for both sides, with the label
					// pinned top right at the size measure computed.
					rl.setLayoutParams(new RelativeLayout.LayoutParams(BACKGROUND_IMAGE_SCALED_WIDTH, BACKGROUND_IMAGE_SCALED_WIDTH));
					addView(rl);
					textView.setTextColor(Color.WHITE);
					textView.setGravity(Gravity.CENTER);

					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
							TEXT_SCALED_WIDTH, TEXT_SCALED_HEIGHT);
					rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					textView.setLayoutParams(rlp);
					rl.addView(textView);
				}
				
				@Override
				public void startAnimation() {
					// Clears the stop flag before starting so the end callback can restart the
					// animation again.
					animationStopped = false;
					movingHandView.startAnimation(animationSet);
				}
				
				@Override
				public void stopAnimation() {
					// The flag is set before cancel because cancelling can fire onAnimationEnd,
					// which would otherwise restart the hand.
					animationStopped = true;
					animationSet.cancel();
				}
				
				// hand move animation
				private void getAnimationSet(int position, float dir) {
					animationSet = new AnimationSet(true);
					// fast reversal move
					int startOffset = 0;
					animationSet.addAnimation(getMoveAnimation(-1, 0, -dir*LONG_MOVE_END, LONG_MOVE_DURATION, startOffset));
					startOffset += LONG_MOVE_DURATION;
					
					// short animation
					for (int i = position;i > 0 && i < 3; i--) {
						animationSet.addAnimation(getMoveAnimation(1, 0,  dir*SHORT_MOVE_END, SHORT_MOVE_DURATION, startOffset));
						startOffset += SHORT_MOVE_DURATION;
						animationSet.addAnimation(getMoveAnimation(-1, 0, -SHORT_MOVE_END*dir, SHORT_MOVE_DURATION, startOffset));
						startOffset += SHORT_MOVE_DURATION;
					}
					
					// trigger
					if (position == 3){
						animationSet.addAnimation(getMoveAnimation(1, 0, 0, LONG_MOVE_DURATION * 2, startOffset));
						startOffset += LONG_MOVE_DURATION * 2;
					}
					
					animationSet.addAnimation(getMoveAnimation(1, 0,  dir*LONG_MOVE_END, LONG_MOVE_DURATION, startOffset));
					// Repeats forever; the end listener also restarts the set whenever it ends
					// without stopAnimation having been called.
					animationSet.setRepeatCount(Animation.INFINITE);
					animationSet.setRepeatMode(Animation.RESTART);
					
					animationSet.setAnimationListener(new Animation.AnimationListener(){
						@Override
						public void onAnimationStart(Animation animation) {
							
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							if (!animationStopped) {
								movingHandView.startAnimation(animationSet);
							}
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
					});
				}
				
				// Moves only vertically, from 0 to yEnd over duration, starting startOffset ms
				// after the set begins.
				private Animation getMoveAnimation(float dir, float xEnd, float yEnd, int duration, int startOffset) {
					JBLog.d(TAG, "getMoveAnimation dir "+ dir+" xEnd " + xEnd + " yEnd " + yEnd + " duration " + duration +
							" startOffset " + startOffset);
					TranslateAnimation move = new TranslateAnimation(0, 0, 0, yEnd);
					move.setDuration(duration);
					move.setStartOffset(startOffset);
					
					return move;
				}
			};
		}
		return o;
	}

	/**
	 * Decoding with inTargetDensity set to the default density gives the drawables' sizes at that
	 * density, and multiplying by SCALE gives on-screen sizes. Example: with a scaled width of
	 * 210, the label box is 86 by 88 px.
	 */
	private static void measure(Context context) {
		if (!isMeasured) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
			Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.shortcut_headset_masked, o);
			BACKGROUND_IMAGE_WIDTH = bmp.getWidth();
			BACKGROUND_IMAGE_HEIGHT = bmp.getHeight();
			bmp = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.hand, o);
			HAND_IMAGE_WIDTH = bmp.getWidth();
			HAND_IMAGE_HEIGHT = bmp.getHeight();

			DisplayMetrics metrics = context.getResources()
					.getDisplayMetrics();
			SCALE = metrics.densityDpi / ((float) DisplayMetrics.DENSITY_DEFAULT);
			BACKGROUND_IMAGE_SCALED_WIDTH = (int) (BACKGROUND_IMAGE_WIDTH * SCALE);
			BACKGROUND_IMAGE_SCALED_HEIGHT = (int) (BACKGROUND_IMAGE_HEIGHT * SCALE);
			
			// image measures
			TEXT_SCALED_WIDTH = (int) (BACKGROUND_IMAGE_SCALED_WIDTH * 0.40952381f);
			TEXT_SCALED_HEIGHT = (int) (BACKGROUND_IMAGE_SCALED_WIDTH * 0.41904762f);
			// animation measures
			if (PridarixDevice.instance().isMiniberry()) {
				LONG_MOVE_END = BACKGROUND_IMAGE_SCALED_HEIGHT * 0.6666667f;
				HAND_SCALED_MARGIN_TOP = -BACKGROUND_IMAGE_SCALED_HEIGHT;
				HAND_SCALED_MARGIN_LEFT = (int) (BACKGROUND_IMAGE_SCALED_WIDTH * 0.123809524f);
			} else if(PridarixDevice.instance().isWatson()) {
				LONG_MOVE_END = BACKGROUND_IMAGE_SCALED_HEIGHT * 0.52380955f;
				HAND_SCALED_MARGIN_TOP = BACKGROUND_IMAGE_SCALED_HEIGHT;
				HAND_SCALED_MARGIN_LEFT = (int) (BACKGROUND_IMAGE_SCALED_WIDTH * 0.23809524f);
			}
			
			// Short moves travel a quarter of the long move; for example, a long move of 140 px
			// gives 35 px short moves.
			SHORT_MOVE_END = LONG_MOVE_END / 4;
		}
	}
}
