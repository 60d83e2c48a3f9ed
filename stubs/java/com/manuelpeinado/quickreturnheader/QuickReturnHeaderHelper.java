// A plain stand-in for QuickReturnHeaderHelper, written from the app's callers.
// It puts a header layout over a content layout whose list (android.R.id.list) scrolls under it;
// the header slides out of sight while the list scrolls down and comes back when it scrolls up.
package com.manuelpeinado.quickreturnheader;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

public class QuickReturnHeaderHelper {

    private final Context context;
    private final int contentResId;
    private final int headerResId;

    private View headerView;
    private ListView listView;
    private int listPaddingTop;

    private int lastFirstItem = -1;
    private int lastFirstTop;

    public QuickReturnHeaderHelper(Context context, int contentResId, int headerResId) {
        this.context = context;
        this.contentResId = contentResId;
        this.headerResId = headerResId;
    }

    /** Builds the root: the content layout with the header layout on top of it. */
    public View createView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        FrameLayout root = new FrameLayout(context);

        View content = inflater.inflate(contentResId, root, false);
        root.addView(content);

        headerView = inflater.inflate(headerResId, root, false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        root.addView(headerView, params);

        View list = content.findViewById(android.R.id.list);
        // Only a ListView with the id android.R.id.list is wired up here, so with any other
        // content the header stays fixed and nothing follows scrolling; the library also drives
        // the header from a ScrollView content.
        if (list instanceof ListView) {
            listView = (ListView) list;
            listPaddingTop = listView.getPaddingTop();
            // The list starts below the header and scrolls under it.
            listView.setClipToPadding(false);
            headerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    final int paddingTop = listPaddingTop + (bottom - top);
                    if (listView.getPaddingTop() != paddingTop) {
                        // Posted, so the padding is not changed in the middle of a layout pass.
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                // A list at its top keeps its first row below the header: its rows
                                // move down with the padding, and the next layout keeps them there.
                                if (listView.getFirstVisiblePosition() == 0) {
                                    for (int i = 0; i < listView.getChildCount(); i++) {
                                        listView.getChildAt(i).offsetTopAndBottom(paddingTop - listView.getPaddingTop());
                                    }
                                }
                                listView.setPadding(listView.getPaddingLeft(), paddingTop,
                                        listView.getPaddingRight(), listView.getPaddingBottom());
                            }
                        });
                    }
                }
            });
            listView.setOnScrollListener(scrollListener);
        }
        return root;
    }

    public View getHeaderView() {
        return headerView;
    }

    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (view.getChildCount() == 0) {
                return;
            }
            int headerHeight = headerView.getHeight();
            // How far the content moved up since the last call, measured on the item that was
            // first then; a jump past it counts as a whole header height.
            int delta;
            if (lastFirstItem < 0) {
                delta = 0;
            } else {
                int index = lastFirstItem - firstVisibleItem;
                if (index >= 0 && index < view.getChildCount()) {
                    delta = lastFirstTop - view.getChildAt(index).getTop();
                } else {
                    delta = firstVisibleItem > lastFirstItem ? headerHeight : -headerHeight;
                }
            }
            lastFirstItem = firstVisibleItem;
            lastFirstTop = view.getChildAt(0).getTop();

            float translation = headerView.getTranslationY() - delta;
            if (translation < -headerHeight) {
                translation = -headerHeight;
            }
            if (translation > 0) {
                translation = 0;
            }
            headerView.setTranslationY(translation);
        }
    };
}
