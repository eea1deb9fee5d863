/*
 * Draws an animated indicator made of two concentric rings, each a full rim arc with a bar arc and
 * a filled circle, with a bitmap drawn on top. XML attributes set sizes, colors and timing at
 * construction, and each size change rebuilds the ring bounds and paints. While isSpinning is
 * true, two Handlers each redraw, move their own bar angle (the outer forward, the inner backward)
 * and repost themselves every delayMillis. Clearing the flag or removing their messages ends the
 * loops. When not spinning, progress is drawn as a sweep from the top instead of a moving bar.
 */
package com.pridarix.companion.customui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.pridarix.companion.R;

public class LocatorProgressWheel extends View {

	/* view size */
	public int layout_height = 0;
	public int layout_width = 0;

	/* sizes */
	public int fullRadius = 100;
	public int circleRadius = 80;
	public int circleRadius2 = 100;
	public int barLength = 60;
	public int barWidth = 20;
	public int rimWidth = 20;
	public int textSize = 20;
	public int paddingTop = 5;
	public int paddingBottom = 5;
	public int paddingLeft = 5;
	public int paddingRight = 5;

	/* colors */
	public int barColor = 0xAA000000;
	public int circleColor = 0x00000000;
	public int rimColor = 0xAADDDDDD;
	public int textColor = 0xFF000000;

	/* paints */
	public Paint barPaint = new Paint();
	public Paint circlePaint = new Paint();
	public Paint rimPaint = new Paint();
	public Paint barPaint2 = new Paint();
	public Paint circlePaint2 = new Paint();
	public Paint rimPaint2 = new Paint();
	public Paint pauseImagePaint = new Paint();

	/* rectangles */
	public RectF rectBounds = new RectF();
	public RectF circleBounds = new RectF();
	public RectF circleBounds2 = new RectF();

	/* animation */
	public int spinSpeed = 2; // The amount of degrees per frame
	/**
	 * With 0 the next frame is posted with no delay; parseAttributes clamps negative values to 0.
	 */
	public int delayMillis = 0;

	/* other */
	public Handler spinHandler = new Handler() {
		/* Redraws and, while spinning, advances the outer bar and schedules the next frame */
		@Override
		public void handleMessage(Message msg) {
			invalidate();

			if (isSpinning) {
				progress += spinSpeed;

				// Wraps only past 360: with spinSpeed 2, 358 becomes 360 and stays for one frame,
				// then 362 resets to 0.
				if (progress > 360) {
					progress = 0;
				}
				// The loop keeps itself alive by reposting; once isSpinning is false no new
				// message is queued and the animation stops after this frame.
				spinHandler.sendEmptyMessageDelayed(0, delayMillis);
			}
		}

	};

	/**
	 * Degrees; while spinning it is the bar's start angle, otherwise the sweep drawn from the top.
	 */
	int progress = 0;

	boolean isSpinning = false;

	public Handler spinHandler2 = new Handler() {
		/* Redraws and, while spinning, moves the inner bar backwards and schedules the next frame */
		@Override
		public void handleMessage(Message msg) {
			invalidate();

			if (isSpinning) {
				progress2 -= spinSpeed;

				// The inner bar runs backwards: starting from 0, the first tick gives -2, which
				// becomes 358.
				if (progress2 < 0) {
					progress2 += 360;
				}
				spinHandler2.sendEmptyMessageDelayed(0, delayMillis);
			}
		}
	};
	int progress2 = 0;

	public String text = "";

	public String[] splitText = {
	};

	public Bitmap b;

	public LocatorProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// parseAttributes recycles the TypedArray, so it must not be used after this call.
		parseAttributes(context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel));
		b = BitmapFactory.decodeResource(getResources(), R.drawable.locator_stop);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Bounds and paints are rebuilt on every size change, so attribute-driven sizes and colors
		// take effect here rather than in the constructor.
		this.layout_width = w;
		this.layout_height = h;
		setupBounds();
		setupPaints();
		invalidate();
	}

	/**
	 * Set the properties of the paints we're using to
	 * draw the progress wheel
	 */
	public void setupPaints() {
		barPaint.setColor(barColor);
		barPaint.setAntiAlias(true);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(barWidth);

		rimPaint.setColor(rimColor);
		rimPaint.setAntiAlias(true);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(rimWidth);

		circlePaint.setColor(circleColor);
		circlePaint.setAntiAlias(true);
		circlePaint.setStyle(Paint.Style.FILL);

		barPaint2.setColor(barColor);
		barPaint2.setAntiAlias(true);
		barPaint2.setStyle(Paint.Style.STROKE);
		// The inner ring uses half the stroke width, e.g. 20 gives 10; integer division makes an
		// odd width like 5 give 2.
		barPaint2.setStrokeWidth(barWidth / 2);

		rimPaint2.setColor(rimColor);
		rimPaint2.setAntiAlias(true);
		rimPaint2.setStyle(Paint.Style.STROKE);
		rimPaint2.setStrokeWidth(rimWidth / 2);

		circlePaint2.setColor(circleColor);
		circlePaint2.setAntiAlias(true);
		circlePaint2.setStyle(Paint.Style.FILL);
	}

	/**
	 * Set the bounds of the component
	 */
	private void setupBounds() {
		// Sizes come from the layout params rather than onSizeChanged's arguments. With the
		// defaults (padding 5, barWidth 20) the outer ring is inset 45 on each side: 5+20+60-30-10
		// = 45, and right = width-60+30-5-20+10 = width-45.
		circleBounds = new RectF(paddingLeft + barWidth + 60 - 30 - 10
				, paddingTop + barWidth + 60 - 30 - 10
				, getLayoutParams().width - 60 + 30 - paddingRight - barWidth + 10
				, getLayoutParams().height - 60 + 30 - paddingBottom - barWidth + 10);
		// With the same defaults the inner ring is inset 65 on each side (5+20+60-20), sitting 20
		// pixels inside the outer ring.
		circleBounds2 = new RectF(paddingLeft + barWidth + 60 - 20
				, paddingTop + barWidth + 60 - 20
				, getLayoutParams().width - 60 - paddingRight - barWidth + 20
				, getLayoutParams().height - 60 - paddingBottom - barWidth + 20);
	}

	/**
	 * Parse the attributes passed to the view from the XML
	 *
	 * @param a the attributes to parse
	 */
	private void parseAttributes(TypedArray a) {
		barWidth = (int) a.getDimension(R.styleable.ProgressWheel_barWidth, barWidth);
		rimWidth = (int) a.getDimension(R.styleable.ProgressWheel_rimWidth, rimWidth);
		// spinSpeed is read as a dimension, so a unit-bearing value is converted to pixels before
		// the cast truncates it.
		spinSpeed = (int) a.getDimension(R.styleable.ProgressWheel_spinSpeed, spinSpeed);
		delayMillis = a.getInteger(R.styleable.ProgressWheel_delayMillis, delayMillis);
		if (delayMillis < 0) {
			delayMillis = 0;
		}
		barColor = a.getColor(R.styleable.ProgressWheel_barColor, barColor);
		barLength = (int) a.getDimension(R.styleable.ProgressWheel_barLength, barLength);
		textSize = (int) a.getDimension(R.styleable.ProgressWheel_textSize, textSize);
		textColor = (a.getColor(R.styleable.ProgressWheel_textColor, textColor));
		rimColor = a.getColor(R.styleable.ProgressWheel_rimColor, rimColor);
		circleColor = a.getColor(R.styleable.ProgressWheel_circleColor, circleColor);
		a.recycle();
	}

	/*
	 * Draws both rings with their bars and inner circles,
	 * then the stop bitmap in the middle.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A start angle of 360 with a sweep of 360 draws the whole rim circle.
		canvas.drawArc(circleBounds, 360, 360, false, rimPaint);
		if (isSpinning) {
			// Angles start at 3 o'clock and run clockwise, so subtracting 90 puts angle 0 at 12
			// o'clock; while spinning, a fixed barLength arc moves with progress.
			canvas.drawArc(circleBounds, progress - 90, barLength, false, barPaint);
		} else {

			// When not spinning, progress is the sweep from 12 o'clock, e.g. 90 fills the quarter
			// from 12 to 3 o'clock.
			canvas.drawArc(circleBounds, -90, progress, false, barPaint);
		}

		canvas.drawCircle(circleBounds.width() / 2 + rimWidth + paddingLeft, circleBounds.height() / 2 + rimWidth + paddingTop, circleRadius, circlePaint);

		canvas.drawArc(circleBounds2, 360, 360, false, rimPaint2);
		if (isSpinning) {
			canvas.drawArc(circleBounds2, progress2 - 90, barLength, false, barPaint2);
		} else {

			canvas.drawArc(circleBounds2, -90, progress2, false, barPaint2);
		}

		canvas.drawCircle(circleBounds2.width() / 2 + rimWidth / 2 + paddingLeft, circleBounds2.height() / 2 + rimWidth / 2 + paddingTop, circleRadius2, circlePaint2);
		// With the defaults, paddingLeft + rimWidth + 20 = 45 equals the outer ring's inset, so
		// the bitmap is centered in the outer ring.
		canvas.drawBitmap(b, (circleBounds.width() / 2 + paddingLeft - b.getWidth() / 2) + rimWidth + 20, (circleBounds.height() / 2 + paddingTop - b.getHeight() / 2) + rimWidth + 20, pauseImagePaint);

	}

	/**
	 * Resets the progress to 0 and redraws the wheel
	 */
	public void resetCount() {
		// Does not change isSpinning, so a running animation simply restarts its bar from the top.
		progress = 0;
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (isSpinning) {
			// The hasMessages checks keep a second self-reposting loop from being started when one
			// is already queued, which would double the speed.
			if (!spinHandler.hasMessages(0)) {
				spinHandler.sendEmptyMessage(0);
			}
			if (!spinHandler2.hasMessages(0)) {
				spinHandler2.sendEmptyMessage(0);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Pending frames are dropped but isSpinning is kept, so onAttachedToWindow can restart
		// both loops on reattach.
		spinHandler.removeMessages(0);
		spinHandler2.removeMessages(0);
		super.onDetachedFromWindow();
	}

	public void stopSpinning() {
		isSpinning = false;
		// Only the outer angle is reset; progress2 keeps its last value, which the inner ring then
		// draws as a sweep.
		progress = 0;
		this.spinHandler.removeMessages(0);
		this.spinHandler2.removeMessages(0);
	}

	/**
	 * Puts the wheel in a spinning state
	 */
	public void spin() {
		isSpinning = true;
		spinHandler.sendEmptyMessage(0);
		spinHandler2.sendEmptyMessage(0);
	}

	/**
	 * Increments the progress by 1 (of 360)
	 */
	public void incrementProgress() {
		isSpinning = false;
		progress++;
		// With isSpinning false this message only triggers one redraw and does not repost; a frame
		// already queued on spinHandler2 runs once and stops.
		spinHandler.sendEmptyMessage(0);
	}

	/**
	 * Stops spinning and sets the progress (in degrees)
	 *
	 * @param i the progress to go to
	 */
	public void setProgress(int i) {
		isSpinning = false;
		// The value is in degrees and is drawn as a sweep from 12 o'clock; it is not clamped to
		// 0–360.
		progress = i;
		spinHandler.sendEmptyMessage(0);
	}


}
