/*
 * Builds the rewards screen: a tab strip over two swipeable pages, rewards and purchases, plus an
 * info button on the right of the host activity's action bar that opens MyRewardsActivity.
 * onViewCreated installs the custom action bar view, then links the pager, its adapter and the tab
 * strip; the pages come from a nested adapter on the child fragment manager.
 */
package com.zennerix.ui.rewards;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrolor.widget.PagerSlidingTabStrip;
import com.zennerix.R;

public class MainRewardsFragment extends Fragment {
  private PagerSlidingTabStrip tabStrip;
  private ViewPager pager;
  private MyPagerAdapter pagerAdapter;

  public static Fragment newInstance() {
    return new MainRewardsFragment();
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Sets the background of the whole host window, not only this fragment's view.
    getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(0xffe6e6e6));
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_main_rewards, container, false);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (supportActionBar != null) {
      supportActionBar.setDisplayShowCustomEnabled(true);
    }
    // Wrap-content, vertically centred and right-aligned, so the button sits at the end of the
    // action bar.
    ActionBar.LayoutParams params =
        new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    View actionLayoutView = inflater.inflate(R.layout.reward_button_layout, null);
    supportActionBar.setCustomView(actionLayoutView, params);

    TextView infoBtn = (TextView) actionLayoutView.findViewById(R.id.info_btn);
    Drawable arrow = getActivity().getResources().getDrawable(R.drawable.arrow);
    // SRC_ATOP tints the arrow's opaque pixels white while keeping its shape.
    arrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    infoBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
    infoBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        MyRewardsActivity.start(getActivity());
      }
    });

    tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
    pager = (ViewPager) view.findViewById(R.id.pager);
    // The pages are fragments nested in this one, so they go through the child fragment manager.
    pagerAdapter = new MyPagerAdapter(getChildFragmentManager());
    pager.setAdapter(pagerAdapter);
    tabStrip.setViewPager(pager);
  }

  /**
   * Position 0 gives the rewards page and every other position the purchases page; the titles
   * array must keep that order, and its length sets the page count.
   */
  static class MyPagerAdapter extends FragmentPagerAdapter {
    private final String[] titles = { "REWARDS", "PURCHASE" };

    public MyPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override public CharSequence getPageTitle(int position) {
      return titles[position];
    }

    @Override public int getCount() {
      return titles.length;
    }

    /**
     * FragmentPagerAdapter calls this only when the manager does not already hold the page's
     * fragment, so each call builds a new instance.
     */
    @Override public Fragment getItem(int position) {
      if (position == 0) return RewardsFragment.newInstance();
      return PurchasesFragment.newInstance();
    }
  }
}
