/*
 * A three-tab header whose tabs are labelled POSTS, FOLLOWERS and FOLLOWING, each with a count
 * above the label, and a coloured bar drawn under the selected tab. The constructors build the
 * tabs once through setupTabs. Counts are stored with setTabCounts and appear only after
 * updateCounts is called. A tap on a tab updates selectedTab, notifies the registered listener,
 * refreshes each tab's selected state and redraws the bar. Only the selected index is saved and
 * restored across view recreation.
 */
package com.norrolor.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennerix.R;

public class ProfileTabStrip extends LinearLayout {
    /**
     * Field initializers run after the superclass constructor and before the constructor body, so
     * setupTabs can already use this colour and the counts array.
     */
    private final int indicatorColor = getResources().getColor(R.color.pollbook_green);
    /**
     * With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so the bar is 6 pixels
     * tall at any screen density.
     */
    private final int indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 6, getResources().getDisplayMetrics());
    /**
     * The length of this array sets how many tabs are built and updated: index 0 is posts, 1 is
     * followers, 2 is following.
     */
    private final String[] tabCounts = {"0", "0", "0"};
    /**
     * One params object is shared by every tab; width 0 with weight 1 splits the strip's width
     * equally among the tabs.
     */
    LinearLayout.LayoutParams tabLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
    private Paint paint;
    private int selectedTab = 0;
    private onTabSelectedListener tabListener;
    private final OnClickListener tabClickListener = new OnClickListener() {
        public void onClick(View v) {
            // A tab's position among the children is its tab number, because setupTabs adds tab i
            // at index i.
            int tag = indexOfChild(v);
            // Tapping the tab that is already selected does nothing and sends no callback.
            if (tag != selectedTab) {
                selectedTab = tag;
                if (tabListener != null) {
                    tabListener.onTabSelected(tag);
                }
                setTabStatus(selectedTab);
                invalidate();
            }
        }
    };
    public ProfileTabStrip(Context context) {
        super(context);
        setupTabs();
    }

    public ProfileTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTabs();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ProfileTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupTabs();
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    /**
     * LinearLayout skips onDraw unless setWillNotDraw(false) is set, and the indicator bar is
     * painted in onDraw.
     */
    private void setupTabs() {
        setWillNotDraw(false);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(indicatorColor);

        for (int i = 0; i < tabCounts.length; i++) {
            String count = tabCounts[i];
            // The tab is inflated without attaching it, so that addView can place it at index i
            // with the shared weighted params.
            View tab = LayoutInflater.from(getContext()).inflate(R.layout.paging_tab_text, this, false);
            tab.setSelected(selectedTab == i);
            TextView txtCount = (TextView) tab.findViewById(android.R.id.text1);
            txtCount.setText(count);
            TextView txtTitle = (TextView) tab.findViewById(android.R.id.text2);
            switch (i) {
                case 0:
                    txtTitle.setText("POSTS");
                    break;

                case 1:
                    txtTitle.setText("FOLLOWERS");
                    break;

                case 2:
                    txtTitle.setText("FOLLOWING");
                    break;

                default:
                    txtTitle.setText("check source code");
                    break;
            }

            tab.setFocusable(true);
            tab.setOnClickListener(tabClickListener);
            addView(tab, i, tabLayoutParams);
        }
    }

    /**
     * Only the stored strings change here; call updateCounts afterwards to show them.
     */
    public final void setTabCounts(int postCount, int followerCount, int followingCount) {
        tabCounts[0] = String.valueOf(postCount);
        tabCounts[1] = String.valueOf(followerCount);
        tabCounts[2] = String.valueOf(followingCount);
    }

    public String getCurrentPostCount() {
        return tabCounts[0];
    }

    public final void updateCounts() {
        for (int i = 0; i < tabCounts.length; i++) {
            // Relies on child i being tab i, so children must not be added or reordered outside
            // setupTabs.
            TextView txtCount = (TextView) getChildAt(i).findViewById(android.R.id.text1);
            txtCount.setText(tabCounts[i]);
        }
    }

    private void setTabStatus(int tab) {
        for (int i = 0; i < tabCounts.length; i++) {
            // Sets the selected flag on exactly one tab and clears it on the others; a value
            // outside 0..2 clears it on all of them.
            getChildAt(i).setSelected(i == tab);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int height = getHeight();

        final View selectedTab = getChildAt(this.selectedTab);
        // The bar spans the selected child's horizontal bounds along the bottom edge; for example,
        // with a height of 120 px it covers y = 114 to 120.
        final float left = selectedTab.getLeft();
        final float right = selectedTab.getRight();
        canvas.drawRect(left, height - indicatorHeight, right, height, paint);
    }

    public void setOnTabChangeListener(onTabSelectedListener listener) {
        tabListener = listener;
    }

    /**
     * Re-sends the current selection to the listener without a tap, for example after the listener
     * has been attached.
     */
    public final void notifyTabChanged() {
        if (tabListener != null) {
            tabListener.onTabSelected(selectedTab);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // Restores the index and the tabs' selected state; the indicator follows on the next draw.
        selectedTab = ss.selectedTab;
        setTabStatus(selectedTab);

        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.selectedTab = selectedTab;

        return ss;
    }

    public interface onTabSelectedListener {
        void onTabSelected(int tab);
    }

    /**
     * Carries only the selected tab index, so the counts are not saved and must be set again after
     * recreation.
     */
    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int selectedTab;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            selectedTab = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(selectedTab);
        }
    }
}
