/*
 * Shows a full-screen, swipeable series of four walkthrough images with a page indicator and one
 * button. The button reads Skip on every page except the last, where it reads Done. The adapter
 * inflates one image page per drawable, and the page-change listener sets the button text from the
 * selected position. Pressing the button or Back stores the walkthrough flag in preferences,
 * closes this screen and starts the splash screen.
 */
package com.zennerix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrolor.DepthPageTransformer;
import com.norrolor.PrefUtil;
import com.zennerix.R;
import com.zennerix.SplashScreenActivity;
import com.viewpagerindicator.CirclePageIndicator;

public class WalkthruActivity extends BaseActivity {

    private ViewPager viewPager;

    private CirclePageIndicator pageIndicator;

    private TextView submitButton;

    private Animation slideInAnimation, slideOutAnimation, fadeInAnimation, fadeOutAnimation;

    private LayoutInflater layoutInflater;

    /**
     * The flag is saved before the next screen starts. finish() does not end this method, so
     * startActivity still runs after it.
     */
    private final View.OnClickListener onFinishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PrefUtil.setWtFlag(WalkthruActivity.this, true);
            WalkthruActivity.this.finish();
            Intent startAppIntent = new Intent(WalkthruActivity.this, SplashScreenActivity.class);
            WalkthruActivity.this.startActivity(startAppIntent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView is called, so it comes
        // first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_walkthru);
        layoutInflater = LayoutInflater.from(this);
        slideInAnimation = AnimationUtils.makeInAnimation(this, true);
        slideOutAnimation = AnimationUtils.makeOutAnimation(this, true);
        fadeInAnimation = AnimationUtils.makeInAnimation(this, false);
        fadeOutAnimation = AnimationUtils.makeOutAnimation(this, false);
        viewPager = (ViewPager) findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        submitButton = (TextView) findViewById(R.id.submit);
        // The adapter is set before the indicator is bound, because the indicator needs an adapter
        // already on the pager.
        viewPager.setAdapter(new WalkthruPagerAdapter());
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        pageIndicator.setViewPager(viewPager);
        // The listener is set on the indicator after binding, and the indicator passes the pager's
        // page changes on to it.
        pageIndicator.setOnPageChangeListener(pageChangeListener);
        submitButton.setOnClickListener(onFinishClickListener);
    }

    /**
     * Its length decides which position counts as the last page in the listener below.
     */
    private final int[] pageDrawables = new int[]{
            R.drawable.wt1,
            R.drawable.wt2,
            R.drawable.wt3,
            R.drawable.wt4,
    };

    private final ViewPager.SimpleOnPageChangeListener pageChangeListener =
            new ViewPager.SimpleOnPageChangeListener() {
                int currentPage = 0;

                @Override
                public final void onPageSelected(int position) {
                    // With four drawables the last index is 3, so page 3 shows Done and pages 0 to
                    // 2 show Skip.
                    if (position == pageDrawables.length - 1) { // this is last page,
                        submitButton.setText("Done");
                    } else {
                        submitButton.setText("Skip");
                    }

                    currentPage = position;
                }
            };

    private class WalkthruPagerAdapter extends PagerAdapter {

        /**
         * The adapter's own list of the same four images, used for getCount and each page's image.
         * It must stay in step with the outer array, or the Done label lands on a different page
         * from the last image.
         */
        private final int[] pageDrawables = new int[]{
                R.drawable.wt1,
                R.drawable.wt2,
                R.drawable.wt3,
                R.drawable.wt4,
        };

        @Override
        public final Object instantiateItem(ViewGroup collection, int position) {
            // The page is inflated with attachToRoot false and then added explicitly. The page
            // view itself is the returned key, which isViewFromObject compares by identity.
            View layout = layoutInflater.inflate(R.layout.walkthru_image, collection, false);
            ImageView imageView = (ImageView) layout.findViewById(R.id.image);
            imageView.setBackgroundResource(pageDrawables[position]);
            collection.addView(layout);
            return layout;
        }

        @Override
        public final int getCount() {
            return pageDrawables.length;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    @Override
    public void onBackPressed() {
        // Back runs the same path as the button, saving the flag and opening the splash screen,
        // before the default handling.
        onFinishClickListener.onClick(submitButton);
        super.onBackPressed();
    }

}
