/*
 * Lists posts from PostController.loadHomePosts in a HappeningAdapter. Tapping a post opens its
 * detail screen, and the menu refresh reloads the list. A local ADD_OPTION broadcast starts adding
 * a choice to a post: its card type picks a tag-user screen, a photo picker or a text dialog. Each
 * path ends in AddChoiceService.enqueue using the postId stored by the receiver. A sticky
 * PrivatePostSuccess event reloads the list and shows the post's link dialog. The EventBus stays
 * registered from onStart to onStop, and the receiver from onResume to onPause.
 */
package com.zennerix.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrolor.AgmoEnum;
import com.norrolor.ErrorUtil;
import com.norrolor.PhotoPickerHelper;
import com.norrolor.Utils;
import com.norrolor.widget.CardFooter;
import com.google.gson.reflect.TypeToken;
import com.zennerix.R;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.controller.PostController;
import com.zennerix.event.PrivatePostEvent;
import com.zennerix.model.Choice;
import com.zennerix.model.Post;
import com.zennerix.model.SimpleUser;
import com.zennerix.services.AddChoiceService;
import com.zennerix.ui.dialog.AddOptionsDialog;
import com.zennerix.ui.gallery.GalleryAlbumActivity;
import com.zennerix.ui.post.ChoicesTagActivity;
import com.zennerix.ui.wall.HappeningAdapter;
import com.zennerix.ui.wall.HappeningDetailActivity;
import com.zennerix.util.PostHolder;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;
import java.util.List;

public class FavouriteFragment extends Fragment implements PhotoPickerHelper.onPhotoSelected {
    public static Fragment newInstance() {
        return new FavouriteFragment();
    }

    private HappeningAdapter adapter;
    /**
     * Each loadFavourites call increments this. A callback whose captured value no longer matches
     * is ignored. Example: two quick refreshes give generations 1 and 2; if the reply for 1
     * arrives last, 1 != 2, so it is dropped.
     */
    private int loadGeneration;

    private ListView listView;
    private ContentLoadingProgressBar progressBar;
    private TextView emptyView;

    private final AdapterView.OnItemClickListener itemClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Items that are not a Post are ignored.
            final HappeningAdapter adapter = (HappeningAdapter) parent.getAdapter();
            Object object = adapter.getItem(position);
            if (object instanceof Post) {
                Post post = (Post) object;
                HappeningDetailActivity.start(getActivity(), post.getPostId(), false);
            }
        }
    };

    private PhotoPickerHelper photoPickerHelper;
    /**
     * Set by the receiver on each ADD_OPTION broadcast and read later by submitListener and
     * onActivityResult. Another broadcast before the user finishes replaces it.
     */
    private String postId;
    private final AddOptionsDialog.onSubmitListener submitListener = new AddOptionsDialog.onSubmitListener() {
        @Override
        public final void onSubmit(Choice result) {
            // The choice from the dialog goes to whichever post the last broadcast named.
            AddChoiceService.enqueue(getActivity(), postId, result);
        }
    };

    private final CardFooter.RetrieveLinkListener retrieveLinkListener = new CardFooter.RetrieveLinkListener() {
        @Override
        public final void onRetrieveLink(Post post) {
            // Shows the link dialog for the post whose footer asked for it.
            showPrivatePollDialog(post);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        Window window = activity.getWindow();
        // Same grey as the list's cache color hint, so card gaps blend with the window.
        window.setBackgroundDrawable(new ColorDrawable(0xffe6e6e6));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_view, container, false);

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayShowCustomEnabled(false);
        }

        listView = (ListView) view.findViewById(R.id.listView);
        progressBar = (ContentLoadingProgressBar) view.findViewById(R.id.progressbar);
        emptyView = (TextView) view.findViewById(R.id.empty);

        // The adapter starts with an empty list and is filled by loadFavourites.
        adapter = new HappeningAdapter(getActivity(), new ArrayList<Post>(), false);
        adapter.dismissPollVisibility = false;
        listView.setAdapter(adapter);
        // The empty view is shown automatically whenever the adapter has no items.
        listView.setEmptyView(emptyView);

        Resources resources = getResources();
        // One dimension serves as both the gap between cards and the top and bottom padding. With
        // clipToPadding false, that padding scrolls with the content.
        int spacing = resources.getDimensionPixelSize(R.dimen.list_card_divider_height);
        listView.setDivider(null);
        listView.setDividerHeight(spacing);
        listView.setPadding(0, spacing, 0, spacing);
        listView.setDrawSelectorOnTop(true);
        listView.setVerticalScrollBarEnabled(false);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setCacheColorHint(0xffe6e6e6);
        listView.setClipToPadding(false);
        listView.setBackgroundColor(Color.TRANSPARENT);
        listView.setSelector(R.drawable.card_bg_selector_padded);

        listView.setOnItemClickListener(itemClickListener);
        setHasOptionsMenu(true);

        adapter.retrieveLinkListener=retrieveLinkListener;

        // Clearing first makes the first load go through replacePosts, not appendPosts.
        adapter.clearAll();
        loadFavourites();

        photoPickerHelper = PhotoPickerHelper.getInstance(this);
        return view;
    }

    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zennerix.action.ADD_OPTION");
        // The receiver is registered only while resumed, so ADD_OPTION broadcasts sent while
        // paused are not handled.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);

        photoPickerHelper = PhotoPickerHelper.getInstance(this);

        List<Post> posts = adapter.posts;
        // Works on the adapter's own list, so notifyDataSetChanged follows to redraw whatever
        // changed.
        PostHolder.replaceWithCached(posts);
        adapter.notifyDataSetChanged();

        super.onResume();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.favourite_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean processed;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Cleared first, so the reply replaces the list instead of adding to the old
                // posts.
                adapter.clearAll();
                loadFavourites();
                processed = true;
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }
        return processed;
    }

    private void loadFavourites() {
        // Captured so the callback can tell whether a newer load has started since.
        final int generation = ++loadGeneration;
        progressBar.show();
        PostController.loadHomePosts(getActivity(), new NetworkCallback() {
            @Override
            public void onCompleted(Exception ex, Object object) {
                // A stale reply is dropped before it touches the progress bar or the list.
                if (generation != loadGeneration) {
                    return;
                }
                List<Post> posts = (List<Post>) object;
                progressBar.hide();
                if (ex != null) {
                    ErrorUtil.showError(getActivity(), ex);
                } else {
                    // Only the empty view's text changes here; the list itself shows it when the
                    // adapter is empty.
                    if(posts.isEmpty()){
                        emptyView.setText("No Favourited Posts");
                    }
                    // An empty adapter gets the posts as a replacement; otherwise they are
                    // appended after the current ones.
                    if(adapter.isEmpty()){
                        adapter.replacePosts(posts);
                    }else {
                        adapter.appendPosts(posts);
                    }
                    // Stored in PostHolder, which onResume reads back through replaceWithCached.
                    PostHolder.merge(posts);
                }

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the photo picker helper, which reports through onPhotoPicked or
        // onPhotoCancelled.
        PhotoPickerHelper.getInstance(this).onActivityResult(requestCode, resultCode, data);

        // 234 is the request code the receiver's USER case uses to start the tag screen.
        if(requestCode==234 && resultCode == Activity.RESULT_OK){

            String response =data.getStringExtra("extras");
            // The "extras" extra holds a JSON array of users, read as a list of SimpleUser.
            List<SimpleUser> users = (List<SimpleUser>) Utils.getGson().fromJson(response, new TypeToken<ArrayList<SimpleUser>>(){}.getType());

            // One choice per user. Example: three users picked give three enqueued choices, each
            // tagging a single user, all for the same postId.
            for (int i = 0; i < users.size(); i++) {
                List<SimpleUser> singleUser = new ArrayList<>(1);
                singleUser.add(users.get(i));

                Choice choice = new Choice();
                choice.setTagUsers(singleUser);
                AddChoiceService.enqueue(getActivity(), postId, choice);
            }
        }

    }

    @Override
    public final void onPhotoPicked(Intent data) {
        // The picked image's URI string is shown as an image option in a new dialog, which submits
        // through submitListener.
        String path = data.getData().toString();
        AddOptionsDialog dialog = new AddOptionsDialog(getActivity(), submitListener);
        dialog.showImageOption(path);
        dialog.show();
    }

    @Override
    public final void onPhotoCancelled() {
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without card_type is treated as a text card.
            int typeCode = intent.getIntExtra("card_type", AgmoEnum.PostLayout.TEXT.code);
            AgmoEnum.PostLayout postLayout = AgmoEnum.PostLayout.fromCode(typeCode);
            // Stored so the later result paths know which post gets the new choice.
            postId = intent.getStringExtra("post_id");

            switch (postLayout) {
                case USER: {
                    String json = intent.getStringExtra("post");
                    Post post = Post.fromJson(json);
                    // The users already tagged in the post's choices are passed to the tag screen.
                    List<SimpleUser> taggedUsers = Utils.collectTagUsers(post.getChoices());
                    Intent tagIntent = ChoicesTagActivity.createTaggedListIntent(getActivity(), taggedUsers);
                    startActivityForResult(tagIntent, 234);
                    break;
                }
                case PHOTO: {
                    Bundle bundle = new Bundle(1);
                    // Passed to the picker with GalleryAlbumActivity as its target.
                    bundle.putBoolean("single", true);
                    photoPickerHelper.startPicker(FavouriteFragment.this, GalleryAlbumActivity.class, bundle);
                    break;
                }
                case TEXT: {
                    AddOptionsDialog dialog = new AddOptionsDialog(getActivity(), submitListener);
                    dialog.showTextInput();
                    dialog.show();
                    break;
                }
            }

        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop.
        EventBus.getDefault().register(FavouriteFragment.this);

    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(FavouriteFragment.this);
    }
    /**
     * Sticky delivery means an event posted while the fragment was stopped still arrives when it
     * next registers.
     */
    @Subscribe(threadMode = ThreadMode.MainThread, sticky=true)
    public void onHandle(PrivatePostEvent.PrivatePostSuccess privateEvent) {

        // Removed first, so the event is handled once and not delivered again on the next onStart.
        EventBus.getDefault().removeStickyEvent(privateEvent);
        if(adapter.posts!=null) {
            adapter.clearAll();
        }
        loadFavourites();
        showPrivatePollDialog(privateEvent.post);
    }
    /**
     * Shows nothing for a null post. The post is set on the dialog's field directly before show.
     */
    public final void showPrivatePollDialog(Post post) {
        FragementDialogPrivatePoll fragmentDialogPrivatePoll=new FragementDialogPrivatePoll();
        fragmentDialogPrivatePoll.post=post;
        if(post!=null){
            //Open the dialog box
            fragmentDialogPrivatePoll.show(getFragmentManager(), "PrivatePopUp");
        }
    }
}
