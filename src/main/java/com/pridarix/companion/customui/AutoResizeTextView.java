package com.pridarix.companion.customui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text until it fits its bounds, never above the size it was given
 * nor above the maximum set by setMaxTextSize. Each fit is reported to the resize listener.
 */
public class AutoResizeTextView extends TextView {

	public interface OnTextResizeListener {
		public void onTextResize(TextView textView, float oldSize, float newSize);
	}

	/* smallest size the text is shrunk to, in sp */
	private static final float MIN_TEXT_SIZE_SP = 8;

	private OnTextResizeListener mTextResizeListener;

	/* the size given by the layout or by setTextSize, in px */
	private float mTextSize;

	/* 0 means no cap */
	private float mMaxTextSize = 0;

	private final float mMinTextSize;

	private boolean mNeedsResize = false;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextSize = getTextSize();
		mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
				getResources().getDisplayMetrics());
	}

	public void setOnResizeListener(OnTextResizeListener listener) {
		mTextResizeListener = listener;
	}

	/**
	 * Caps the text size, in px.
	 */
	public void setMaxTextSize(float maxTextSize) {
		mMaxTextSize = maxTextSize;
		mNeedsResize = true;
		requestLayout();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		mTextSize = getTextSize();
		mNeedsResize = true;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		mNeedsResize = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			mNeedsResize = true;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed || mNeedsResize) {
			resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
					bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	private void resizeText(int width, int height) {
		CharSequence text = getText();
		if (text == null || text.length() == 0 || width <= 0 || height <= 0 || mTextSize == 0) {
			return;
		}
		mNeedsResize = false;

		float oldTextSize = getTextSize();
		float targetTextSize = mMaxTextSize > 0 ? Math.min(mTextSize, mMaxTextSize) : mTextSize;
		TextPaint paint = new TextPaint(getPaint());
		// Shrinks 1 px at a time while the wrapped text is taller than the view or a word is wider
		// than it.
		while (targetTextSize > mMinTextSize && !fits(text, paint, targetTextSize, width, height)) {
			targetTextSize = Math.max(targetTextSize - 1, mMinTextSize);
		}

		// super keeps mTextSize at the given size, so a wider view can grow the text back.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
		if (mTextResizeListener != null) {
			mTextResizeListener.onTextResize(this, oldTextSize, targetTextSize);
		}
	}

	private boolean fits(CharSequence text, TextPaint paint, float textSize, int width, int height) {
		paint.setTextSize(textSize);
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), true);
		for (String word : text.toString().split("\\s+")) {
			if (paint.measureText(word) > width) {
				return false;
			}
		}
		return layout.getHeight() <= height && (getMaxLines() <= 0 || layout.getLineCount() <= getMaxLines());
	}
}
