/*
 * Shows the post wall as a paged list with pull-to-refresh and a quick-return header, either for
 * the main timeline or, when built by newGroupInstance, for one group's posts. loadPosts sends
 * every page request to postsCallback, which replaces the list on the first page or a refresh and
 * appends later pages, using the number of held posts as the next offset. Local broadcasts,
 * received only between onResume and onPause, trigger reloads, removals and the adding of choices
 * to a post, whose id is kept in selectedPostId across picker round trips and instance state.
 * EventBus events, received between onStart and onStop, deliver hide-post, boost report and reward
 * results on the main thread. On the main timeline it also walks the user through a chain of
 * one-time tutorials.
 */
package com.zennerix.ui.wall;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norrolor.AgmoEnum;
import com.norrolor.AgmoUser;
import com.norrolor.ErrorUtil;
import com.norrolor.PhotoPickerHelper;
import com.norrolor.PrefUtil;
import com.norrolor.Utils;
import com.norrolor.widget.CardFooter;
import com.norrolor.widget.CardSuggestion;
import com.norrolor.widget.EndlessListView;
import com.norrolor.widget.ExtendedSwipeRefreshLayout;
import com.norrolor.widget.TutorialHelper;
import com.google.gson.reflect.TypeToken;
import com.manuelpeinado.quickreturnheader.QuickReturnHeaderHelper;
import com.zennerix.MyApplication;
import com.zennerix.R;
import com.zennerix.controller.GroupController;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.controller.PostController;
import com.zennerix.event.HidePostEvent;
import com.zennerix.event.PurchaseEvent;
import com.zennerix.event.RewardNotificationEvent;
import com.zennerix.job.GetBoostReportJob;
import com.zennerix.job.GetRewardNotificationJob;
import com.zennerix.job.HidePostJob;
import com.zennerix.model.Choice;
import com.zennerix.model.Post;
import com.zennerix.model.PurchaseFeature;
import com.zennerix.model.RewardNotification;
import com.zennerix.model.SimpleUser;
import com.zennerix.services.AddChoiceService;
import com.zennerix.ui.MainActivity;
import com.zennerix.ui.dialog.AddOptionsDialog;
import com.zennerix.ui.gallery.GalleryAlbumActivity;
import com.zennerix.ui.post.ChoicesTagActivity;
import com.zennerix.ui.post.PostFollowerActivity;
import com.zennerix.ui.search.SearchActivity;
import com.zennerix.ui.suggestion.UserSuggestionActivity;
import com.zennerix.util.PostHolder;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class HappeningFragment extends Fragment implements PhotoPickerHelper.onPhotoSelected {

    /**
     * Set in onCreateView; its refreshing state decides whether postsCallback clears the list and
     * whether friend suggestions are held back.
     */
    ExtendedSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds the loaded posts; the size of its posts list is the offset for the next page.
     */
    HappeningAdapter adapter;
    private EndlessListView postList;
    private TextView emptyView;
    private ContentLoadingProgressBar progressBar;
    private Menu optionsMenu;
    private PhotoPickerHelper photoPicker;
    /**
     * Post that new choices are added to; addOptionReceiver sets it, the post_id key keeps it
     * across recreation, and it is read when a choice is submitted or tagged users come back.
     */
    private String selectedPostId;
    /**
     * Null or empty for the main timeline; set from the group_id argument in onCreate, it switches
     * loading, header buttons and tutorials to group mode.
     */
    private String groupId;
    /**
     * Offset of the most recent loadPosts request.
     */
    private int loadOffset;

    /**
     * Opens the detail screen for a tapped post; rows whose item is not a Post are ignored.
     */
    private final AdapterView.OnItemClickListener postItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    Object item = parent.getItemAtPosition(position);
                    if (item instanceof Post) {
                        Post post = (Post) item;
                        HappeningDetailActivity.start(getActivity(), post.getPostId(), false);
                    }
                }
            };

    private final View.OnClickListener exploreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ExploreActivity.start(getActivity());
        }
    };

    /**
     * Asks for a boost report in the background; when an OnGetBoostReport event arrives, onHandle
     * shows it in a dialog.
     */
    private final CardFooter.BoostReportListener
            boostReportListener = boostReportId -> MyApplication.enqueueJob(new GetBoostReportJob(boostReportId));

    /**
     * The confirmation dialog appears until the user taps OK once; OK records that and hides the
     * post, while dismissing it any other way hides nothing, so the dialog returns next time. The
     * outcome arrives as a HidePostSuccess or HidePostFailed event.
     */
    private HidePostListener hidePostListener = new HidePostListener() {
        @Override
        public final void onHidePost(final String postId) {
            if (!PrefUtil.isPollMessageHidden(getActivity())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.hide_poll_message));
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PrefUtil.hidePollMessage(getActivity());
                                MyApplication.getInstance().jobManager.addJob(new HidePostJob(postId));
                                dialog.dismiss();
                            }
                        });
                builder.show();
            } else {
                MyApplication.getInstance().jobManager.addJob(new HidePostJob(postId));
            }
        }
    };

    /**
     * Receives every page from loadPosts, for first loads, refreshes and load-more alike. It
     * resets the loading UI before looking at the error, so the list can load again after a failed
     * request.
     */
    private final NetworkCallback<List<Post>> postsCallback = new NetworkCallback<List<Post>>() {
        @Override
        public void onCompleted(Exception e, List<Post> result) {

            // Skips all UI work once the fragment is being removed or no longer has an activity.
            if (!isRemoving()) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // A refresh keeps the old posts on screen until the new page arrives; clearing
                    // them here empties the held list, so the page below replaces rather than
                    // appends.
                    if (swipeRefreshLayout.isRefreshing()) {
                        adapter.clearAll();
                    }

                    progressBar.hide();
                    swipeRefreshLayout.setEnabled(true);
                    postList.setEnableLoadMore(true);
                    swipeRefreshLayout.setRefreshing(false);
                    postList.finishLoading();
                    if (e != null) {
                        ErrorUtil.showError(activity, e);
                    } else {
                        // A page of 15 or more posts keeps the load-more footer; a page of 14
                        // means the end was reached and the footer is dropped.
                        postList.footerAdded = result.size() >= 15;

                        // Stays true for an empty page as well, since the loop never runs, so an
                        // empty first page on the main timeline also opens the user suggestions.
                        boolean onlySponsored = true;
                        for (Post post : result) {
                            if (AgmoEnum.PostTarget.SPONSORED.code != post.getPostTarget()) {
                                onlySponsored = false;
                                break;
                            }
                        }

                        // No posts held means this is the first page or a refresh. The
                        // tutorials below run only when a later page is appended.
                        if (adapter.posts.isEmpty()) {
                            adapter.replacePosts(result);
                            if (TextUtils.isEmpty(groupId) && onlySponsored) {
                                // Always show Suggested users if all posts are Sponsored
                                UserSuggestionActivity.start(activity);
                            }
                        } else {
                            adapter.appendPosts(result);

                            // Tutorials run only on the main timeline and only until onResume
                            // records them as done through PrefUtil.
                            if (TextUtils.isEmpty(groupId)
                                    && !PrefUtil.isTutorialShown(activity)) {
                                // If the welcome tutorial was already seen, go straight to the
                                // happening tutorial; otherwise welcome comes first and its
                                // dismiss listener chains to it.
                                if (TutorialHelper.isShown(getActivity(), "welcome")) {
                                    showHappeningTutorial();
                                } else {
                                    // The menu drawer is locked while the welcome tutorial is up and
                                    // unlocked when it is dismissed, when the next tutorial starts.
                                    // The notification drawer keeps the mode MainActivity gives it.
                                    if (getActivity() instanceof MainActivity) {
                                        MainActivity mainActivity = (MainActivity) getActivity();
                                        if (mainActivity.drawerLayout != null) {
                                            mainActivity.drawerLayout.setDrawerLockMode(android.support.v4.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED, android.view.Gravity.START);
                                        }
                                    }
                                    TutorialHelper.showWelcome(getActivity(),
                                            new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).drawerLayout != null) {
                                                        ((MainActivity) getActivity()).drawerLayout.setDrawerLockMode(android.support.v4.widget.DrawerLayout.LOCK_MODE_UNLOCKED, android.view.Gravity.START);
                                                    }
                                                    showHappeningTutorial();
                                                }
                                            });

                                }
                            }
                        }

                        // Friend suggestions that arrived during a refresh are applied only now,
                        // after the adapter was cleared and refilled.
                        if (pendingSuggestedUsers != null) {
                            adapter.setSuggestions(pendingSuggestedUsers, swipeListener);
                            pendingSuggestedUsers = null;
                        }

                        // The empty view follows what the adapter holds after this page.
                        emptyView.setVisibility(adapter.isEmpty()? View.VISIBLE : View.GONE);
                        // Passes the page to PostHolder, whose cached posts onResume and
                        // refreshReceiver later swap into the list.
                        PostHolder.merge(result);
                    }
                }
            }
        }
    };

    /**
     * Composing targets the current group when one is set, else the main timeline.
     */
    private final View.OnClickListener writePostClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!TextUtils.isEmpty(groupId)) {
                PostFollowerActivity.startForGroup(getActivity(), groupId);
            } else {
                PostFollowerActivity.start(getActivity());
            }
        }
    };

    public static Fragment newInstance() {
        return new HappeningFragment();
    }

    /**
     * The group id travels as the group_id argument so it survives recreation; onCreate reads it
     * back.
     */
    public static Fragment newGroupInstance(String groupId) {
        Bundle bundle = new Bundle(1);
        bundle.putString("group_id", groupId);
        HappeningFragment fragment = new HappeningFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Walks the children from last to first and recurses into nested view groups; it stops at the
     * first ImageButton found directly in the group being scanned and returns null when the tree
     * holds none.
     */
    private static View findImageButton(ViewGroup parent) {
        View result = null;
        int childNum = parent.getChildCount() - 1;
        for (int i = childNum; i >= 0; i--) {
            View v = parent.getChildAt(i);
            if (v instanceof ViewGroup) {
                result = findImageButton((ViewGroup) v);
            } else if (v instanceof ImageButton) {
                result = v;
                break;
            }
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the host window's background to a fixed solid colour.
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(-1644826));

        // No arguments, as with newInstance, leaves groupId null and selects the main timeline.
        if (getArguments() != null) {
            groupId = getArguments().getString("group_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        AppCompatActivity activity = ((AppCompatActivity)getActivity());
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // Turns off any custom action bar view so the standard title bar shows.
            actionBar.setDisplayShowCustomEnabled(false);
        }

        // Builds the list layout with a header that hides and comes back as the list scrolls.
        QuickReturnHeaderHelper quickHelper = new QuickReturnHeaderHelper(getActivity(), R.layout.happenings_listview, R.layout.list_header);

        View rootView = quickHelper.createView();
        View headerView = quickHelper.getHeaderView();
        headerView.findViewById(R.id.write_post).setOnClickListener(writePostClickListener);
        View explorePostButton = headerView.findViewById(R.id.explore_post);

        // Explore is offered only on the main timeline.
        if (TextUtils.isEmpty(groupId)) {
            explorePostButton.setVisibility(View.VISIBLE);
            explorePostButton.setOnClickListener(exploreClickListener);
        } else {
            explorePostButton.setVisibility(View.GONE);
        }

        headerView.findViewById(R.id.search_box).setOnClickListener(v -> SearchActivity.start(getActivity()));

        postList = (EndlessListView) rootView.findViewById(android.R.id.list);
        emptyView = (TextView) rootView.findViewById(R.id.empty);
        progressBar = (ContentLoadingProgressBar) rootView.findViewById(R.id.progressbar);
        swipeRefreshLayout = (ExtendedSwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
        // Load-more is switched off so a page request cannot overlap the refresh, and
        // postsCallback switches it back on. A refresh also asks again for a reward notification.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            postList.setEnableLoadMore(false);
            postList.footerAdded = true;
            loadPosts(0);
            requestRewardNotification();
        });

        Resources resources = getResources();
        swipeRefreshLayout.setProgressViewOffset(false,
                resources.getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin),
                resources.getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin));
        swipeRefreshLayout.setColorSchemeResources(R.color.pollbook_green);

        // The adapter starts empty; the first page fills it through postsCallback.
        adapter = new HappeningAdapter(getActivity(), new ArrayList<Post>(), false);
        adapter.hidePostListener = hidePostListener;
        adapter.boostReportListener = boostReportListener;
        postList.setAdapter(adapter);
        postList.setOnItemClickListener(postItemClickListener);
        postList.setOnLoadMoreListener(loadMoreListener);

        // The first page is requested at offset 0 each time the view is created.
        progressBar.show();
        loadPosts(0);

        // Restores the target post, so a tag or photo picker result that returns after recreation
        // still knows which post to add to.
        if (savedInstanceState != null) {
            selectedPostId = savedInstanceState.getString("post_id");
        }

        photoPicker = PhotoPickerHelper.getInstance(this);

        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Results come back as RewardNotificationEvent events, handled below.
     */
    private static void requestRewardNotification() {
        MyApplication.enqueueJob(new GetRewardNotificationJob());
    }

    /**
     * EventBus calls these handlers on the main thread, and only while the fragment is registered
     * between onStart and onStop.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHandle(PurchaseEvent.OnGetBoostReport event) {
        PurchaseFeature feature = event.feature;
        ViewBoostReportFragment dialogFragment = new ViewBoostReportFragment();
        dialogFragment.feature = feature;
        dialogFragment.show(getFragmentManager(), "boostReport");
    }

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHandle(RewardNotificationEvent.OnGetRewardNotification event) {
        RewardNotification notification = event.notification;
        // A null notification is ignored.
        if (notification != null) {
            Utils.showRewardNotification(getActivity(), notification);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHandle(RewardNotificationEvent.OnGetRewardNotificationFailed event) {
        ErrorUtil.showError(getActivity(), event.throwable);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds the options menu so the anonymous item matches the stored preference.
        getActivity().supportInvalidateOptionsMenu();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume asks for reward notifications again.
        requestRewardNotification();

        LocalBroadcastManager broadcastManager =
                LocalBroadcastManager.getInstance(getActivity());
        // Both receivers exist only while the fragment is resumed and onPause removes them, so
        // broadcasts sent in between are not received.
        broadcastManager.registerReceiver(refreshReceiver,
                new IntentFilter("com.zennerix.action.REFRESH"));
        broadcastManager.registerReceiver(addOptionReceiver,
                new IntentFilter("com.zennerix.action.ADD_OPTION"));

        photoPicker = PhotoPickerHelper.getInstance(this);

        // Lets PostHolder put its cached versions into the held posts, then redraws with
        // dismissPollVisibility set.
        PostHolder.replaceWithCached(adapter.posts);

        adapter.dismissPollVisibility = true;
        adapter.notifyDataSetChanged();

        // Show hint for anonymous and compose post only for main timeline
        if (TextUtils.isEmpty(groupId) && !PrefUtil.isTutorialShown(getActivity())) {
            // After the write hint, the drawer hint is shown on the toggle button and the method
            // returns without marking the tutorials done, so a later resume finishes the chain. If
            // the drawer hint was already seen, or no toggle is found, the whole sequence is
            // marked done.
            if (TutorialHelper.isShown(getActivity(), "write")) {
                if (!TutorialHelper.isShown(getActivity(), "drawer")) {
                    View v = getActivity().getWindow().getDecorView();
                    View actionbarview = v.findViewById(R.id.action_bar_container);
                    // The drawer toggle has no id, so look for the image button inside the action bar
                    View actionbarmenudraweritem = findImageButton((ViewGroup) actionbarview);
                    if (actionbarmenudraweritem != null) {
                        TutorialHelper.showDrawer(getActivity(), actionbarmenudraweritem);
                        return;
                    }
                }
                PrefUtil.setTutorialShown(getActivity());
            } else if (TutorialHelper.isShown(getActivity(), "detail")
                    && !TutorialHelper.isShown(getActivity(), "anonymous")) {
                // Before the write hint, the anonymous hint follows the detail one and points at
                // the anonymous menu item when it is on screen.
                View anonymousItem = getActivity().getWindow().getDecorView()
                        .findViewById(R.id.anonymous);
                if (anonymousItem != null) {
                    TutorialHelper.showAnonymous(getActivity(), anonymousItem);
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Unregisters exactly what onResume registered, keeping the pair balanced.
        LocalBroadcastManager broadcastManager =
                LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.unregisterReceiver(refreshReceiver);
        broadcastManager.unregisterReceiver(addOptionReceiver);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.happening, menu);
        optionsMenu = menu;

        MenuItem anonymousItem = menu.findItem(R.id.anonymous);
        // The anonymous item shows the stored preference each time the menu is built.
        boolean isAnonymous = PrefUtil.isAnon(getActivity());
        Utils.updateAnonymousMenuItem(anonymousItem, isAnonymous);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Ignored while a refresh or page load is already running, so two requests never
                // overlap.
                if (!swipeRefreshLayout.isRefreshing() && !postList.loading) {
                    // Setting refreshing first makes postsCallback clear the old posts before it
                    // shows page one.
                    swipeRefreshLayout.setRefreshing(true);
                    postList.footerAdded = true;
                    loadPosts(0);
                }
                result = true;
                break;
            case R.id.anonymous:
                // Flips the stored anonymous flag and reflects it in the item and in a short
                // Crouton message with the item's new title.
                boolean isAnonymous = !PrefUtil.isAnon(getActivity());
                PrefUtil.setAnon(getActivity(), isAnonymous);
                Utils.updateAnonymousMenuItem(item, isAnonymous);
                Crouton.makeText(getActivity(), item.getTitle(), Style.INFO).show();
                // Once the anonymous hint was seen, toggling the option leads to the write hint on
                // the header's compose button.
                if (TutorialHelper.isShown(getActivity(), "anonymous")
                        && !TutorialHelper.isShown(getActivity(), "write")) {
                    View anonymousItem = getView().findViewById(R.id.write_post);
                    if (anonymousItem != null) {
                        TutorialHelper.showWrite(getActivity(), anonymousItem);
                    }
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the target post id is saved; posts are loaded from the server again in
        // onCreateView.
        outState.putString("post_id", selectedPostId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result goes to the photo picker helper first; the tag picker's request code 234 is
        // handled here.
        PhotoPickerHelper.getInstance(this).onActivityResult(requestCode, resultCode, intent);

        // 234 is the request code used by the USER branch of addOptionReceiver.
        if (requestCode == 234 && resultCode == Activity.RESULT_OK) {
            String json = intent.getStringExtra("extras");
            // Picked users come back as a JSON array under the extras key.
            Type type = new TypeToken<ArrayList<SimpleUser>>(){}.getType();
            List<SimpleUser> result =
                    Utils.getGson().fromJson(json, type);

            // Each picked user becomes a separate choice tagging just that user, so picking 3
            // users queues 3 AddChoiceService requests for selectedPostId.
            for (int i = 0; i < result.size(); i++) {
                List<SimpleUser> arrayList = new ArrayList<>(1);
                arrayList.add(result.get(i));
                Choice choice = new Choice();
                choice.setTagUsers(arrayList);
                AddChoiceService.enqueue(getActivity(), selectedPostId, choice);
            }
        }
    }

    /**
     * Friend suggestions held back while a refresh runs; postsCallback applies them and sets this
     * back to null.
     */
    List<SimpleUser> pendingSuggestedUsers;

    private void loadPosts(int offset) {
        loadOffset = offset;
        String accessToken = AgmoUser.getInstance(getActivity()).getAccessToken();
        // Group walls fetch only the group's posts; the main timeline also fetches friends for the
        // suggestion cards.
        if (!TextUtils.isEmpty(groupId)) {
            GroupController.getGroupPosts(getActivity(), postsCallback, accessToken, groupId, offset);
        } else {
            PostController.loadPosts(getActivity(), postsCallback, accessToken, offset);

            // Runs beside the posts request, so it may finish before or after it.
            PostController.loadFriends(getActivity(), new NetworkCallback<List<SimpleUser>>() {
                @Override
                public void onCompleted(Exception e, List<SimpleUser> result) {
                    // An error or an empty result leaves the suggestions as they are.
                    if (e == null && !result.isEmpty()) {
                        // During a refresh, postsCallback is about to clear the list, so the
                        // suggestions wait in pendingSuggestedUsers until it has refilled it.
                        if (swipeRefreshLayout.isRefreshing()) {
                            pendingSuggestedUsers = result;
                        } else {
                            adapter.setSuggestions(result, swipeListener);
                        }
                    }
                }
            });
        }
    }

    @Override
    public final void onPhotoPicked(Intent data) {
        // The picked URI, as a string, becomes an image option in the add dialog; submitting goes
        // through submitListener.
        String photoUrl = data.getData().toString();
        AddOptionsDialog dialog = new AddOptionsDialog(getActivity(), submitListener);
        dialog.showImageOption(photoUrl);
        dialog.show();
    }

    /**
     * Turns pull-to-refresh off while a suggestion card is being dragged and back on when the drag
     * ends; the null checks cover calls made before onCreateView has bound the layout.
     */
    CardSuggestion.OnSwipeListener swipeListener = new CardSuggestion.OnSwipeListener() {
        @Override
        public final void onSwipeStart() {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setDisableSwipeToRefresh(true);
            }
        }

        @Override
        public final void onSwipeEnd() {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setDisableSwipeToRefresh(false);
            }
        }
    };

    /**
     * Cancelling a photo pick does nothing.
     */
    @Override
    public final void onPhotoCancelled() {

    }

    /**
     * Sends the finished choice, text or image, to AddChoiceService for the post in
     * selectedPostId.
     */
    private final AddOptionsDialog.onSubmitListener submitListener = new AddOptionsDialog.onSubmitListener() {
        @Override
        public final void onSubmit(Choice choice) {
            AddChoiceService.enqueue(getActivity(), selectedPostId, choice);
        }
    };

    /**
     * Handles refresh broadcasts, but drops any that arrive while a refresh or page load is in
     * flight.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!swipeRefreshLayout.isRefreshing() && !postList.loading) {
                boolean postCreated = intent.getBooleanExtra("from_create_post_service", false);
                boolean postDeleted = intent.getBooleanExtra("from_delete_service", false);

                // A new post reloads from offset 0 with the spinner shown; a deletion removes the
                // one post named by POST_DELETED; any other refresh only swaps in cached post data
                // and redraws.
                if (postCreated) {
                    progressBar.show();
                    // Clear all the post and reload from server
                    adapter.clearAll();
                    postList.footerAdded = true;
                    loadPosts(0);
                } else if (postDeleted) {
                    String postId = intent.getStringExtra("POST_DELETED");
                    adapter.removePost(postId);
                } else {
                    PostHolder.replaceWithCached(adapter.posts);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    private final EndlessListView.OnLoadMoreListener loadMoreListener =
            new EndlessListView.OnLoadMoreListener() {
                @Override
                public final void onLoadMore() {
                    // Pull-to-refresh stays off until postsCallback finishes this page. The next
                    // offset is the number of posts held, for example 30 after two full pages.
                    swipeRefreshLayout.setEnabled(false);
                    loadPosts(adapter.posts.size());
                }
            };

    /**
     * Starts adding an option to a post: card_type picks the kind of input and defaults to text,
     * and post_id sets selectedPostId for the later submit or picker result.
     */
    private final BroadcastReceiver addOptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AgmoEnum.PostLayout layout = AgmoEnum.PostLayout.fromCode(
                    intent.getIntExtra("card_type", AgmoEnum.PostLayout.TEXT.code));
            selectedPostId = intent.getStringExtra("post_id");
            switch (layout) {
                case USER: {
                    String postJson = intent.getStringExtra("post");
                    Post post = Post.fromJson(postJson);
                    // Users already tagged in the post's choices are passed to the tag picker,
                    // whose result comes back under request code 234.
                    List<SimpleUser> addedUserIds = Utils.collectTagUsers(post.getChoices());
                    Intent intent1 = ChoicesTagActivity.createTaggedListIntent(
                            getActivity(), addedUserIds);
                    startActivityForResult(intent1, 234);
                    break;
                }
                case PHOTO:
                    // Passes single set to true to the gallery picker; the picked photo is handled
                    // in onPhotoPicked.
                    Bundle extras = new Bundle(1);
                    extras.putBoolean("single", true);
                    photoPicker.startPicker(HappeningFragment.this,
                            GalleryAlbumActivity.class, extras);
                    break;
                // Text options are typed into the dialog and submitted through submitListener.
                case TEXT: {
                    AddOptionsDialog dialog =
                            new AddOptionsDialog(getActivity(), submitListener);
                    dialog.showTextInput();
                    dialog.show();
                    break;
                }
            }
        }
    };

    /**
     * Shows the happening tutorial once; tapping it leads to the explore hint on the header's
     * explore button, unless that hint was already seen.
     */
    void showHappeningTutorial() {
        if (!TutorialHelper.isShown(getActivity(), "happening")) {
            TutorialHelper.showHappening(getActivity(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TutorialHelper.isShown(getActivity(), "explore")) {
                        View tutorialItem = getView().findViewById(R.id.explore_post);
                        if (tutorialItem != null) {
                            TutorialHelper.showExplore(getActivity(), tutorialItem);
                        }
                    }
                }
            });
        }
    }

    /**
     * A successful hide removes the post from the list.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHandle(HidePostEvent.HidePostSuccess event) {
        adapter.removePost(event.postId);
    }

    /**
     * A failed hide shows its error message briefly.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHandle(HidePostEvent.HidePostFailed event) {
        Toast.makeText(getActivity(), event.throwable.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
