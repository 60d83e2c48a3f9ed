/*
 * Builds a dialog listing the users for a post. With no filter it shows the users who liked the
 * post; with a filter it shows the users returned by the shared-users query. The constructor
 * inflates the list layout, shows a progress bar and starts the request. The callback fills a
 * ProfileFollowAdapter, or puts the error text in the empty view. Tapping a non-anonymous user
 * opens that user's profile.
 */
package com.zennerix.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrolor.ErrorUtil;
import com.zennerix.R;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.controller.PostController;
import com.zennerix.model.SimpleUser;
import com.zennerix.ui.profile.ProfileActivity;
import com.zennerix.ui.profile.ProfileFollowAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LikeListDialog extends AlertDialog.Builder {

    private final ListView listView;

    private final TextView emptyView;

    private final ContentLoadingProgressBar progressBar;

    /**
     * The activity is referenced weakly; the callback checks it and does nothing once it is gone.
     */
    private final WeakReference<Activity> activityRef;

    String postId, filter;

    public LikeListDialog(Activity activity, String postId, String filter) {
        super(activity);
        activityRef = new WeakReference<Activity>(activity);

        View contentView = activity.getLayoutInflater()
                .inflate(R.layout.list_view, null, false);
        setView(contentView);
        setNeutralButton(android.R.string.ok, null);

        listView = (ListView) contentView.findViewById(R.id.listView);
        emptyView = (TextView) contentView.findViewById(R.id.empty);
        progressBar = (ContentLoadingProgressBar) contentView.findViewById(R.id.progressbar);

        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(itemClickListener);
        // The spinner runs until the callback hides it, whether the request succeeds or fails.
        progressBar.show();

        this.postId = postId;
        this.filter = filter;

        if (activityRef.get() != null) {
            // A null or empty filter loads post likes; any other value loads shared users with
            // that filter.
            if (TextUtils.isEmpty(this.filter)) {
                PostController.loadPostLikes(activityRef.get(), likesCallback, this.postId);
            } else {
                PostController.loadSharedUsers(activityRef.get(), likesCallback, this.postId, this.filter);
            }
        }
    }

    private final NetworkCallback<ArrayList<SimpleUser>> likesCallback =
            new NetworkCallback<ArrayList<SimpleUser>>() {
                @Override
                public void onCompleted(Exception exception, ArrayList<SimpleUser> simpleUsers) {
                    if (activityRef.get() != null) {
                        LikeListDialog.this.progressBar.hide();
                        if (exception != null) {
                            LikeListDialog.this.emptyView.setText(ErrorUtil.getErrorMessage(exception));
                        } else {
                            ProfileFollowAdapter adapter =
                                    new ProfileFollowAdapter((Context) activityRef.get(), new ArrayList<SimpleUser>());
                            // Results appear through the adapter, so the No Likes text is visible
                            // only when the returned list is empty.
                            adapter.replaceAll(simpleUsers);
                            LikeListDialog.this.listView.setAdapter(adapter);
                            LikeListDialog.this.emptyView.setText("No Likes");
                        }
                    }
                }
            };

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Anonymous users are listed, but tapping them does nothing.
            SimpleUser user = ((ProfileFollowAdapter) parent.getAdapter()).getItem(position);
            if (!user.isAnonymous()) {
                ProfileActivity.start((Context) activityRef.get(), user);
            }
        }
    };

}
