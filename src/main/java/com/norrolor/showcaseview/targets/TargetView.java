/*
 * Wraps a view as a showcase target and works out its highlight bounds after layout. The
 * constructor registers a one-shot global-layout listener. Once the view is laid out, the listener
 * unregisters itself and reads the view's window position. It then fills coordinates as centre x,
 * centre y and radius for CIRCLE, or as left, top, right, bottom for RECTANGLE, both widened by
 * padding. Until that first layout pass getCoordinates returns null, and resetPadding only affects
 * bounds computed after it is called.
 */
package com.norrolor.showcaseview.targets;

import android.os.Build;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class TargetView implements Target {


    public enum ShowcaseType {
        CIRCLE, RECTANGLE
    }

    float[] coordinates;
    private int padding = 10;
    private final ShowcaseType showcaseType;
    /**
     * The view is held weakly: getView returns null once it has been collected, and the layout
     * callback then does nothing.
     */
    private final WeakReference<View> viewRef;

    public TargetView(View view, ShowcaseType showcaseType) {
        this.viewRef = new WeakReference<>(view);
        this.showcaseType = showcaseType;

        // Compute the highlight bounds once the view has been laid out
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View view = viewRef.get();
                if (view != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // The listener is removed before computing, so bounds come from the first
                        // layout only; the older method name is used below API 16.
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    int[] viewPos = new int[2];
                    view.getLocationInWindow(viewPos);

                    if (TargetView.this.showcaseType.equals(ShowcaseType.CIRCLE)) {

                        // width / 2 is integer division, so a 101 px wide view at x 20 gives
                        // centre 70, not 70.5.
                        float x = viewPos[0] + view.getWidth() / 2;
                        float y = viewPos[1] + view.getHeight() / 2;

                        // Radius is half the longer side plus padding, e.g. a 200x80 view with
                        // padding 10 gets 100 + 10 = 110.
                        float dx = view.getWidth() >= view.getHeight() ? view.getWidth() / 2 : view.getHeight() / 2;

                        // centre x, centre y, radius
                        final float[] positions = new float[3];
                        positions[0] = x;
                        positions[1] = y;
                        positions[2] = dx + padding;

                        coordinates = positions;

                    } else if (TargetView.this.showcaseType.equals(ShowcaseType.RECTANGLE)) {

                        // E.g. a 100x40 view at (50, 30) with padding 10 gives left 40, top 20,
                        // right 160, bottom 80.
                        float leftX = viewPos[0] - padding;
                        float topX = viewPos[1] - padding;
                        float rightX = viewPos[0] + view.getWidth() + padding;
                        float bottomX = viewPos[1] + view.getHeight() + padding;


                        // left, top, right, bottom
                        final float[] positions = new float[4];
                        positions[0] = leftX;
                        positions[1] = topX;
                        positions[2] = rightX;
                        positions[3] = bottomX;

                        coordinates = positions;
                    }

                }
            }
        });
    }

    @Override
    public final ShowcaseType getShowcaseType() {
        return showcaseType;
    }

    @Override
    public final float[] getCoordinates() {
        return coordinates;
    }

    @Override
    public final void resetPadding() {
        padding = 0;
    }

    @Nullable
    @Override
    public final View getView() {
        return viewRef.get();
    }
}
