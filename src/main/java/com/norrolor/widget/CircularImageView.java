/*
 * Clips an ImageView to a circle and only accepts taps inside it. onDraw and the touch test share
 * the same geometry helpers, the center of the padded content area and half its shorter side, so
 * the drawn circle and the tap area always match. A touch that starts outside the circle is
 * declined at ACTION_DOWN, so click handling never begins for it. The circular listener is wrapped
 * in an ordinary OnClickListener.
 */
package com.norrolor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView drawn clipped to the largest circle that fits its padded bounds. A tap inside that
 * circle is reported to the onCircularClickListener; taps on the corners outside it are ignored.
 */
public class CircularImageView extends ImageView {

	public interface onCircularClickListener {
		void onCircularClick(View v);
	}

	private final Path clipPath = new Path();
	private onCircularClickListener circularClickListener;

	public CircularImageView(Context context) {
		super(context);
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A null listener makes the view unclickable again.
	 */
	public void setOnCircularClickListener(onCircularClickListener listener) {
		circularClickListener = listener;
		if (listener == null) {
			setOnClickListener(null);
			// setOnClickListener marks a view clickable even when given null, so clickable has to
			// be cleared after it.
			setClickable(false);
		} else {
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the field at click time rather than the captured listener, so the
					// listener set most recently is the one called.
					if (circularClickListener != null) {
						circularClickListener.onCircularClick(v);
					}
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A press that starts outside the circle is not taken, so it cannot become a click.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !isInsideCircle(event.getX(), event.getY())) {
			// Returning false on DOWN leaves the whole gesture to the parent, which receives the
			// later events of it.
			return false;
		}
		return super.onTouchEvent(event);
	}

	private boolean isInsideCircle(float x, float y) {
		float cx = getCenterX();
		float cy = getCenterY();
		float r = getRadius();
		float dx = x - cx;
		float dy = y - cy;
		// Squared distances avoid a square root. With a 100x100 content area and no padding, the
		// touch (90, 90) gives dx = dy = 40 and 3200 > 2500, so that corner is outside.
		return dx * dx + dy * dy <= r * r;
	}

	private float getCenterX() {
		return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
	}

	private float getCenterY() {
		return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
	}

	private float getRadius() {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// Padding wider than the view would give a negative size; it is clamped to radius 0.
		return Math.max(0, Math.min(w, h)) / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Before layout there is no area to clip to, so nothing is drawn.
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}
		clipPath.reset();
		clipPath.addCircle(getCenterX(), getCenterY(), getRadius(), Path.Direction.CW);
		// save and restoreToCount confine the clip to the image drawing and return the canvas
		// unchanged for anything drawn afterwards.
		int saveCount = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
