/*
 * Hosts a two-tab search screen: a ViewPager with a post tab and a people tab, plus a SearchView
 * in the options menu that is already expanded. A submitted query is trimmed and sent as a local
 * broadcast whose action and extra key are both "search submit". The child fragments listen for
 * that action and run their own searches, so this fragment never holds results. setHasOptionsMenu
 * in onCreateView is what makes onCreateOptionsMenu run and create the SearchView; onDestroyView
 * hides the keyboard only if that happened.
 */
package com.zennerix.ui.search;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norrolor.Utils;
import com.norrolor.widget.PagerSlidingTabStrip;
import com.zennerix.R;

import java.lang.reflect.Field;

public class SearchFragment extends Fragment {
    private ViewPager viewPager;

    private PagerSlidingTabStrip tabStrip;
    private SearchView searchView;
    private MyPagerAdapter pagerAdapter;

    public static Fragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setBackgroundDrawable(
                new ColorDrawable(-1644826));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        // The cast assumes the host is an AppCompatActivity. Custom action bar content is turned
        // off while search is shown.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayShowCustomEnabled(false);
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        // The child fragment manager makes this fragment own the tab pages, so they live and go
        // with it.
        pagerAdapter = new MyPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        if (searchView != null)
            Utils.hideKeyboard(getActivity(), searchView);
        super.onDestroyView();
    }

    /**
     * The titles array sets both the tab labels and the page count. Position 0 gives the post
     * search; any other position gives the people search.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        private final String[] titles = {"POST", "PEOPLE"};

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0)
                return SearchPostChildFragment.newInstance();
            else
                return SearchPeopleChildFragment.newInstance();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.search, menu);
        MenuItem item = menu.findItem(R.id.action_search);

        // The item is expanded and the view is not iconified, so the text field is open and
        // editable as soon as the menu appears.
        MenuItemCompat.expandActionView(item);
        item.setIcon(R.drawable.white_search_icon);
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setQueryHint("Search By Keyword");
        // search_src_text is the id of the EditText inside the support SearchView.
        EditText searchText = (EditText) searchView.findViewById(R.id.search_src_text);
        // Clear the custom cursor drawable so the cursor follows the text color
        try {
            Field mCursorDrawableRes = TextView.class
                    .getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchText, 0);
        } catch (Exception ignored) {
        }

        searchView.setOnQueryTextListener(queryTextListener);

        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Example: a query of "  shoes " is broadcast as "shoes", while "   " trims to empty and sends
     * nothing. Submit always returns true, so the SearchView takes no default action. Text changes
     * return false and do nothing here.
     */
    private final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            query = query.trim();
            if (!TextUtils.isEmpty(query)) {
                Intent intent = new Intent("search submit");
                intent.putExtra("search submit", query);
                LocalBroadcastManager.getInstance(getActivity())
                        .sendBroadcast(intent);
            }

            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }
    };

}
