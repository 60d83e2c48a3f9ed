/*
 * Lists incoming user requests, fetching them when the view is created and whenever loadRequests
 * is called, for example by the drawer. Each successful load replaces the adapter. An error keeps
 * the current list and is shown through ErrorUtil. Tapping a row opens that user's profile, while
 * the accept and reject buttons are handled inside RequestAdapter.
 */
package com.zennerix.ui.notification;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.zennerix.controller.UserController;
import com.zennerix.model.SimpleUser;
import com.zennerix.ui.profile.ProfileActivity;

import java.util.List;

public class RequestsFragment extends Fragment {
    /**
     * Null until the first successful load, and replaced wholesale by each later one.
     */
    RequestAdapter adapter;

    private ListView listView;
    private TextView emptyView;

    public static RequestsFragment newInstance() {
        return new RequestsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_view, container, false);
        view.setBackgroundColor(0xffe6e6e6);

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setBackgroundColor(0xffffffff);
        emptyView = (TextView) view.findViewById(R.id.empty);

        ((ContentLoadingProgressBar) view.findViewById(R.id.progressbar)).hide();

        listView.setOnItemClickListener(itemClickListener);

        listView.setEmptyView(emptyView);
        emptyView.setText("No Request");
        // Leaving the adapter unset shows the "No Request" empty view while the fetch is running.
        listView.setAdapter(null);

        loadRequests();

        return view;
    }

    public final void loadRequests() {
        UserController.getRequests(getActivity(), new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {
                List<SimpleUser> requests = (List<SimpleUser>) result;
                if (e != null)
                    ErrorUtil.showError(getActivity(), e);
                else {
                    adapter = new RequestAdapter(getActivity(), requests);
                    listView.setAdapter(adapter);
                }
            }
        });
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Items exist only after a load has set the adapter, so adapter is non-null when a row
            // is tapped.
            SimpleUser user = adapter.getItem(position);
            ProfileActivity.start(getActivity(), user);
        }
    };
}
