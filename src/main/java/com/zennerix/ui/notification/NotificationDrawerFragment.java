/*
 * Hosts a two-tab pager, Notification and Requests, inside a navigation drawer. It also adds a
 * "read all" menu action that exists only while the drawer is open. The pager adapter saves the
 * two child fragments into fields as the pager creates or restores them. refreshFragments and the
 * menu handler work through these fields, so each skips a tab that has not been built yet.
 * attachDrawer must run before openDrawer or closeDrawer, because both use the drawer fields it
 * sets.
 */
package com.zennerix.ui.notification;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.norrolor.PrefUtil;
import com.norrolor.widget.PagerSlidingTabStrip;
import com.zennerix.R;
import com.zennerix.services.ReadNotificationService;

public class NotificationDrawerFragment extends Fragment {

    private ViewPager pager;
    private PagerSlidingTabStrip tabs;
    private MyPagerAdapter pagerAdapter;

    private NotificationFragment notificationFragment;
    private RequestsFragment requestsFragment;

    private DrawerLayout drawerLayout;
    private View drawerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the grey background on the host activity's window, not on this fragment's view.
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(0xffe6e6e6));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        pager = (ViewPager) view.findViewById(R.id.pager);
        // The child fragment manager ties the tab fragments to this fragment, so they are restored
        // along with it.
        pagerAdapter = new MyPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        tabs.setViewPager(pager);
        return view;
    }

    /**
     * Reloads whichever tabs exist. A null field means the pager has not instantiated that tab
     * yet.
     */
    public final void refreshFragments() {
        if (notificationFragment != null)
            notificationFragment.loadNotifications();
        if (requestsFragment != null)
            requestsFragment.loadRequests();
    }

    public final boolean isDrawerOpen() {
        // Returns false before attachDrawer has been called instead of failing.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    public final void attachDrawer(DrawerLayout drawerLayout) {
        // Looks up the drawer view in the activity layout, so the activity's content must already
        // be set.
        drawerView = getActivity().findViewById(R.id.notification_drawer);
        this.drawerLayout = drawerLayout;
        // Gravity.END shows the shadow on the end edge, where this drawer slides in.
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_right_shadow, Gravity.END);
    }

    public final void openDrawer() {
        drawerLayout.openDrawer(drawerView);
    }

    public final void closeDrawer() {
        drawerLayout.closeDrawer(drawerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The menu is requested here, after the activity exists, so onCreateOptionsMenu can ask
        // about the drawer state.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The read_all item only appears while the drawer is open; the host has to invalidate the
        // menu when the drawer opens or closes for this to change.
        if (isDrawerOpen())
            inflater.inflate(R.menu.notification, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.read_all:
                if (notificationFragment != null) {
                    NotificationAdapter adapter = notificationFragment.adapter;
                    if (adapter != null) {
                        // Marks every loaded item read locally and redraws once. The service call
                        // then marks them all on the server, and the stored unread count is reset
                        // to 0.
                        for (int i = adapter.getCount() - 1; i >= 0; i--)
                            adapter.getItem(i).setIsRead(true);
                        adapter.notifyDataSetChanged();
                        // a null id marks every notification as read
                        ReadNotificationService.markNotificationRead(notificationFragment.getActivity(), null);
                        PrefUtil.setNotiCount(notificationFragment.getActivity(), 0);
                    }
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Given to the notifications tab. A REQUEST notification switches the pager to tab 1 and
     * refreshes that tab's list.
     */
    NotificationFragment.OnRequestClickListener onRequestClickListener = new NotificationFragment.OnRequestClickListener() {
        @Override
        public final void onRequestClick() {
            if (pager != null)
                pager.setCurrentItem(1);
            if (requestsFragment != null)
                requestsFragment.loadRequests();
        }
    };

    /**
     * Inner class, so it can write the tab fragment fields of the enclosing fragment.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        private final String[] titles = {"Notification", "Requests"};

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions are only 0 and 1, matching the two titles; any other index would throw
            // ArrayIndexOutOfBoundsException.
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        /**
         * FragmentPagerAdapter calls this only when it has no fragment for the position. The
         * fields are set in instantiateItem, which sees both new and restored tab fragments.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            if (position == 0) {
                fragment = NotificationFragment.newInstance();
            }
            else {
                fragment = RequestsFragment.newInstance();
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns either a new fragment from getItem or one the fragment
            // manager restored, so the fields and the listener are re-linked in both cases.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                notificationFragment = (NotificationFragment) fragment;
                notificationFragment.onRequestClickListener = onRequestClickListener;
            }
            else {
                requestsFragment = (RequestsFragment) fragment;
            }
            return fragment;
        }
    }
}
