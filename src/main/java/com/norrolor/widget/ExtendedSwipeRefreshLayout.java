/*
 * A SwipeRefreshLayout whose pull-to-refresh gesture can be switched off at runtime with a flag.
 */
package com.norrolor.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class ExtendedSwipeRefreshLayout extends SwipeRefreshLayout {

    public ExtendedSwipeRefreshLayout(Context context) {
        super(context);
    }




    private boolean disableSwipeToRefresh = false;
    public void setDisableSwipeToRefresh(boolean disableSwipeToRefresh) {
        this.disableSwipeToRefresh = disableSwipeToRefresh;
    }

    public ExtendedSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean canChildScrollUp() {
        // Reporting that the child can scroll up leaves the downward pull to the child, so no
        // refresh starts while the flag is set.
        return disableSwipeToRefresh || super.canChildScrollUp();
    }
}
