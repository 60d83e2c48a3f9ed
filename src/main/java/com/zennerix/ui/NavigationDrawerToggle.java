package com.zennerix.ui;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

import com.norrolor.AgmoUser;
import com.norrolor.Utils;
import com.zennerix.MyApplication;
import com.zennerix.R;
import com.zennerix.job.GetMyRewardsJob;

class NavigationDrawerToggle extends ActionBarDrawerToggle {
    final NavigationDrawerFragment fragment;
    /**
     * Makes the slide handling run once per drawer cycle. It is shared by both branches and reset
     * in onDrawerClosed.
     */
    private boolean slideHandled = false;


    /**
     * Create an ActionBarDrawerToggle that will take care of highlighting the given
     * {@link DrawerLayout} as a drawer toggle indicating
     * an action item in the given Activity's ActionBar for navigation purposes.
     *
     * @param fragment          The fragment owning the drawer.
     * @param activity          The Activity hosting the drawer.
     * @param drawerLayout      The DrawerLayout to link to the given Activity's ActionBar
     */
    NavigationDrawerToggle(NavigationDrawerFragment fragment,
                           Activity activity,
                           DrawerLayout drawerLayout) {
        super(activity, drawerLayout,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        this.fragment = fragment;
    }

    /** Called when a drawer has settled in a completely closed state. */
    @Override
    public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);

        // Skipped when the fragment is not added, since getActivity() may then be null.
        if (fragment.isAdded()) {
            if (slideHandled) {
                slideHandled = false;
            }
            // Calls onPrepareOptionsMenu()
            fragment.getActivity().supportInvalidateOptionsMenu();
            fragment.drawerToggle.syncState();


        }
    }

    /** Called when a drawer has settled in a completely open state. */
    @Override
    public void onDrawerOpened(View view) {
        super.onDrawerOpened(view);

        if (fragment.isAdded()) {
            // The header is refreshed from the stored profile on every open.
            fragment.updateProfile(AgmoUser.getInstance(fragment.getActivity()).getUser().getUserProfile());
            // Calls onPrepareOptionsMenu()
            fragment.getActivity().supportInvalidateOptionsMenu();
            fragment.drawerToggle.syncState();

            // Fetch the latest rewards
            if (Utils.isNetworkAvailable(fragment.getActivity())) {

                // A new rewards job is queued on every open, but only while the network is
                // available.
                GetMyRewardsJob rewardsJob = new GetMyRewardsJob();

                MyApplication.enqueueJob(rewardsJob);
            }


        }
    }

    @Override
    public void onDrawerSlide(View view, float v) {

        // Only slides of the fragment's own container reach super. Slides of any other drawer view
        // take the else branch.
        if (view == fragment.drawerContainer) {

            super.onDrawerSlide(view, v);

            if (fragment.drawerLayout.isDrawerOpen(GravityCompat.END) && slideHandled == false) {
                fragment.drawerLayout.closeDrawer(GravityCompat.END);
                slideHandled = true;
            }

        } else if (fragment.drawerLayout.isDrawerOpen(GravityCompat.START) && slideHandled == false) {
            fragment.drawerLayout.closeDrawer(GravityCompat.START);
            slideHandled = true;
        }
    }
}
