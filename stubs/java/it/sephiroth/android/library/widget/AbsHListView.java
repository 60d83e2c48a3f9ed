// A plain stand-in for HListView's AbsHListView, written from the app's callers.
// A horizontal scroller over one row of views that reports scroll state and position.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Unlike the library's AbsHListView, which is an AdapterView that keeps only the visible item
 * views and recycles them, this stub is a HorizontalScrollView whose single row holds every child
 * view at once.
 */
public abstract class AbsHListView extends HorizontalScrollView {

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    private static final long IDLE_CHECK_DELAY = 50;

    /** The row that holds the item views, then the footers. */
    final LinearLayout row;

    private OnScrollListener scrollListener;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private boolean touching;
    private int lastCheckedX;

    public AbsHListView(Context context) {
        this(context, null);
    }

    public AbsHListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.horizontalScrollViewStyle);
    }

    public AbsHListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        super.addView(row, -1, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            removeCallbacks(idleCheck);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
                lastCheckedX = getScrollX();
                postDelayed(idleCheck, IDLE_CHECK_DELAY);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (touching && scrollState != OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            reportScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        }
        reportScroll();
    }

    /** After the finger lifts: fling while the position still moves, idle once it stops. */
    private final Runnable idleCheck = new Runnable() {
        @Override
        public void run() {
            if (touching) {
                return;
            }
            // Fling and idle are inferred by polling the scroll position every 50 ms after the
            // finger lifts, whereas the library reports fling from its own scroller as the fling
            // starts.
            int x = getScrollX();
            if (x == lastCheckedX) {
                reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
            } else {
                if (scrollState != OnScrollListener.SCROLL_STATE_FLING) {
                    reportScrollState(OnScrollListener.SCROLL_STATE_FLING);
                }
                lastCheckedX = x;
                postDelayed(this, IDLE_CHECK_DELAY);
            }
        }
    };

    private void reportScrollState(int state) {
        scrollState = state;
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(this, state);
        }
    }

    void reportScroll() {
        if (scrollListener == null) {
            return;
        }
        int total = row.getChildCount();
        int left = getScrollX();
        int right = left + getWidth();
        int first = -1;
        int visible = 0;
        for (int i = 0; i < total; i++) {
            View child = row.getChildAt(i);
            if (child.getVisibility() != View.GONE && child.getRight() > left && child.getLeft() < right) {
                if (first < 0) {
                    first = i;
                }
                visible++;
            }
        }
        scrollListener.onScroll(this, first < 0 ? 0 : first, visible, total);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(idleCheck);
        super.onDetachedFromWindow();
    }
}
