/*
 * Shows a paged list of timeline posts. Pages are requested through PostController with the
 * adapter's current row count as the offset, and postsCallback feeds each result into
 * HappeningAdapter. Pull-to-refresh, the refresh menu item and a local "REFRESH" broadcast clear
 * the adapter and reload from offset 0. The load-more listener appends the next page. The refresh
 * paths first check the list's loading flag or the refresh spinner so two loads don't overlap. A
 * local "ADD_OPTION" broadcast stores postId and opens a text dialog, the photo picker or the user
 * tag picker, and each of these ends in AddChoiceService.enqueue.
 */
package com.zennerix.ui.wall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norrolor.AgmoEnum;
import com.norrolor.AgmoUser;
import com.norrolor.ErrorUtil;
import com.norrolor.PhotoPickerHelper;
import com.norrolor.PrefUtil;
import com.norrolor.Utils;
import com.norrolor.widget.CardFooter;
import com.norrolor.widget.EndlessListView;
import com.norrolor.widget.TutorialHelper;
import com.google.gson.reflect.TypeToken;
import com.zennerix.MyApplication;
import com.zennerix.R;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.controller.PostController;
import com.zennerix.event.PurchaseEvent;
import com.zennerix.job.GetBoostReportJob;
import com.zennerix.model.Choice;
import com.zennerix.model.Post;
import com.zennerix.model.PurchaseFeature;
import com.zennerix.model.SimpleUser;
import com.zennerix.services.AddChoiceService;
import com.zennerix.ui.dialog.AddOptionsDialog;
import com.zennerix.ui.gallery.GalleryAlbumActivity;
import com.zennerix.ui.post.ChoicesTagActivity;
import com.zennerix.ui.post.PostFollowerActivity;
import com.zennerix.ui.suggestion.UserSuggestionFragment;
import com.zennerix.util.PostHolder;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class ExploreFragment extends Fragment implements PhotoPickerHelper.onPhotoSelected {
    private EndlessListView listView;
    private HappeningAdapter adapter;
    private TextView emptyView;

    private ContentLoadingProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Read from the "group_id" argument in onCreate; it stays null when the fragment comes from
     * newInstance, which sets no arguments.
     */
    private String groupId;

    private PhotoPickerHelper photoPicker;
    /**
     * Post that the pending add-choice flow targets; set by optionReceiver, saved in
     * onSaveInstanceState and restored in onCreateView so it survives recreation while a picker
     * activity is open.
     */
    private String postId;
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cast to Post holds because the adapter disables the suggestion row at position
            // 0, so clicks never arrive for it.
            Post post = (Post) parent.getItemAtPosition(position);
            HappeningDetailActivity.start(getActivity(), post.getPostId(), false);
        }
    };
    private final EndlessListView.OnLoadMoreListener loadMoreListener = new EndlessListView.OnLoadMoreListener() {
        @Override
        public final void onLoadMore() {
            // Needs no offset here: loadPosts uses adapter.getCount, so the request continues
            // after the rows already shown.
            loadPosts();
        }
    };
    private final CardFooter.BoostReportListener boostReportListener = new CardFooter.BoostReportListener() {
        @Override
        public final void onBoostReport(String reportId) {
            // The report itself arrives later as a PurchaseEvent.OnGetBoostReport and is shown by
            // onHandle.
            GetBoostReportJob job = new GetBoostReportJob(reportId);
            MyApplication.enqueueJob(job);
        }
    };
    private final NetworkCallback<List<Post>> postsCallback = new NetworkCallback<List<Post>>() {
        @Override
        public void onCompleted(Exception e, List<Post> result) {
            // All three loading indicators are reset before the error check, so a failed load does
            // not leave a spinner running.
            progressBar.hide();
            swipeRefresh.setRefreshing(false);
            listView.finishLoading();
            if ( e != null ){
                ErrorUtil.showError(getActivity(), e);
            }
            else {
                //Append result
                listView.footerAdded = result.size() >= 15;
                // After clearAll the adapter is empty, so a first page replaces the content and
                // later pages append to it.
                if ( adapter.isEmpty() ){
                    adapter.replacePosts(result);
                }
                else {
                    adapter.appendPosts(result);
                }
                emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
                // Hands the loaded posts to PostHolder, whose cached copies replaceWithCached
                // later swaps into the adapter's list.
                PostHolder.merge(result);

                // The detail hint appears only while the general tutorial is not marked shown, the
                // "explore" step is shown and the "detail" step is not; its click opens the user
                // suggestion dialog with an empty dismiss listener.
                if(!PrefUtil.isTutorialShown(getActivity()) && TutorialHelper.isShown(getActivity(), "explore")){
                    //explore is shown.
                    if(!TutorialHelper.isShown(getActivity(), "detail")){ //only suggest if detail is not shown
                        TutorialHelper.showExploreDetail(getActivity(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UserSuggestionFragment.newInstanceWithListener(
                                        new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                            }
                                        }).show(getFragmentManager(), "sugg");
                            }
                        });
                    }
                }
            }
        }
    };

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Every branch below changes the adapter, so a broadcast that arrives during a refresh
            // or a paging load is ignored.
            if(swipeRefresh.isRefreshing() || listView.loading){
                // a load is already in progress
                return;
            }
            // After a new post is created, the list is cleared and reloaded from offset 0 behind
            // the progress bar.
            if(intent.getBooleanExtra("from_create_post_service", false)){
                progressBar.show();
                adapter.clearAll();
                listView.footerAdded = true;
                loadPosts();
            }
            else if(intent.getBooleanExtra("from_delete_service", false)){
                // A deleted post is removed locally by ID without a network reload.
                String deletedPostId = intent.getStringExtra("POST_DELETED");
                adapter.removePost(deletedPostId);
            }
            else {
                // Any other refresh swaps in the cached post copies and redraws, with no network
                // call.
                PostHolder.replaceWithCached(adapter.posts);
                adapter.notifyDataSetChanged();
            }
        }
    };
    private final View.OnClickListener followerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty or null groupId opens the general follower screen instead of the group one.
            if (!TextUtils.isEmpty(groupId)){
                PostFollowerActivity.startForGroup(getActivity(), groupId);
            }
            else {
                PostFollowerActivity.start(getActivity());
            }
        }
    };
    private final AddOptionsDialog.onSubmitListener submitListener = new AddOptionsDialog.onSubmitListener() {
        @Override
        public final void onSubmit(Choice choice) {
            // Uses the postId stored when the ADD_OPTION broadcast arrived, since the dialog
            // finishes later.
            AddChoiceService.enqueue(getActivity(), postId, choice);
        }
    };
    private final BroadcastReceiver optionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "card_type" extra falls back to the TEXT code, so the text dialog opens.
            AgmoEnum.PostLayout postType = AgmoEnum.PostLayout.fromCode(intent.getIntExtra("card_type", AgmoEnum.PostLayout.TEXT.code));

            // Stored before branching because all three flows finish asynchronously and read
            // postId when they submit.
            postId = intent.getStringExtra("post_id");

            switch (postType) {
                case TEXT:
                    AddOptionsDialog dialog = new AddOptionsDialog(getActivity(), submitListener);
                    dialog.showTextInput();
                    dialog.show();
                    break;
                case PHOTO:
                    Bundle extras = new Bundle(1);
                    // Asks the gallery for a single photo; the result comes back through
                    // onActivityResult, PhotoPickerHelper and then onPhotoPicked.
                    extras.putBoolean("single", true);
                    photoPicker.startPicker(ExploreFragment.this, GalleryAlbumActivity.class, extras);
                    break;
                case USER:
                    String postJson = intent.getStringExtra("post");
                    // The tag picker is seeded with the users already tagged in the post's
                    // choices, parsed from the "post" JSON extra.
                    List<SimpleUser> taggedUsers = Utils.collectTagUsers(Post.fromJson(postJson).getChoices());
                    Intent i = ChoicesTagActivity.createTaggedListIntent(getActivity(), taggedUsers);
                    // Request code 234 is matched in onActivityResult to read the selected users.
                    startActivityForResult(i, 234);
                    break;
            }
        }
    };

    /**
     * Runs on the main thread because it shows a dialog fragment, and only between onStart and
     * onStop while registered.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHandle(PurchaseEvent.OnGetBoostReport event){
        PurchaseFeature feature = event.feature;
        ViewBoostReportFragment dialogFragment = new ViewBoostReportFragment();
        dialogFragment.feature = feature;
        dialogFragment.show(getFragmentManager(), "boostReport");
    }

    public static Fragment newInstance() {
        return new ExploreFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the white window background set by ExploreActivity with a light grey.
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(0xffe6e6e6));

        if(getArguments() != null){
            groupId = getArguments().getString("group_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new adapter is built each time the view is created, and the first page is requested
        // right away behind the progress bar.
        View view = inflater.inflate(R.layout.happenings_listview, container, false);

        listView = (EndlessListView) view.findViewById(android.R.id.list);
        emptyView = (TextView) view.findViewById(R.id.empty);
        progressBar = (ContentLoadingProgressBar) view.findViewById(R.id.progressbar);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                // Cancels the pull gesture rather than clearing the list under a paging load that
                // is still running.
                if(listView.loading){
                    // a paging load is still in progress
                    swipeRefresh.setRefreshing(false);
                    return;
                }
                // Clearing first makes getCount 0, so loadPosts requests the first page.
                adapter.clearAll();
                listView.footerAdded = true;
                loadPosts();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.pollbook_green);

        adapter = new HappeningAdapter(getActivity(), new ArrayList<Post>(), false);
        adapter.boostReportListener = boostReportListener;
        adapter.dismissPollVisibility = false;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnLoadMoreListener(loadMoreListener);
        progressBar.show();
        loadPosts();

        // Restores the target post of an add-choice flow that was in progress before recreation.
        if(savedInstanceState != null){
            postId = savedInstanceState.getString("post_id");
        }

        photoPicker = PhotoPickerHelper.getInstance(this);
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Rebuilds the menu so the anonymous item matches the current preference when returning to
        // the screen.
        getActivity().supportInvalidateOptionsMenu();
        EventBus.getDefault().register(this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager bMgr = LocalBroadcastManager.getInstance(getActivity());
        // Receivers are registered only while resumed, so broadcasts sent while the fragment is
        // paused are not delivered to it.
        bMgr.registerReceiver(refreshReceiver, new IntentFilter("com.zennerix.action.REFRESH"));
        bMgr.registerReceiver(optionReceiver, new IntentFilter("com.zennerix.action.ADD_OPTION"));
        photoPicker = PhotoPickerHelper.getInstance(this);

        // Resyncs the shown posts with PostHolder's cache, picking up changes made on other
        // screens such as the detail view.
        PostHolder.replaceWithCached(adapter.posts);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager bMgr = LocalBroadcastManager.getInstance(getActivity());
        bMgr.unregisterReceiver(refreshReceiver);
        bMgr.unregisterReceiver(optionReceiver);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.happening, menu);

        if ( getActivity() instanceof ExploreActivity ){
            // The notification item is hidden when the host is ExploreActivity.
            menu.findItem(R.id.notification).setVisible(false);
        }

        Utils.updateAnonymousMenuItem(menu.findItem(R.id.anonymous), PrefUtil.isAnon(getActivity()));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.refresh:
                // Works like pull-to-refresh but turns the spinner on itself; it is ignored while
                // any load is in progress.
                if(!swipeRefresh.isRefreshing() && !listView.loading){
                    swipeRefresh.setRefreshing(true);
                    adapter.clearAll();
                    listView.footerAdded = true;
                    loadPosts();
                }
                break;

            case R.id.anonymous:
                // Toggles the stored anonymous flag, updates the item, then shows the item's new
                // title as a notice.
                boolean nextAnon = !PrefUtil.isAnon(getActivity());
                PrefUtil.setAnon(getActivity(), nextAnon);
                Utils.updateAnonymousMenuItem(item, nextAnon);
                Crouton.makeText(getActivity(), item.getTitle(), Style.INFO).show();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("post_id", postId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded so the picker helper can handle its own photo request.
        PhotoPickerHelper.getInstance(this).onActivityResult(requestCode, resultCode, data);
        if (requestCode == 234) {
            if (resultCode == getActivity().RESULT_OK) {
                // The tag picker returns its selection as a JSON list of SimpleUser under
                // "extras".
                String resultDataString = data.getStringExtra("extras");
                List<SimpleUser> selected = Utils.getGson().fromJson(resultDataString, new TypeToken<ArrayList<SimpleUser>>() {}.getType());

                // each selected user is added as a separate choice
                for(int i = 0;i<selected.size();i++){
                    List<SimpleUser> singleUser = new ArrayList<SimpleUser>(1);
                    singleUser.add(selected.get(i));
                    Choice choice = new Choice();
                    choice.setTagUsers(singleUser);

                    AddChoiceService.enqueue(getActivity(), postId, choice);
                }
            }
        }
    }

    // Helper functions

    private void loadPosts() {
        // The offset is the adapter's row count, which is 0 right after clearAll.
        String token = AgmoUser.getInstance(getActivity()).getAccessToken();
        PostController.loadTimelinePosts(getActivity(), postsCallback, token, adapter.getCount());
    }

    @Override
    public final void onPhotoPicked(Intent photo) {
        // The picked photo's URI string becomes the image of a new choice in the add-options
        // dialog.
        String photoUrl = photo.getData().toString();

        AddOptionsDialog dialog = new AddOptionsDialog(getActivity(), submitListener);
        dialog.showImageOption(photoUrl);
        dialog.show();
    }

    @Override
    public final void onPhotoCancelled() {

    }
}
