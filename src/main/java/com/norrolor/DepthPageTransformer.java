/*
 * Animates ViewPager pages by position relative to the screen, where 0 is the centered page, -1 is
 * one width to the left and 1 is one width to the right. A page leaving to the left keeps the
 * plain slide. A page coming from the right is held in place by an opposite translation while it
 * fades in and grows. Pages farther than one width away are made transparent.
 */
package com.norrolor;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Depth page animation: the page moving left slides away as usual, the page coming from the right
 * fades in and grows from MIN_SCALE while staying in place behind it.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        if (position < -1) {
            // way off-screen to the left
            view.setAlpha(0);
        } else if (position <= 0) {
            // moving to the left: default slide
            view.setAlpha(1);
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);
        } else if (position <= 1) {
            // fade out and counteract the default slide
            view.setAlpha(1 - position);
            // Cancels the pager's own offset of pageWidth * position, so the page stays under the
            // current one.
            view.setTranslationX(pageWidth * -position);
            // Scales linearly from 1 at position 0 to MIN_SCALE at position 1; at 0.5 this gives
            // 0.75 + 0.25 * 0.5 = 0.875.
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        } else {
            // way off-screen to the right
            view.setAlpha(0);
        }
    }
}
