/*
 * Shows post search results for the post tab, drawn as cards by HappeningAdapter. Unlike the
 * people tab, its "search submit" receiver is registered only between onResume and onPause, so it
 * searches only while resumed. Each query goes to SearchController.searchPosts. The callback hides
 * the progress bar, then shows the error or hands the posts to replacePosts. Tapping a Post opens
 * its detail screen.
 */
package com.zennerix.ui.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrolor.ErrorUtil;
import com.zennerix.R;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.controller.SearchController;
import com.zennerix.model.Post;
import com.zennerix.ui.wall.HappeningAdapter;
import com.zennerix.ui.wall.HappeningDetailActivity;

import java.util.ArrayList;

public class SearchPostChildFragment extends Fragment {
    private ListView listView;
    TextView emptyView;
    HappeningAdapter adapter;
    ContentLoadingProgressBar progressBar;

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // Only Post items open a detail screen; a tap on any other item the adapter returns
            // does nothing.
            HappeningAdapter adapter = (HappeningAdapter) parent.getAdapter();
            Object o = adapter.getItem(position);
            if (o instanceof Post) {
                Post post = (Post) o;
                HappeningDetailActivity.start(getActivity(),
                        post.getPostId(), false);
            }

        }
    };

    public static Fragment newInstance() {
        return new SearchPostChildFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_view, container, false);
        listView = (ListView) v.findViewById(R.id.listView);
        emptyView = (TextView) v.findViewById(R.id.empty);
        progressBar = (ContentLoadingProgressBar) v.findViewById(R.id.progressbar);
        adapter = new HappeningAdapter(getActivity(), new ArrayList<Post>(), false);
        // The adapter's dismissPollVisibility flag is turned off for search results.
        adapter.dismissPollVisibility = false;
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(onItemClickListener);
        // One dimension sets both the gap between cards and the list's top and bottom padding, so
        // the first and last cards get the same spacing as the gaps.
        int cardPadding = getResources().getDimensionPixelSize(
                R.dimen.list_card_divider_height);
        // Clearing the divider drawable before setting its height turns the divider into an empty
        // gap between cards.
        listView.setDivider(null);
        listView.setDividerHeight(cardPadding);
        listView.setPadding(0, cardPadding, 0, cardPadding);
        listView.setDrawSelectorOnTop(true);
        listView.setVerticalScrollBarEnabled(false);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setCacheColorHint(-1644826);
        // With clipToPadding off, cards scroll through the top and bottom padding instead of being
        // cut off at its edge.
        listView.setClipToPadding(false);
        listView.setBackgroundColor(0x00000000);
        // The selector drawable highlights the pressed card, and drawSelectorOnTop draws that
        // highlight over the card's content.
        listView.setSelector(R.drawable.card_bg_selector_padded);
        listView.setOnItemClickListener(onItemClickListener);
        return v;
    }

    @Override
    public void onResume() {
        // Registering in onResume pairs with unregistering in onPause; broadcasts sent while
        // paused are not received.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(searchReceiver, new IntentFilter("search submit"));
        super.onResume();
    }
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(searchReceiver);
        super.onPause();
    }
    private final BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String query = intent.getStringExtra("search submit");
            progressBar.show();
            SearchController.searchPosts(getActivity(), new NetworkCallback() {
                @Override
                public void onCompleted(Exception e, Object result) {
                    ArrayList<Post> searchResult = (ArrayList<Post>) result;
                    progressBar.hide();
                    if (e != null)
                        ErrorUtil.showError(getActivity(), e);
                    else {
                        // The empty text is set before replacePosts, so it is ready when an empty
                        // result makes the ListView show the empty view.
                        if (searchResult.isEmpty()) {
                            emptyView.setText("No Result");
                        }
                        adapter.replacePosts(searchResult);

                    }

                }
            }, query);
        }
    };


}
