/*
 * Shows user search results for the people tab. A local receiver for "search submit" is registered
 * when the view is created and removed in onDestroyView, so queries arrive whenever this view
 * exists. Each query goes to SearchController.searchUsers. The callback hides the progress bar,
 * then either shows the error or puts the result list into the adapter. Tapping a row opens that
 * user's profile.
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
import com.zennerix.model.SimpleUser;
import com.zennerix.ui.profile.ProfileActivity;

import java.util.ArrayList;

public class SearchPeopleChildFragment extends Fragment {
    private ListView listView;
    SearchAdapter adapter;
    TextView emptyView;
    ContentLoadingProgressBar progressBar;

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // getItemAtPosition goes to SearchAdapter.getItem, which returns the SimpleUser at
            // that index of its users list.
            SimpleUser user = (SimpleUser) adapterView.getItemAtPosition(position);
            ProfileActivity.start(getActivity(),user);
        }
    };

    public static Fragment newInstance() {
        return new SearchPeopleChildFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.list_view, container, false);
        listView = (ListView) root.findViewById(R.id.listView);
        emptyView = (TextView) root.findViewById(R.id.empty);

        progressBar = (ContentLoadingProgressBar) root.findViewById(R.id.progressbar);

        adapter = new SearchAdapter(getActivity());

        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setBackgroundColor(0xFFFfffff);


        // Registration here pairs with the unregister in onDestroyView and must stay matched to
        // it, or a later view would register a second time.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(searchReceiver, new IntentFilter("search submit"));
        return root;
    }

    private final BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The query arrives already trimmed and non-empty, because SearchFragment sends only
            // such queries.
            String query = intent.getStringExtra("search submit");
            progressBar.show();
            SearchController.searchUsers(getActivity(), new NetworkCallback() {
                @Override
                public void onCompleted(Exception e, Object result) {
                    ArrayList<SimpleUser> searchResult = (ArrayList<SimpleUser>) result;
                    progressBar.hide();
                    if (e != null)
                        ErrorUtil.showError(getActivity(), e);
                    else {
                        // The "No Result" text shows only when the adapter count is 0; otherwise
                        // the ListView hides the empty view.
                        if (searchResult.isEmpty())
                            emptyView.setText("No Result");
                        // The old list is emptied and the result list becomes the adapter's data.
                        // notifyDataSetChanged then makes the ListView read the count and rows
                        // again.
                        adapter.users.clear();
                        adapter.users = searchResult;
                        adapter.notifyDataSetChanged();
                    }
                }
            }, query);
        }
    };

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(searchReceiver);
        super.onDestroyView();
    }
}
