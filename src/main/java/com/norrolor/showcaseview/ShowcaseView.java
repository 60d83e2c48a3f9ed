/*
 * A full-screen overlay that covers the activity window with a colored layer and cuts a hole,
 * framed by a border ring, around one Target. The Builder creates the view with a tag and a
 * target. show() adds the view to the activity's decor view unless the stored flag for that tag
 * blocks it. onDraw paints into an offscreen bitmap so the hole can be cleared. A GestureDetector
 * consumes touches; a tap inside the target's visible rect dismisses the overlay and forwards the
 * click. Colors and sizes come from the ShowcaseView style attributes, each with a resource
 * default.
 */
package com.norrolor.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.norrolor.showcaseview.targets.Target;
import com.norrolor.showcaseview.targets.TargetView;
import com.norrolor.showcaseview.utils.SharedPreferencesUtil;

import java.lang.ref.WeakReference;

/**
 * A view which allows you to showcase areas of your app with an explanation.
 */
public class ShowcaseView extends RelativeLayout implements ShowcaseViewAPI {

    private static final String className = ShowcaseView.class.getName();
    /*
     * background color.
     */
    private Paint backgroundPaint;
    /*
     * clear color.
     */
    private Paint clearPaint;
    /*
     * border paint.
     */
    private Paint borderPaint;
    /*
     * target.
     */
    private Target target;
    /*
     * target border size.
     */
    private int borderSize;
    /*
     * target margin size.
     */
    private int targetMargin;
    /*
     * bitmap.
     */
    private Bitmap bitmap;
    /*
     * canvas.
     */
    private Canvas canvas;

    /**
     * Key under which the one-shot flag is stored in SharedPreferences.
     */
    String showcaseTag;
    /*
     * listener.
     */
    private OnShowcaseEventListener listener;
    /*
     * gesture detector.
     */
    GestureDetector gestureDetector;

    /*
     * context.
     */
    Context context;

    public ShowcaseView(Context context) {
        // The style resource is passed as defStyle and also used as defStyleRes in
        // obtainStyledAttributes below.
        this(context, null, R.style.ShowcaseView);
    }

    public ShowcaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        TypedArray styled = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.ShowcaseView, R.attr.showcaseViewStyle, R.style.ShowcaseView);

        canvas = new Canvas();

        backgroundPaint = new Paint();

        // CLEAR mode erases pixels to full transparency instead of painting over them, which is
        // what cuts the hole in the overlay.
        PorterDuffXfermode clear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setColor(getResources().getColor(android.R.color.transparent));
        clearPaint.setXfermode(clear);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);

        // A RelativeLayout skips onDraw by default; without this line no overlay would ever be
        // drawn.
        setWillNotDraw(false);

        gestureDetector = new GestureDetector(this.context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down is what makes the detector keep receiving the gesture, so
                // single taps can be confirmed.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (target != null) {
                    View targetView = target.getView();
                    if (targetView != null) {
                        Rect targetRect = new Rect();
                        targetView.getGlobalVisibleRect(targetRect);
                        // Taps outside the target rect are consumed and ignored, so the views
                        // underneath never see them while the overlay is shown.
                        if (targetRect.contains((int) e.getX(), (int) e.getY())) {
                            dismiss();
                            targetView.performClick();
                        }
                    } else {
                        // A target without a view is dismissed by a tap anywhere.
                        dismiss();
                    }
                }
                return true;
            }
        });
        // No invalidate here, because the view is not attached yet.
        applyStyle(styled, false);
    }

    public void setStyle(int showcaseStyle) {
        // Reapplies every attribute from the given style and redraws; attributes the style leaves
        // out revert to the resource defaults.
        applyStyle(getContext().obtainStyledAttributes(showcaseStyle, R.styleable.ShowcaseView), true);
    }

    private void applyStyle(TypedArray styled, boolean invalidate) {
        int showcaseColor = styled.getColor(R.styleable.ShowcaseView_showcase_background,
                context.getResources().getColor(R.color.showcase_bg));
        int borderColor = styled.getColor(R.styleable.ShowcaseView_showcase_target_border_color,
                context.getResources().getColor(R.color.showcase_target_border_color));
        borderSize = styled.getDimensionPixelSize(R.styleable.ShowcaseView_showcase_target_border_size,
                context.getResources().getDimensionPixelSize(R.dimen.showcase_target_border_size));
        targetMargin = styled.getDimensionPixelSize(R.styleable.ShowcaseView_showcase_target_margin,
                context.getResources().getDimensionPixelSize(R.dimen.showcase_target_margin));
        // Recycled here, so callers must not read the TypedArray after applyStyle returns.
        styled.recycle();

        // Goes to the int overload below, which sets the overlay paint rather than the View
        // background.
        setBackgroundColor(showcaseColor);
        setBorderColor(borderColor);

        if (invalidate) {
            invalidate();
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException for unknown strings; a value such as
     * "#80000000" gives a half-transparent black.
     */
    public void setBackgroundColor(String color) {
        backgroundPaint.setColor(Color.parseColor(color));
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
    }

    public void setBorderColor(String color) {
        borderPaint.setColor(Color.parseColor(color));
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
    }

    public void setCustomView(View view) {
        addView(view);
    }

    public String getShowcaseTag() {
        return showcaseTag;
    }

    public void setShowcaseTag(String showcaseTag) {
        this.showcaseTag = showcaseTag;
    }

    public void setOneShot(boolean oneShot) {
        // Stores the flag under showcaseTag; show() reads the same key before adding the view.
        SharedPreferencesUtil.saveBoolean(context, showcaseTag, oneShot);
    }

    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public void setOnShowcaseViewListener(OnShowcaseEventListener listener) {
        this.listener = listener;
    }

    /**
     * Casts context to Activity, so the view must have been created with an Activity. context and
     * listener are cleared afterwards, so the instance is not meant to be used again.
     */
    public final void dismiss() {
        setVisibility(GONE);
        if (listener != null) {
            listener.onDismissed();
        }
        ((ViewGroup) ((Activity)context).getWindow().getDecorView()).removeView(this);
        context = null;
        listener = null;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);

        if (target != null) {
            int width = getWidth();
            int height = getHeight();
            // The overlay is built in a separate ARGB bitmap because CLEAR drawn straight onto the
            // view canvas would not reveal the window beneath.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bitmap);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);
            // For CIRCLE, coordinates are [centerX, centerY, radius]; for RECTANGLE, they are
            // [left, top, right, bottom].
            if (target.getShowcaseType().equals(TargetView.ShowcaseType.CIRCLE)) {
                float centerX = target.getCoordinates()[0];
                float centerY = target.getCoordinates()[1];
                float radius = target.getCoordinates()[2];
                // Clear, then paint the border, then clear the inner part. With radius 40, margin
                // 10 and border 4, this leaves a border ring from 50 to 54 px. Clearing first
                // keeps a translucent border color from blending with the background.
                canvas.drawCircle(centerX, centerY, radius + targetMargin + borderSize, clearPaint);
                canvas.drawCircle(centerX, centerY, radius + targetMargin + borderSize, borderPaint);
                canvas.drawCircle(centerX, centerY, radius + targetMargin, clearPaint);
            } else if (target.getShowcaseType().equals(TargetView.ShowcaseType.RECTANGLE)) {
                // Each edge moves outward by the margin, for example left 100 with margin 10 gives
                // 90; the border then adds borderSize beyond that.
                float left = target.getCoordinates()[0] - targetMargin;
                float top = target.getCoordinates()[1] - targetMargin;
                float right = target.getCoordinates()[2] + targetMargin;
                float bottom = target.getCoordinates()[3] + targetMargin;
                canvas.drawRect(left - borderSize, top - borderSize, right + borderSize, bottom + borderSize, clearPaint);
                canvas.drawRect(left - borderSize, top - borderSize, right + borderSize, bottom + borderSize, borderPaint);
                canvas.drawRect(left, top, right, bottom, clearPaint);
            }

            // A target of neither type leaves the bitmap as a plain filled background; with no
            // target at all, nothing is drawn.
            c.drawBitmap(bitmap, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Every touch is routed to the detector, whose callbacks always return true, so the
        // overlay consumes them all.
        return gestureDetector.onTouchEvent(event);
    }

    public static class Builder {

        public ShowcaseView showcaseView;

        /**
         * Held weakly so a builder kept after the activity is gone does not keep it in memory;
         * show() then does nothing.
         */
        private WeakReference<Activity> activityRef;
        private boolean oneShot;

        public Builder(Activity activity, String showcaseTag) {
            activityRef = new WeakReference<>(activity);
            showcaseView = new ShowcaseView(activity);
            showcaseView.setShowcaseTag(showcaseTag);
        }

        public final Builder setTarget(Target target) {
            showcaseView.setTarget(target);
            return this;
        }

        public final ShowcaseView show() {
            if (activityRef.get() != null) {
                // The view is attached only when getBoolean3 returns false for the tag; otherwise
                // the view is still returned, unattached.
                if (!SharedPreferencesUtil.getBoolean3(showcaseView.context, showcaseView.showcaseTag)) {
                    ((ViewGroup) activityRef.get().getWindow().getDecorView()).addView(showcaseView);
                    // Written only after attaching, using the builder's oneShot value.
                    showcaseView.setOneShot(oneShot);
                }
            }
            return showcaseView;
        }
    }

}
