/*
 * An ImageView that sizes itself inside whichever dimension the parent bounds. It uses either the
 * drawable's own aspect ratio or a fixed height-to-width ratio, which comes from the first
 * ScaleImageView styleable attribute or from setRatio(). onMeasure chooses a width-driven or
 * height-driven path from the measure spec modes. It falls back to default ImageView measuring
 * when neither side is bounded or no usable drawable is set.
 */
package com.norrolor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zennerix.R;

public class ScaleImageView extends ImageView {

	// used to know whether the width spec is EXACTLY or AT_MOST.
	private boolean widthSpecExact = false;
	/**
	 * Height divided by width, where 0 means follow the drawable's proportions. It is read only in
	 * onMeasure, so a new value takes effect on the next measure pass.
	 */
	private float ratio = 0f;

	private ImageChangeListener imageChangeListener;
	
	public interface ImageChangeListener {

	}

	public ScaleImageView(Context context) {
		super(context);
		
		setScaleType(ScaleType.CENTER_INSIDE);
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		loadAttributes(context, attrs);
		
		setScaleType(ScaleType.CENTER_INSIDE);
	}

	public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		loadAttributes(context, attrs);
		
		setScaleType(ScaleType.CENTER_INSIDE);
	}
	
	/**
	 * Reads index 0 of the ScaleImageView styleable, defaulting to 0, and recycles the TypedArray
	 * as the framework requires.
	 */
	private void loadAttributes(Context context, AttributeSet attrs) {
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.ScaleImageView, 0, 0);
		
		ratio = array.getFloat(0, 0f);
		
		array.recycle();
	}
	
	public void setRatio(float ratio) {
		this.ratio = ratio;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
	}

	public ImageChangeListener getImageChangeListener() {
		return imageChangeListener;
	}

	public void setImageChangeListener(ImageChangeListener imageChangeListener) {
		this.imageChangeListener = imageChangeListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightPadding = 0;
		
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
		
		// A bounded width wins even when the height is also bounded; default measuring runs only
		// when both modes are UNSPECIFIED.
		if (widthMode == View.MeasureSpec.EXACTLY || widthMode == View.MeasureSpec.AT_MOST) {
			widthSpecExact = true;
		} else if (heightMode == View.MeasureSpec.EXACTLY || heightMode == View.MeasureSpec.AT_MOST) {
			widthSpecExact = false;
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		// Guards the divisions below against a missing drawable or a zero intrinsic width.
		if (getDrawable() == null || getDrawable().getIntrinsicWidth() == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			if (widthSpecExact) {
				int imageWidth = getDrawable().getIntrinsicWidth();
				int imageHeight = getDrawable().getIntrinsicHeight();
				// Example: a width of 400 and a 200x100 drawable give 400*100/200 = 200; with a
				// ratio of 0.75 the next line replaces this with 300.
				int scaledImageHeight = widthSize * imageHeight / imageWidth;
				
				// use the preset ratio for the height if it is not zero
				// this variable could still be altered by the code below
				scaledImageHeight = (ratio != 0f ? (int) (ratio * widthSize) : scaledImageHeight);
				
				// we don't want the image to go beyond the specified height
                if (heightSize > 0 && scaledImageHeight > heightSize) {
                	// shrink the width along with the height to keep
                	// the image's aspect ratio
                	
                	int scaledImageWidth = heightSize * imageWidth / imageHeight;
                	
                	// Re-assign the scaledImageHeight variable
                	// because we have to make sure that the scaledImageHeight and
                	// widthSize variables correspond to each other
                	scaledImageHeight = heightSize;
                	// Example: a height limit of 150 and a 200x100 drawable give a width of
                	// 150*200/100 = 300; a heightSize of 0 skips this clamp.
                	widthSize = scaledImageWidth;
                }

                // Replaces the CENTER_INSIDE set by the constructors, so when the ratio differs
                // from the drawable's shape the image fills the box and is cropped.
                setScaleType(ScaleType.CENTER_CROP);
                
                setMeasuredDimension(widthSize, scaledImageHeight);
			} else {
                // Height-driven path: subtracts the grandparent's top and bottom padding when the
                // grandparent is a RelativeLayout or LinearLayout; any other grandparent adds
                // nothing.
                if (getParent() != null && getParent().getParent() != null) {
                    if (getParent().getParent() instanceof RelativeLayout) {
                        heightPadding += ((RelativeLayout) getParent().getParent()).getPaddingTop();
                        heightPadding += ((RelativeLayout) getParent().getParent()).getPaddingBottom();
                    } else if (getParent().getParent() instanceof LinearLayout) {
                        heightPadding += ((LinearLayout) getParent().getParent()).getPaddingTop();
                        heightPadding += ((LinearLayout) getParent().getParent()).getPaddingBottom();
                    }
                }
                
                // Width keeps the drawable's aspect against the full heightSize, before padding is
                // removed: a 200x100 drawable with height 300 and 20 padding measures 600 by 280.
                setMeasuredDimension((getDrawable().getIntrinsicWidth() * heightSize) / getDrawable().getIntrinsicHeight(), heightSize - heightPadding);
			}
		}
	}
}
