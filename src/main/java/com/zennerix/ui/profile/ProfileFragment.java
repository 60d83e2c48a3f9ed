/*
 * Shows a user's profile as one list: a header holding the photo, name, tagline, follow checkbox
 * and a three-tab strip, with the list's adapter swapped per tab (posts, then two user lists).
 * onCreateView decides between the logged-in user's own profile and someone else's by comparing
 * the optional "view_profile" JSON argument with the AgmoUser login, binds what it has at once,
 * and for other users rebinds when UserController.fetchUser returns. Each tab pages through the
 * server by passing its adapter's current count as the offset, and the list's load-more callback
 * dispatches on the selected tab. Local broadcasts are registered in onResume and dropped in
 * onPause, and EventBus in onStart and onStop. An add-option broadcast records selectedPostId,
 * then leads through a photo picker, a text dialog or a tag screen, and each path ends in
 * AddChoiceService.enqueue for that post.
 */
package com.zennerix.ui.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norrolor.AgmoEnum;
import com.norrolor.AgmoUser;
import com.norrolor.ErrorUtil;
import com.norrolor.PhotoPickerHelper;
import com.norrolor.Utils;
import com.norrolor.widget.CardFooter;
import com.norrolor.widget.CircularImageView;
import com.norrolor.widget.EndlessListView;
import com.norrolor.widget.ProfileTabStrip;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennerix.MyApplication;
import com.zennerix.R;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.controller.UserController;
import com.zennerix.event.PurchaseEvent;
import com.zennerix.job.GetBoostReportJob;
import com.zennerix.model.Choice;
import com.zennerix.model.Post;
import com.zennerix.model.PurchaseFeature;
import com.zennerix.model.SimpleUser;
import com.zennerix.model.User;
import com.zennerix.services.AddChoiceService;
import com.zennerix.services.FollowUserService;
import com.zennerix.services.ProfileService;
import com.zennerix.services.RequestUserService;
import com.zennerix.ui.dialog.AddOptionsDialog;
import com.zennerix.ui.dialog.ReportUserDialog;
import com.zennerix.ui.gallery.GalleryAlbumActivity;
import com.zennerix.ui.post.ChoicesTagActivity;
import com.zennerix.ui.wall.HappeningAdapter;
import com.zennerix.ui.wall.HappeningDetailActivity;
import com.zennerix.ui.wall.ViewBoostReportFragment;
import com.zennerix.util.FollowHolder;
import com.zennerix.util.PostHolder;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends Fragment implements PhotoPickerHelper.onPhotoSelected, ProfileTabStrip.onTabSelectedListener {
    /**
     * The user whose profile is shown; the follow and block handlers mutate its flags and counts
     * in place, and bindProfile, the menu and onTabSelected all read from it.
     */
    User profileUser;
    private EndlessListView listView;
    private HappeningAdapter postAdapter;
    private ProfileFollowAdapter followingAdapter;
    private ProfileFollowAdapter followersAdapter;
    private View footerView;
    CheckBox followCheckBox;
    ProfileTabStrip profileTabs;
    private CircularImageView profileImage;
    private TextView profileName;
    private TextView profileTagLine;

    /**
     * Set once in onCreateView; it picks the adapter mode, the menu items, which profile receiver
     * is registered and whether the follow checkbox is wired up.
     */
    boolean isOwnProfile;
    private ContentLoadingProgressBar progressBar;
    /**
     * Written by addOptionReceiver from the "post_id" extra and read later by submitListener and
     * onActivityResult, so it must stay set between the broadcast and the dialog or activity
     * result.
     */
    private String selectedPostId;
    private PhotoPickerHelper photoPicker;


    /**
     * Built without arguments, so onCreateView finds no "view_profile" JSON and shows the
     * logged-in user's own profile.
     */
    public static Fragment createInstance() {
        return new ProfileFragment();
    }

    /**
     * The bundle is expected to carry a SimpleUser as JSON under "view_profile"; if that user is
     * the logged-in one, the fragment still treats it as the own profile.
     */
    public static Fragment newInstance(Bundle bundle) {
        Fragment fragment = new ProfileFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private final AdapterView.OnItemClickListener postClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItemAtPosition goes through the list's header-wrapping adapter, so the header row
            // does not shift the position onto the wrong post.
            Post post = (Post) parent.getItemAtPosition(position);
            HappeningDetailActivity.start(getActivity(), post.getPostId(), false);
        }
    };

    private final AdapterView.OnItemClickListener userClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SimpleUser user = (SimpleUser) parent.getItemAtPosition(position);
            ProfileActivity.start(getActivity(), user);
        }
    };

    /**
     * Only enqueues the job; the report itself is shown by onHandle when a
     * PurchaseEvent.OnGetBoostReport arrives over EventBus.
     */
    private final CardFooter.BoostReportListener boostReportListener = new CardFooter.BoostReportListener() {
        @Override
        public void onBoostReport(String reportId) {
            MyApplication.enqueueJob(new GetBoostReportJob(reportId));
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same grey is used as the cache colour hint in the posts tab, whose list background
        // is transparent, so cards sit on this window colour.
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(0xffe6e6e6));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_view_profile, container, false);
        listView = (EndlessListView) rootView.findViewById(R.id.listView);
        progressBar = (ContentLoadingProgressBar) rootView.findViewById(R.id.progressbar);

        // Inflated against listView without attaching so it gets list layout params; it is added
        // as a header before setAdapter is first called.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_profile_header, listView, false);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
        }

        profileImage = (CircularImageView) headerView.findViewById(R.id.profileImage);
        profileName = (TextView) headerView.findViewById(R.id.profileName);
        profileTagLine = (TextView) headerView.findViewById(R.id.profileTagLine);
        followCheckBox = (CheckBox) headerView.findViewById(R.id.follow);

        profileTabs = (ProfileTabStrip) headerView.findViewById(R.id.tabs);
        profileTabs.setOnTabChangeListener(this);
        listView.setOnLoadMoreListener(loadMoreListener);
        listView.addHeaderView(headerView);

        String jsonString = null;
        if (getArguments() != null) {
            jsonString = getArguments().getString("view_profile");
        }
        // A missing bundle, a missing key and an empty string all lead to the own-profile branch.
        if (TextUtils.isEmpty(jsonString)) {
            // user's own profile
            isOwnProfile = true;
            profileUser = AgmoUser.getInstance(getActivity()).getUser();

        } else {
            // viewing other's profile
            User simpleUser = SimpleUser.fromJson(jsonString).toUser();
            User loginUser = AgmoUser.getInstance(getActivity()).getUser();
            // Compares ids only, so a stale SimpleUser of the logged-in user still opens the full
            // own profile from AgmoUser.
            if (simpleUser.getUserId().equals(loginUser.getUserId())) {
                // the profile passed in is our own
                isOwnProfile = true;
                profileUser = loginUser;
            } else {
                // profileUser stays unset here; the else branch further down assigns it from the
                // same JSON before anything reads it.
                isOwnProfile = false;
            }
        }

        if (isOwnProfile) {
            postAdapter = new HappeningAdapter(getActivity(), new ArrayList<Post>(), true);

        } else {
            postAdapter = new HappeningAdapter(getActivity(), new ArrayList<Post>(), false);
        }
        postAdapter.dismissPollVisibility = false;
        postAdapter.boostReportListener = boostReportListener;
        listView.setAdapter(postAdapter);

        // For the own profile the data comes from AgmoUser and is refreshed in the background;
        // ownProfileReceiver rebinds from AgmoUser when a "refresh_profile" broadcast arrives.
        if (isOwnProfile) {
            profileUser = AgmoUser.getInstance(getActivity()).getUser();
            ProfileService.startRefresh(getActivity());
            setHasOptionsMenu(true);
        } else {
            // The SimpleUser converted to a User is used for the first bind, and the full User
            // from fetchUser replaces it when the callback succeeds.
            profileUser = SimpleUser.fromJson(jsonString).toUser();
            UserController.fetchUser(getActivity(), new NetworkCallback() {
                @Override
                public void onCompleted(Exception e, Object result) {
                    User user = (User) result;

                    // The callback can complete after the fragment has been detached, when
                    // getActivity() would be null, so nothing is touched unless it is still added.
                    if (ProfileFragment.this.isAdded()) {
                        if (e != null) {
                            ErrorUtil.showError(getActivity(), e);
                            return;
                        }
                        // The menu is enabled only after a successful fetch, so
                        // onCreateOptionsMenu reads the block flag of the fully loaded user.
                        setHasOptionsMenu(true);
                        // reload the tabs when the following state changed
                        if (profileUser.isIsFollowing() != user.isIsFollowing()) {
                            // profileUser is swapped before notifyTabChanged so anything it
                            // triggers sees the new follow state; a private profile's posts tab
                            // depends on it.
                            profileUser = user;
                            profileTabs.notifyTabChanged();
                        }
                        profileUser = user;
                        bindProfile(user);
                        if (!isOwnProfile) {
                            followCheckBox.setVisibility(View.VISIBLE);
                            if (user.isIsBlock()) {
                                Crouton.makeText(getActivity(), "You have blocked this user previously.", Style.INFO).show();
                            }
                        }
                        // Rebuilds the menu so the block item's title matches the fetched
                        // isIsBlock value.
                        getActivity().supportInvalidateOptionsMenu();
                    }
                }
            }, profileUser.getUserId());
        }

        // Binds immediately with whatever profileUser holds, so the header is filled before any
        // network reply.
        bindProfile(profileUser);

        // A fresh start loads the posts tab; after a restore, onViewStateRestored reloads
        // whichever tab the restored strip has selected instead.
        if (savedInstanceState == null) {
            onTabSelected(0);
        }
        photoPicker = PhotoPickerHelper.getInstance(this);
        return rootView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            refreshCurrentTab();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so a boost report that arrives while the fragment is
        // stopped opens no dialog.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        // Each registration here is matched in onPause; unregistering the profile receiver that
        // was never registered is a no-op in LocalBroadcastManager.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.registerReceiver(addOptionReceiver, new IntentFilter("com.zennerix.action.ADD_OPTION"));
        manager.registerReceiver(postDeletedReceiver, new IntentFilter("com.zennerix.action.REFRESH"));
        photoPicker = PhotoPickerHelper.getInstance(this);
        if (isOwnProfile) {
            manager.registerReceiver(ownProfileReceiver, new IntentFilter("refresh_profile"));
        } else {
            manager.registerReceiver(followersReceiver, new IntentFilter("action_update_followers"));
        }

        // Lets PostHolder or FollowHolder replace items in the visible tab's list before the
        // adapters are notified; the following and followers adapters exist here only if their tab
        // was opened, which is what selecting it does.
        int selectedTab = profileTabs.getSelectedTab();
        if (selectedTab == 0) {
            if (profileUser != null) {
                PostHolder.replaceWithCached(postAdapter.posts);
            }
        } else if (selectedTab == 1) {
            FollowHolder.replaceWithCached(followingAdapter.users);
            followingAdapter.notifyDataSetChanged();
        } else if (selectedTab == 2) {
            FollowHolder.replaceWithCached(followersAdapter.users);
            followersAdapter.notifyDataSetChanged();
        }
        if (postAdapter != null) {
            postAdapter.notifyDataSetChanged();
        }
        // super.onResume runs after the receivers are registered and the lists are refreshed.
        super.onResume();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.unregisterReceiver(ownProfileReceiver);
        manager.unregisterReceiver(addOptionReceiver);
        manager.unregisterReceiver(postDeletedReceiver);
        manager.unregisterReceiver(followersReceiver);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile, menu);
        // The own profile hides report and block; another user's profile hides edit, and the block
        // item's title reflects the current isIsBlock flag.
        if (isOwnProfile) {
            menu.findItem(R.id.report_user).setVisible(false);
            menu.findItem(R.id.block_user).setVisible(false);
        } else {
            menu.findItem(R.id.edit).setVisible(false);
            MenuItem blockItem = menu.findItem(R.id.block_user);
            if (profileUser.isIsBlock()) {
                blockItem.setTitle("Unblock user");
            } else {
                blockItem.setTitle("Block user");
            }

        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as handled, and only the default case defers to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.report_user:
                new ReportUserDialog(getActivity(), profileUser.getUserId()).show();
                break;
            case R.id.edit:
                EditProfileActivity.start(getActivity());
                break;
            case R.id.refresh:
                refreshCurrentTab();
                break;
            case R.id.block_user:
                // Indeterminate and not cancelable, so the user waits until the block call
                // returns.
                final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", "Please wait a moment...", true, false);
                UserController.setUserBlocked(getActivity(), new NetworkCallback() {
                    @Override
                    public void onCompleted(Exception e, Object result) {
                        dialog.hide();
                        if (e != null) {
                            ErrorUtil.showError(getActivity(), e);
                            return;
                        }
                        // The local flag flips only after the server call succeeds; the request
                        // sends the opposite of the current flag, and the message is chosen after
                        // the flip.
                        profileUser.setIsBlock(!profileUser.isIsBlock());
                        refreshCurrentTab();
                        getActivity().supportInvalidateOptionsMenu();
                        String msg = profileUser.isIsBlock() ? "User is now blocked" : "Unblocked user";
                        Crouton.makeText(getActivity(), msg, Style.INFO).show();
                    }
                }, profileUser.getUserId(), !profileUser.isIsBlock());
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * The parameter shadows the field, but isOwnProfile and the views come from the fragment.
     */
    private void bindProfile(User profileUser) {
        String imageUrl = profileUser.getUserProfile().getPhotoUrl();
        if (TextUtils.isEmpty(imageUrl)) {
            profileImage.setImageDrawable(getResources().getDrawable(R.drawable.profilepic_ph));
        } else if (!imageUrl.equals((String) profileImage.getTag())) {
            ImageLoader.getInstance().displayImage(imageUrl, profileImage);
            profileImage.setTag(imageUrl);
            profileImage.setOnCircularClickListener(new CircularImageView.onCircularClickListener() {
                @Override
                public void onCircularClick(View v) {
                    String imageUrl = (String) v.getTag();
                    // The photo viewer opens with a scale-up animation from the tapped view's full
                    // bounds.
                    Bundle animOptions = ActivityOptionsCompat.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle();
                    ProfilePhotoViewActivity.start(getActivity(), imageUrl, animOptions);
                }
            });
        }
        profileName.setText(profileUser.getUserProfile().getName());

        String tag = profileUser.getUserProfile().getTagLine();
        // The placeholder prompt appears only on the own profile; another user's empty tagline
        // stays empty.
        if (TextUtils.isEmpty(tag) && isOwnProfile) {
            tag = "Tap \"Edit Profile\" to set a tagline";
        }
        profileTagLine.setText(tag);

        if (!isOwnProfile) {
            // The listener is detached while the state is set in code, so setChecked does not fire
            // followCheckedListener and send a follow request; it is reattached below.
            followCheckBox.setOnCheckedChangeListener(null);
            // Checked means following or a request pending; for example a private user with a sent
            // request shows as checked with "Requested".
            followCheckBox.setChecked(profileUser.isIsFollowing() || profileUser.isIsFollowRequestSent());
            if (followCheckBox.isChecked()) {
                if (profileUser.isIsFollowRequestSent()) {
                    followCheckBox.setText("Requested");
                } else {
                    followCheckBox.setText("Following");
                }
                setFooterVisible(false);
            } else {
                followCheckBox.setText("Follow");
                // An unfollowed private profile gets the footer; for an unfollowed public one the
                // footer is left as it is.
                if (profileUser.isIsPrivate()) {
                    setFooterVisible(true);
                }
            }
            followCheckBox.setOnCheckedChangeListener(followCheckedListener);
            followCheckBox.setTag(profileUser);
        }

        // Counts are passed in the order posts, followers, followings.
        profileTabs.setTabCounts(profileUser.getTotalPosts(), profileUser.getTotalFollowers(), profileUser.getTotalFollowings());
        profileTabs.updateCounts();
    }

    /**
     * Re-runs onTabSelected for the current tab, which clears its adapter and reloads it from
     * offset 0.
     */
    final void refreshCurrentTab() {
        onTabSelected(profileTabs.getSelectedTab());
    }

    @Override
    public final void onTabSelected(int i) {
        // Reset on every tab switch; each loader then sets it from the size of the page it got
        // back.
        listView.footerAdded = true;
        switch (i) {
            case 0:
                // Emptying the adapter makes loadPosts request offset 0 and take its replacePosts
                // branch.
                postAdapter.clearAll();
                // a private profile we don't follow shows only the footer
                if (!isOwnProfile && profileUser.isIsPrivate() && !profileUser.isIsFollowing()) {
                    setFooterVisible(true);
                    // With no adapter the list shows only its header and the footer.
                    listView.setAdapter(null);
                } else {
                    listView.setAdapter(postAdapter);
                    listView.setOnItemClickListener(postClickListener);
                    loadPosts();
                    setFooterVisible(false);
                }
                postAdapter.notifyDataSetChanged();
                // Cards are separated by empty space: no divider drawable, but a divider height
                // and matching bottom padding, with clipToPadding off so the last card can scroll
                // into that padding.
                int divider = getResources().getDimensionPixelSize(R.dimen.list_card_divider_height);
                listView.setDivider(null);
                listView.setDividerHeight(divider);
                listView.setPadding(0, 0, 0, divider);
                listView.setDrawSelectorOnTop(true);
                listView.setVerticalScrollBarEnabled(false);
                listView.setVerticalFadingEdgeEnabled(false);
                listView.setCacheColorHint(0xffe6e6e6);
                listView.setClipToPadding(false);
                listView.setBackgroundColor(Color.TRANSPARENT);
                listView.setSelector(R.drawable.card_bg_selector_padded);
                break;

            case 1:
                // The footer is removed only when the profile is not followed; otherwise it stays
                // as it was.
                if (!profileUser.isIsFollowing()) {
                    setFooterVisible(false);
                }
                // Created on first use and reused, then cleared so loadFollowers starts at offset
                // 0 and replaces the contents.
                if (followingAdapter == null) {
                    followingAdapter = new ProfileFollowAdapter(getActivity(), new ArrayList<>());
                }
                followingAdapter.clear();
                followingAdapter.notifyDataSetChanged();
                listView.setAdapter(followingAdapter);
                listView.setOnItemClickListener(userClickListener);
                styleListDivider();
                // This tab fills followingAdapter with the result of
                // UserController.fetchFollowers.
                loadFollowers();
                break;

            case 2:
                if (!profileUser.isIsFollowing()) {
                    setFooterVisible(false);
                }
                if (followersAdapter == null) {
                    followersAdapter = new ProfileFollowAdapter(getActivity(), new ArrayList<>());
                }
                followersAdapter.clear();
                followersAdapter.notifyDataSetChanged();
                listView.setAdapter(followersAdapter);
                listView.setOnItemClickListener(userClickListener);
                styleListDivider();
                // This tab fills followersAdapter with the result of
                // UserController.fetchFollowing.
                loadFollowing();
                break;
        }
    }

    private void styleListDivider() {
        // Reads the listDivider resource id from the Pollbook_Main style and wraps its decoded
        // bitmap as the divider; the TypedArray is recycled once the id is read.
        final TypedArray typedArray = getActivity().getTheme().obtainStyledAttributes(R.style.Pollbook_Main, new int[]{android.R.attr.listDivider});
        int resId = typedArray.getResourceId(0, 0);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        typedArray.recycle();

        // Horizontal dpi over the 160 dpi baseline gives one density-independent pixel; for
        // example xdpi 320 gives 2 px and xdpi 240 gives 1.5, which rounds to 2.
        int defaultDividerHeight = Math.round(getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT * 1f);
        listView.setDivider(drawable);
        listView.setDividerHeight(defaultDividerHeight);
        // Undoes the padding, colours and selector that the posts tab applied.
        listView.setPadding(0, 0, 0, 0);
        listView.setCacheColorHint(Color.WHITE);
        listView.setBackgroundColor(Color.WHITE);
        listView.setSelector(R.drawable.selectable_background_pollbook);
    }

    /**
     * Updates the UI and local counts before the server call completes; bindProfile is called at
     * the end with the listener detached, so it does not re-enter this handler.
     */
    private final CompoundButton.OnCheckedChangeListener followCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean toFollow) {
            User loginUser = AgmoUser.getInstance(getActivity()).getUser();
            // Both counts are copied into locals, changed, clamped at zero and written back to the
            // two User objects.
            int myFollowings = loginUser.getTotalFollowings();
            int followers = profileUser.getTotalFollowers();

            // For a private profile, checking sends a request without counting it yet; unchecking
            // either withdraws a pending request or unfollows, told apart by the button text that
            // bindProfile set.
            if (profileUser.isIsPrivate()) {
                // user request to follow
                boolean isWithdraw = false;
                if (toFollow) {
                    button.setText("Requested");
                } else {
                    if (button.getText().equals("Requested")) {
                        isWithdraw = true;
                        button.setText("Follow");
                    } else {
                        button.setText("Follow");
                        // Only an actual unfollow lowers the counts; for example 10 followers and
                        // 4 followings become 9 and 3, and a count already at 0 stays 0.
                        myFollowings--;
                        followers--;
                        if (myFollowings < 0) {
                            myFollowings = 0;
                        }
                        if (followers < 0) {
                            followers = 0;
                        }
                    }
                    // isFollowing is cleared only when unchecking; checking leaves it alone
                    // because the request is still pending.
                    profileUser.setIsFollowing(toFollow);
                }
                // The request flag tracks the checkbox: true after checking, false after either
                // kind of unchecking.
                profileUser.setIsFollowRequestSent(toFollow);

                profileUser.setTotalFollowers(followers);
                loginUser.setTotalFollowings(myFollowings);

                // A withdrawal goes through RequestUserService as a declined request; a new
                // request or an unfollow goes through FollowUserService.
                if (!isWithdraw) {
                    FollowUserService.startFollowing(getActivity(), toFollow, profileUser.getUserId());
                } else {
                    RequestUserService.respondToUserRequest(getActivity(), false, profileUser.getUserId(), true);
                }
                // The changed user goes into FollowHolder, and bindProfile redraws the label,
                // footer and counts from the flags just set.
                FollowHolder.addUser(profileUser);
                bindProfile(profileUser);

                // After unchecking, the tab is reloaded, since a private profile's posts tab then
                // shows only the footer.
                if (!toFollow) {
                    refreshCurrentTab();
                }
            } else {
                // A public profile follows immediately, so the counts move by one in each
                // direction and are clamped at zero.
                if (toFollow) {
                    button.setText("Following");
                    ++myFollowings;
                    ++followers;
                } else {
                    button.setText("Follow");
                    --myFollowings;
                    --followers;
                }

                if (myFollowings < 0) {
                    myFollowings = 0;
                }

                if (followers < 0) {
                    followers = 0;
                }
                profileUser.setIsFollowing(toFollow);
                profileUser.setTotalFollowers(followers);
                loginUser.setTotalFollowings(myFollowings);

                FollowUserService.startFollowing(getActivity(), toFollow, profileUser.getUserId());
                FollowHolder.addUser(profileUser);
                bindProfile(profileUser);

                if (!toFollow) {
                    refreshCurrentTab();
                }
            }
        }//onCheckedChanged
    };

    /**
     * The footer is inflated once and reused; it is added as non-selectable.
     */
    private void setFooterVisible(boolean visible) {
        if (footerView == null) {
            footerView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_profile_footer, listView, false);
        }
        // Removed first in both cases, so the footer is never added twice.
        listView.removeFooterView(footerView);
        if (visible) {
            listView.addFooterView(footerView, null, false);
        }
    }

    /**
     * Acts only while the posts tab is selected and the fragment is added, re-notifying the tab
     * strip so that tab can change when the follow state changes.
     */
    private final BroadcastReceiver followersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ProfileFragment.this.isAdded()) {
                if (profileTabs.getSelectedTab() == 0) {
                    profileTabs.notifyTabChanged();
                }
            }
        }
    };

    private final BroadcastReceiver ownProfileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the activity because the broadcast can arrive while no activity is attached.
            if (ProfileFragment.this.getActivity() != null) {
                if (ProfileFragment.this.isOwnProfile) {
                    profileUser = AgmoUser.getInstance(getActivity()).getUser();
                    bindProfile(profileUser);
                }
            }
        }
    };

    private final BroadcastReceiver postDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ProfileFragment.this.getActivity() != null) {
                if (ProfileFragment.this.isOwnProfile) {
                    // The same action is shared, but only broadcasts flagged with
                    // from_delete_service remove a post here.
                    if (intent.getBooleanExtra("from_delete_service", false)) {
                        String postId = intent.getStringExtra("POST_DELETED");
                        postAdapter.removePost(postId);
                        // also update counter
                        User user = AgmoUser.getInstance(getActivity()).getUser();
                        // The post count is read back from the tab strip and reduced by one; for
                        // example "12" becomes 11, while followers and followings come from
                        // AgmoUser.
                        final int nowPosts = Integer.parseInt(profileTabs.getCurrentPostCount()) - 1;
                        profileTabs.setTabCounts(nowPosts, user.getTotalFollowers(), user.getTotalFollowings());
                        profileTabs.updateCounts();
                    }
                }
            }
        }
    };

    private final EndlessListView.OnLoadMoreListener loadMoreListener = new EndlessListView.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // Each case calls the same loader as its tab in onTabSelected, so each next page goes
            // to the adapter that tab shows.
            switch (profileTabs.getSelectedTab()) {
                case 0:
                    loadPosts();
                    break;
                case 1:
                    loadFollowers();
                    break;
                case 2:
                    loadFollowing();
                default:
                    break;
            }
        }
    };

    private void loadPosts() {
        // The offset passed at the end is the number of posts already shown, for example 0 after
        // clearAll and 15 after one full page.
        String token = AgmoUser.getInstance(getActivity()).getAccessToken();
        UserController.fetchPosts(getActivity(), new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {
                List<Post> posts = (List<Post>) result;
                // The result is cast before the error check but used only after it; the bar is
                // hidden and loading finished either way.
                progressBar.hide();
                listView.finishLoading();
                if (e != null) {
                    ErrorUtil.showError(getActivity(), e);
                    return;
                }
                // A full page of 15 or more leaves paging on; a shorter page, such as 7, means the
                // end was reached.
                listView.footerAdded = posts.size() >= 15;

                // An empty adapter means a first page, which replaces the contents; later pages
                // are appended, and all are merged into PostHolder.
                if (postAdapter.isEmpty()) {
                    postAdapter.replacePosts(posts);
                } else {
                    postAdapter.appendPosts(posts);
                }
                PostHolder.merge(posts);
            }
        }, token, profileUser.getUserId(), postAdapter.getCount());
    }

    private void loadFollowers() {
        // The spinner appears only for a first page; later pages rely on the list's own loading
        // state.
        if (followingAdapter.isEmpty()) {
            progressBar.show();
        }
        UserController.fetchFollowers(getActivity(), new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {
                ArrayList<SimpleUser> users = (ArrayList<SimpleUser>) result;
                progressBar.hide();
                listView.finishLoading();
                if (e != null) {
                    ErrorUtil.showError(getActivity(), e);
                    return;
                }
                // The same page-size rule as loadPosts decides whether paging continues.
                listView.footerAdded = users.size() >= 15;

                if (followingAdapter.isEmpty()) {
                    followingAdapter.replaceAll(users);
                } else {
                    followingAdapter.addAll(users);
                }
                FollowHolder.merge(users);
            }
        }, profileUser.getUserId(), followingAdapter.getCount());
    }

    private void loadFollowing() {
        // As in loadFollowers, the spinner shows only while the adapter is empty.
        if (followersAdapter.isEmpty()) {
            progressBar.show();
        }
        UserController.fetchFollowing(getActivity(), new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {
                ArrayList<SimpleUser> users = (ArrayList<SimpleUser>) result;
                progressBar.hide();
                listView.finishLoading();
                if (e != null) {
                    ErrorUtil.showError(getActivity(), e);
                    return;
                }
                listView.footerAdded = users.size() >= 15;

                if (followersAdapter.isEmpty()) {
                    followersAdapter.replaceAll(users);
                } else {
                    followersAdapter.addAll(users);
                }
                FollowHolder.merge(users);
            }
        }, profileUser.getUserId(), followersAdapter.getCount(), 15);
    }

    private final AddOptionsDialog.onSubmitListener submitListener = new AddOptionsDialog.onSubmitListener() {
        @Override
        public final void onSubmit(Choice choice) {
            // Reads selectedPostId at submit time, so the choice goes to whichever post the latest
            // add-option broadcast named.
            AddChoiceService.enqueue(getActivity(), selectedPostId, choice);
        }
    };

    private final BroadcastReceiver addOptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing card_type extra is treated as a text post and opens the text dialog.
            int postLayoutCode = intent.getIntExtra("card_type", AgmoEnum.PostLayout.TEXT.code);
            AgmoEnum.PostLayout postLayoutType = AgmoEnum.PostLayout.fromCode(postLayoutCode);
            selectedPostId = intent.getStringExtra("post_id");
            switch (postLayoutType) {
                case PHOTO:
                    Bundle extras = new Bundle(1);
                    extras.putBoolean("single", true);
                    // The picker is asked for a single image; its result comes back through
                    // onActivityResult to PhotoPickerHelper, which calls onPhotoPicked.
                    photoPicker.startPicker(ProfileFragment.this, GalleryAlbumActivity.class, extras);
                    break;
                case TEXT:
                    AddOptionsDialog addOptionsDialog;
                    addOptionsDialog = new AddOptionsDialog(getActivity(), submitListener);
                    addOptionsDialog.showTextInput();
                    addOptionsDialog.show();
                    break;
                case USER:
                    String postJson = intent.getStringExtra("post");
                    Post post = Post.fromJson(postJson);
                    // The users already tagged in the post's choices are handed to the tag screen;
                    // its result is matched on request code 234 in onActivityResult.
                    List<SimpleUser> simpleUsers = Utils.collectTagUsers(post.getChoices());
                    Intent tagIntent = ChoicesTagActivity.createTaggedListIntent(getActivity(), simpleUsers);
                    startActivityForResult(tagIntent, 234);
                    break;
            }
        }//onReceive
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the photo picker first; only request 234 with RESULT_OK is handled
        // here.
        PhotoPickerHelper.getInstance(this).onActivityResult(requestCode, resultCode, data);
        if (requestCode == 234 && resultCode == Activity.RESULT_OK) {
            String json = data.getStringExtra("extras");
            // The "extras" JSON is a list of SimpleUser, so a TypeToken supplies the generic type
            // to Gson.
            List<SimpleUser> simpleUsers = Utils.getGson().fromJson(json,
                    new TypeToken<ArrayList<SimpleUser>>() {
                    }.getType());
            final int size = simpleUsers.size();
            // One Choice per tagged user, each with a one-element tag list, is queued separately;
            // for example 3 users queue 3 choices for selectedPostId.
            for (int i = 0; i < size; i++) {
                SimpleUser simpleUser = simpleUsers.get(i);
                List<SimpleUser> simpleUserList = new ArrayList<>(1);
                simpleUserList.add(simpleUser);
                Choice choice = new Choice();
                choice.setTagUsers(simpleUserList);
                AddChoiceService.enqueue(getActivity(), selectedPostId, choice);
            }
        }
    }

    @Override
    public final void onPhotoPicked(Intent intent) {
        // The picked image's URI string is shown in the dialog, and submitting it goes through
        // submitListener.
        Uri uri = intent.getData();
        String uriPath = uri.toString();
        AddOptionsDialog addOptionsDialog = new AddOptionsDialog(getActivity(), submitListener);
        addOptionsDialog.showImageOption(uriPath);
        addOptionsDialog.show();
    }

    @Override
    public final void onPhotoCancelled() {
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHandle(PurchaseEvent.OnGetBoostReport event) {
        PurchaseFeature feature = event.feature;
        ViewBoostReportFragment fragment = new ViewBoostReportFragment();
        fragment.feature = feature;
        fragment.show(getFragmentManager(), "boostReport");
    }
}
