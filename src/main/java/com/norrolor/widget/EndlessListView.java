/*
 * A ListView that puts an indeterminate horizontal progress bar in a non-selectable footer and
 * calls an OnLoadMoreListener when a scroll reaches the last row or the row before it. It
 * registers itself as its own scroll listener and forwards each event to any listener set from
 * outside. The loading flag blocks repeat calls until finishLoading clears it.
 */
package com.norrolor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

public class EndlessListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * The frame that wraps the progress bar; it is shown and hidden by visibility and is never
     * removed.
     */
    private View footer;
    /**
     * Set when onLoadMore fires and cleared only by finishLoading, so later scrolls fire nothing
     * until then.
     */
    public boolean loading = false;
    public boolean footerAdded;

    public EndlessListView(Context context) {
        super(context);
        init(context);
    }

    public EndlessListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EndlessListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        FrameLayout frame = new FrameLayout(getContext());

        //Build the horizontal progressbar programatically
        ProgressBar progressBar = new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        frame.addView(progressBar);

        footer = frame;

        addFooterView(footer,null,false);
        footerAdded = true;

        // This registers the view itself with the superclass; the override below only stores
        // outside listeners.
        super.setOnScrollListener(this);
    }

    private OnScrollListener scrollListener;
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    private OnLoadMoreListener loadMoreListener;
    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    private boolean enableLoadMore = true;
    public void setEnableLoadMore(boolean enableLoadMore) {
        this.enableLoadMore = enableLoadMore;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        if(loadMoreListener != null  && enableLoadMore) {
            // When every row, footer included, fits on screen, there is nothing to scroll toward,
            // so the footer hides and no load starts.
            if (visibleItemCount == totalItemCount) {
                setFooterVisible(false);
                return;
            }

            // Example: first 10, visible 5, total 16 gives 15 >= 15, so a load starts one row
            // before the very end.
            boolean loadMore =
                            firstVisibleItem + visibleItemCount >= totalItemCount - 1;

            // A non-idle scroll state is required, so onScroll calls during layout alone do not
            // start a load.
            if(footerAdded && !loading && loadMore && scrollState != SCROLL_STATE_IDLE) {
                setFooterVisible(true);
                loading = true;


                if(loadMoreListener != null) {
                    loadMoreListener.onLoadMore();
                }


            }
        }
    }

    /**
     * The last state reported; it starts at 0, which is SCROLL_STATE_IDLE.
     */
    private int scrollState;
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        if(this.scrollListener != null) {
            this.scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * Call this when the load completes, so the next scroll to the end can fire again.
     */
    public final void finishLoading() {
        this.loading = false;
        setFooterVisible(false);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private void setFooterVisible(boolean isVisible) {
        footer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
}
