/*
 * Shows an ImageView whose measured height is always a fixed multiple of the width it is offered,
 * ignoring the height spec and the drawable's own size.
 */
package com.norrolor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AspectRatioImageView  extends ImageView {
    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is a fixed multiple of the available width
        final int height = (int) (1.9285714285714f * width);
        setMeasuredDimension(width, height);
    }

}
