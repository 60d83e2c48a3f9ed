/*
 * Draws one equal-width tab per adapter page in a horizontally scrolling row, with an indicator
 * bar along the bottom. The pager's listener updates currentPosition and currentPositionOffset.
 * onDraw uses them to slide the indicator between neighboring tabs, and scrollToTab uses them to
 * keep the active tab in view. Tab clicks work the other way and set the pager's page.
 * setViewPager must be called first, because notifyDataSetChanged and the listener both read the
 * pager field.
 */
package com.norrolor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennerix.R;

/**
 * Row of tabs for a ViewPager, one per page, titled by the adapter's getPageTitle. Tapping a tab
 * selects its page, and the indicator under the tabs follows the pager as it scrolls.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Field initializers run after the HorizontalScrollView constructor, so getResources works
     * here and the color is ready before the constructor body uses it.
     */
    private final int indicatorColor = getResources().getColor(R.color.tab_indicator);
    /**
     * COMPLEX_UNIT_PX returns the value unchanged, so the bar is 6 raw pixels high at every
     * density.
     */
    private final int indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 6, getResources().getDisplayMetrics());
    private final LinearLayout tabsContainer;
    private final Paint paint;
    /**
     * Null until setViewPager; notifyDataSetChanged needs it set.
     */
    private ViewPager pager;
    /**
     * Index of the page at the left edge of the current scroll, as onPageScrolled reports it.
     */
    private int currentPosition = 0;
    /**
     * Fraction from 0 to 1 of the way from currentPosition toward the next page.
     */
    private float currentPositionOffset = 0f;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentPositionOffset = positionOffset;
            // Moves the strip continuously with the pager; position 2 with offset 0.5 aims at the
            // middle of tab 2.
            scrollToTab(position, positionOffset);
            // Triggers onDraw so the indicator moves to the new offset.
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            // Only the selected state changes here; the indicator position comes from
            // onPageScrolled.
            setSelectedTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE && pager != null) {
                // When a swipe ends, the strip settles on the final page's tab with no leftover
                // fraction.
                scrollToTab(pager.getCurrentItem(), 0f);
            }
        }
    };

    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tab's child position is its page index.
            int position = tabsContainer.indexOfChild(v);
            // indexOfChild gives -1 for a view no longer in the container, for example a tab from
            // before a rebuild.
            if (pager != null && position >= 0) {
                pager.setCurrentItem(position);
            }
        }
    };

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The tabs stretch to the full width when they are fewer than it holds.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // ViewGroups skip onDraw by default; without this line the indicator would never be drawn.
        setWillNotDraw(false);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(tabsContainer);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(indicatorColor);
    }

    /**
     * Call after the pager has its adapter. Builds one tab per page and follows the pager from
     * then on.
     */
    public void setViewPager(ViewPager pager) {
        if (this.pager != null) {
            // Detaches from the previous pager so it stops driving this strip.
            this.pager.removeOnPageChangeListener(pageListener);
        }
        this.pager = pager;
        // The adapter is needed to count and title the tabs.
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        pager.addOnPageChangeListener(pageListener);
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the tabs from the pager's adapter.
     */
    public void notifyDataSetChanged() {
        // All tabs are discarded and inflated again, so listeners and the selected state are
        // applied from scratch.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0, count = adapter.getCount(); i < count; i++) {
            // Passing the container as parent with attach false lets the layout's root parameters
            // resolve without adding the tab twice.
            View tab = inflater.inflate(R.layout.paging_tab_text, tabsContainer, false);
            // paging_tab_text holds a count (text1) and a label (text2); only the label is used.
            View countView = tab.findViewById(android.R.id.text1);
            if (countView != null) {
                countView.setVisibility(View.GONE);
            }
            TextView titleView = (TextView) tab.findViewById(android.R.id.text2);
            CharSequence title = adapter.getPageTitle(i);
            titleView.setText(title != null ? title : "");
            // The color state list lets a tab's title change color when setSelectedTab marks it
            // selected.
            titleView.setTextColor(getResources().getColorStateList(R.drawable.textcolor_tab_on_green));
            tab.setFocusable(true);
            tab.setOnClickListener(tabClickListener);
            // Width 0 with weight 1 gives every tab an equal share; four tabs in a 400 px strip
            // are 100 px each.
            tabsContainer.addView(tab, i, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // Resynchronizes with the pager's current page, since the rebuild itself triggers no page
        // callback.
        currentPosition = pager.getCurrentItem();
        currentPositionOffset = 0f;
        setSelectedTab(currentPosition);
    }

    private void setSelectedTab(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setSelected(i == position);
        }
        invalidate();
    }

    private void scrollToTab(int position, float offset) {
        // Skips positions that have no tab, such as a page added to the adapter before the tabs
        // are rebuilt.
        if (position < 0 || position >= tabsContainer.getChildCount()) {
            return;
        }
        View tab = tabsContainer.getChildAt(position);
        // Interpolates within the tab: left 200, width 100 and offset 0.3 give 230. With a 300 px
        // strip the next line then scrolls to 230 - 100 = 130, and it is clamped at 0 near the
        // start.
        int scrollX = tab.getLeft() + (int) (offset * tab.getWidth());
        // Keeps the selected tab in view with some of the previous tab showing.
        scrollTo(Math.max(0, scrollX - getWidth() / 3), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tabsContainer.getChildCount();
        // No indicator is drawn before tabs exist, or while the current page has no tab.
        if (count == 0 || currentPosition >= count) {
            return;
        }
        final int height = getHeight();
        View tab = tabsContainer.getChildAt(currentPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        // While scrolling, the indicator slides between the current tab and the next one.
        if (currentPositionOffset > 0f && currentPosition < count - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            // The last tab has no next tab, so it gets no interpolation. Otherwise both edges move
            // linearly: tab 0 at 0..100 and tab 1 at 100..200 with offset 0.25 give 25..125.
            left = left + currentPositionOffset * (next.getLeft() - left);
            right = right + currentPositionOffset * (next.getRight() - right);
        }
        // Tab coordinates are in the container's space, which matches the scrolled canvas, so the
        // bar stays under its tab while the strip scrolls.
        canvas.drawRect(left, height - indicatorHeight, right, height, paint);
    }
}
