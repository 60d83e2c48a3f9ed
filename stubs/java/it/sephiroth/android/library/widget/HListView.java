// A plain stand-in for HListView, written from the app's callers.
// A horizontal list: item views from a ListAdapter laid out in one scrolling row, then footers.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HListView extends AbsHListView {

    private ListAdapter adapter;
    private View emptyView;
    /** View type of each item view now in the row, so only a matching view is handed back. */
    private final List<Integer> itemTypes = new ArrayList<Integer>();

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public HListView(Context context) {
        super(context);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        for (int i = itemTypes.size() - 1; i >= 0; i--) {
            row.removeViewAt(i);
        }
        itemTypes.clear();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        rebuild();
    }

    /**
     * The adapter comes back as set, even with footers added; the library, like ListView, hands
     * back its wrapping adapter once footers exist.
     */
    public ListAdapter getAdapter() {
        return adapter;
    }

    /** Adds a view after the items; it stays last whatever the adapter holds. */
    public void addFooterView(View view) {
        row.addView(view);
    }

    /** Shown instead of this list while the adapter is empty. */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    /**
     * Every adapter item gets a view in the row at once, and each stays until the adapter drops
     * it; the library, like ListView, makes views only for the visible items and recycles the
     * rest.
     */
    private void rebuild() {
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            View convertView = null;
            if (i < itemTypes.size() && itemTypes.get(i) == type) {
                convertView = row.getChildAt(i);
            }
            View view = adapter.getView(i, convertView, row);
            if (i < itemTypes.size()) {
                if (view != row.getChildAt(i)) {
                    row.removeViewAt(i);
                    row.addView(view, i);
                }
                itemTypes.set(i, type);
            } else {
                row.addView(view, i);
                itemTypes.add(type);
            }
        }
        for (int i = itemTypes.size() - 1; i >= count; i--) {
            row.removeViewAt(i);
            itemTypes.remove(i);
        }
        updateEmptyView();
        reportScroll();
    }

    private void updateEmptyView() {
        boolean empty = adapter == null || adapter.isEmpty();
        if (emptyView != null) {
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            setVisibility(empty ? View.GONE : View.VISIBLE);
        }
    }
}
