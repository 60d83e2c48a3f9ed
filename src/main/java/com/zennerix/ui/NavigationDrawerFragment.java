/*
 * Runs the app's navigation drawer: a ListView with a profile header row, whose selected position
 * is reported to the host activity through NavigationDrawerCallbacks. The host activity attaches
 * it, and then calls setUp with its DrawerLayout, which creates a NavigationDrawerToggle and
 * registers this fragment as the drawer listener that forwards open and close events to it. The
 * header is refilled from the AgmoUser profile when the view is built, on a local
 * "refresh_profile" broadcast, and by the toggle when the drawer opens. Sticky reward events from
 * EventBus redraw the list rows, and one-time tutorials for redeem and rewards are shown through
 * TutorialHelper. drawerToggle is used without a null check in several callbacks, so they expect
 * setUp to have run first.
 */
package com.zennerix.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norrolor.AgmoUser;
import com.norrolor.PrefUtil;
import com.norrolor.showcaseview.OnShowcaseEventListener;
import com.norrolor.widget.TutorialHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennerix.R;
import com.zennerix.event.RewardEvent;
import com.zennerix.model.UserProfile;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment
        implements DrawerLayout.DrawerListener {

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    ActionBarDrawerToggle drawerToggle;

    /**
     * Set only in setUp. Until then isDrawerOpen returns false and selectItem skips closing the
     * drawer. Both fields are package-private because NavigationDrawerToggle reads them directly.
     */
    DrawerLayout drawerLayout;
    private ListView drawerList;
    View drawerContainer;
    private ImageView profileImage;
    private TextView profileName;
    private TextView profileTagLine;

    /**
     * This counts list positions including the header view, so 0 is the header row and the default
     * 1 is the first adapter item.
     */
    private int currentPosition = 1;
    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;
    /**
     * Fragments are recreated by the framework through this no-argument constructor, so state has
     * to come from the saved Bundle and not from constructor arguments.
     */
    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Reads the key that onSaveInstanceState writes. Bundle.getInt returns 0 when the key is
        // absent.
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }

        // Select either the default item or the last selected item.
        selectItem(currentPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        drawerList = (ListView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position includes the header, so a tap on the header row selects position 0.
                selectItem(position);
            }
        });

        // Adding the header before setAdapter makes ListView wrap the adapter in a
        // HeaderViewListAdapter, which is the cast that onHandle relies on.
        drawerList.addHeaderView(createHeaderView());
        NavigationDrawerAdapter adapter = new NavigationDrawerAdapter(getActivity());
        drawerList.setAdapter(adapter);

        // Applies the position from onCreate, default or restored, now that the list exists.
        drawerList.setItemChecked(currentPosition, true);


        // When the adapter asks for a reward check, the redeem tutorial is shown at most until
        // TutorialHelper records it as shown. It is anchored to a view found among the children of
        // the navigation_drawer container.
        adapter.rewardListener = new NavigationDrawerAdapter.CheckRewardListener() {
            @Override
            public final void onCheckReward() {
                boolean shown = TutorialHelper.isShown(
                                    NavigationDrawerFragment.this.getActivity(),
                                    "redeem");

                if (!shown) {
                    ViewGroup rootView = (ViewGroup) getActivity().getWindow().getDecorView().findViewById(R.id.navigation_drawer);

                    View decorView = null;

                    // Scan from the last child: take the first ImageButton found,
                    // otherwise fall back to the last ViewGroup passed on the way.
                    for (int i = rootView.getChildCount() - 1; i > 0; i--) {
                        // For example, with children at indices 1 to 3 being a ViewGroup, an
                        // ImageButton and a ViewGroup, index 3 is kept as a fallback and index 2
                        // then wins and ends the loop. Index 0 is never examined.
                        View v = rootView.getChildAt(i);

                        if (v instanceof ViewGroup) {
                            decorView = v;
                            continue;
                        }

                        if (v instanceof ImageButton) {
                            decorView = v;
                            break;
                        }
                    }


                    // With no anchor view the showcase is skipped, but the same PrefUtil flag that
                    // the dismiss listener sets is still written.
                    if (decorView != null) {
                        TutorialHelper.showRedeem(getActivity(), decorView,
                                new OnShowcaseEventListener() {
                            @Override
                            public final void onDismissed() {

                                PrefUtil.setTutorialShown(
                                        NavigationDrawerFragment.this.getActivity());
                            }


                        });


                    } else {
                        PrefUtil.setTutorialShown(
                                NavigationDrawerFragment.this.getActivity());
                    }

                }

            }
        };

        // Registered here and unregistered in onDestroyView, so the receiver only runs while the
        // header views that updateProfile writes to exist.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(profileRefreshReceiver,
                        new IntentFilter("refresh_profile"));


        return drawerList;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration follows onStart and onStop. Because the subscriber is sticky, the last
        // posted OnGetMyReward is delivered as soon as it registers.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {

        LocalBroadcastManager.getInstance(getActivity())
                        .unregisterReceiver(profileRefreshReceiver);

        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Subscribe(threadMode = ThreadMode.MainThread, sticky = true)
    public void onHandle(RewardEvent.OnGetMyReward evt) {

        // The cast holds because the header was added before setAdapter. Calling
        // notifyDataSetChanged on the wrapped adapter makes the rows rebind with the new reward
        // data. drawerList is set by this time because registration happens in onStart, after
        // onCreateView.
        HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)drawerList.getAdapter();

        ListAdapter wrappedAdapter = headerAdapter.getWrappedAdapter();

        if (wrappedAdapter instanceof BaseAdapter) {
            ((BaseAdapter)wrappedAdapter).notifyDataSetChanged();
        }

    }

    public final boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerContainer);
    }

    /**
     * Called by the host activity once its layout holds the drawer container and the drawer layout.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The order matters: drawerToggle must exist before the posted DrawerSyncRunnable reads
        // it. The post defers syncState until the layout has had a pass, so the indicator matches
        // the drawer's restored state. Only the opened and closed events are forwarded from this
        // fragment to the toggle.
        drawerContainer = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle = new NavigationDrawerToggle(this, getActivity(), drawerLayout);
        drawerLayout.post(new DrawerSyncRunnable(this));
        drawerLayout.addDrawerListener(this);
    }

    public final void selectItem(int position) {
        // Each step is null-guarded because this runs from onCreate before the list, the drawer or
        // setUp exist. The position is recorded first so that onCreateView and onSaveInstanceState
        // see it even when nothing else runs.
        currentPosition = position;
        if (drawerList != null) {
            drawerList.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerContainer);
        }
        if (callbacks != null) {
            callbacks.onDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement NavigationDrawerCallbacks fails at attach, with a
            // message that names the interface.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, selectItem still records and checks the position but notifies no one.
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", currentPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // drawerToggle is dereferenced directly, so a configuration change is expected only after
        // setUp.
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the drawer is open, show the global app actions in the action bar.
        if (isDrawerOpen()) {

            // Either the PrefUtil flag or TutorialHelper's "rewards" record suppresses the
            // tutorial. It is anchored to expand_btn in the window's decor view and is skipped
            // when that view is absent.
            boolean isShown = PrefUtil.isTutorialShown(getActivity()) ||
                                    TutorialHelper.isShown(getActivity(),
                                            "rewards");
            if (!isShown) {

                Window window = getActivity().getWindow();

                View decorView = window.getDecorView();

                View view = decorView.findViewById(R.id.expand_btn);

                if (view != null) {
                    TutorialHelper.showRewards(getActivity(), view);
                }
            }
            // While the drawer is open, the action bar shows the app name in standard navigation
            // mode.
            ActionBar actionBar = getActionBar();

            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setTitle(R.string.app_name);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home/up item so that tapping it opens or closes the drawer;
        // other items fall through to the default handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    final ActionBar getActionBar() {
        return ((AppCompatActivity)getActivity()).getSupportActionBar();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onDrawerItemSelected(int position);
    }


    private View createHeaderView() {
        // Passing drawerList as the parent with attachToRoot false gives the header layout params
        // that suit a list, without attaching it.
        View headerView = LayoutInflater.from(getActivity()).inflate(
                R.layout.list_item_navigation_header,
                drawerList,
                false);

        profileImage = (ImageView)headerView.findViewById(R.id.profileImage);
        profileName = (TextView) headerView.findViewById(R.id.profileName);
        profileTagLine = (TextView) headerView.findViewById(R.id.profileTagLine);

        // The header is filled right away from the current profile, so it is populated before any
        // refresh broadcast or drawer open.
        AgmoUser user = AgmoUser.getInstance(getActivity());

        UserProfile profile = user.getUser().getUserProfile();

        updateProfile(profile);

        return headerView;
    }

    void updateProfile(UserProfile profile) {
        String photoUrl = profile.getPhotoUrl();
        // The tag caches the last loaded URL. For example, the first call with URL u loads the
        // image and tags u; a later call with u skips the reload, and a different URL reloads it.
        // An empty or null URL leaves the image as it is, while the name and tag line are always
        // rewritten.
        if (!TextUtils.isEmpty(photoUrl) && !photoUrl.equals(profileImage.getTag())) {
            ImageLoader.getInstance().displayImage(photoUrl, profileImage);

            profileImage.setTag(photoUrl);
        }
        profileName.setText(profile.getName());
        profileTagLine.setText(profile.getTagLine());
    }

    private final BroadcastReceiver profileRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any "refresh_profile" broadcast re-reads the profile and reruns updateProfile, which
            // skips the image reload when the URL has not changed.
            AgmoUser user = AgmoUser.getInstance(getActivity());

            UserProfile profile = user.getUser().getUserProfile();

            updateProfile(profile);
        }
    };


    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {

        // The fragment is the registered listener, so the toggle only sees open and close events
        // through these forwards.
        drawerToggle.onDrawerOpened(drawerView);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        drawerToggle.onDrawerClosed(drawerView);

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

}
