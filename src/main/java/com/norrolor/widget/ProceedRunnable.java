/*
 * Places the "proceed" tutorial layout inside a ShowcaseView beside an anchor view and records
 * that tutorial as shown; both fields must be set, and the anchor laid out, before run() executes.
 */
package com.norrolor.widget;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.norrolor.showcaseview.ShowcaseView;
import com.zennerix.R;

final class ProceedRunnable implements Runnable {
    View anchor;
    ShowcaseView showcase;

    @Override
    public void run() {

        View layout = LayoutInflater.from(anchor.getContext()).inflate(R.layout.tut_proceed, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Rect offsetViewBounds = new Rect();
        anchor.getGlobalVisibleRect(offsetViewBounds);
        // The layout's top edge lands on the anchor's vertical middle: a visible top of 300 and a
        // height of 80 give a margin of 340.
        params.topMargin = offsetViewBounds.top + (anchor.getHeight() / 2);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        showcase.addView(layout, params);

        TutorialHelper.markShown(anchor.getContext(), "proceed");

    }
}
