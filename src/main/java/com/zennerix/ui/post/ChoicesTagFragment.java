/*
 * Lets the user pick followed users to tag, then hands the picks back to the calling activity as
 * JSON. The fragment arguments preload earlier picks ("ori_list") and mark already tagged users as
 * disabled ("tagged_list"). The followings list comes from the network or from a static cache
 * shared by all instances, is sorted, and is fed to ChoicesTagAdapter, whose filter the search box
 * drives. Row clicks toggle selection under an action mode. When that mode ends with at least one
 * pick, the selection is returned with RESULT_OK and the activity finishes.
 */
package com.zennerix.ui.post;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrolor.AgmoUser;
import com.norrolor.ErrorUtil;
import com.norrolor.SimpleUserSorter;
import com.norrolor.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zennerix.R;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.controller.UserController;
import com.zennerix.model.SimpleUser;
import com.zennerix.model.User;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * A Fragment allowing the user to choose which followed users to tag.
 */
public class ChoicesTagFragment extends Fragment {

    /**
     * Non-null only while the selection mode is shown. The click handler starts it on the first
     * pick and clears it when the count drops to zero.
     */
    protected ActionMode actionMode;
    private ListView listView;
    ChoicesTagAdapter adapter;
    TextView emptyView;
    ContentLoadingProgressBar progressBar;
    SearchView searchView;
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            ((ChoicesTagActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.cab_background_top_pollbook));
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending the mode is how the selection is committed: with any picks left, the list is
            // serialized under "extras" and returned; otherwise only the normal action bar
            // background is restored. This also runs when the click handler finishes the mode
            // after the last pick is removed, which is why that path returns nothing.
            if(adapter.getSelectedCount() > 0) {
                List<SimpleUser> selectedUsers = adapter.selectedUsers;
                Gson gson = Utils.getGson();
                String toParse = gson.toJson(selectedUsers);
                Intent intent = new Intent();
                intent.putExtra("extras", toParse);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
            else {
                ((ChoicesTagActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_solid_pollbook));
            }
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.select_all:
                    return true;
                case R.id.unselect_all:

                    return true;
            }
            return false;
        }
    };

    /**
     * The bundle must not be null, because onCreateView reads "ori_list" and "tagged_list" from it
     * without a check.
     */
    public static Fragment newInstance(Bundle args) {
        Fragment fragment = new ChoicesTagFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_choice_tag, container, false);
        listView = (ListView) root.findViewById(R.id.listView);
        emptyView = (TextView) root.findViewById(R.id.empty);
        progressBar = (ContentLoadingProgressBar) root.findViewById(R.id.progressbar);
        adapter = new ChoicesTagAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);

        searchView = (SearchView) root.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(queryListener);
        // Clearing focus is posted so it runs after the view is attached rather than during
        // inflation.
        searchView.post(new Runnable() {
            @Override
            public void run() {
                searchView.clearFocus();
            }
        });

        Gson gson = Utils.getGson();

        // previously selected users
        String friendsOriginallyContributed = getArguments().getString("ori_list");
        if(!TextUtils.isEmpty(friendsOriginallyContributed)) {
            Type listTypeToken = new TypeToken<ArrayList<SimpleUser>>() {}.getType();
            List<SimpleUser> users = gson.fromJson(friendsOriginallyContributed, listTypeToken);
            if(!users.isEmpty()) {
                // The parsed list itself becomes the adapter's selection, so later clicks add to
                // and remove from it. The mode opens at once to show the preloaded count.
                adapter.selectedUsers = users;
                adapter.notifyDataSetChanged();
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                actionMode.setTitle(adapter.getSelectedCount() + " selected");
            }
        }

        // previously tagged users
        String taggedUsers = getArguments().getString("tagged_list");
        if(!TextUtils.isEmpty(taggedUsers)) {
            Type listTypeToken = new TypeToken<ArrayList<SimpleUser>>() {}.getType();
            final List<SimpleUser> users = gson.fromJson(taggedUsers, listTypeToken);
            // Already tagged users become disabled rows: they are shown greyed and reported as not
            // enabled to the list.
            adapter.disabledUsers = new HashSet<>(users);
            adapter.notifyDataSetChanged();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (actionMode == null) {
                    actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(actionModeCallback);
                }

                final SimpleUser user = adapter.getUser(position);
                // Selection toggles by list membership. A second click removes the user, and a
                // later click re-adds it at the end, which renumbers the others.
                if (adapter.selectedUsers.contains(user)) {
                    adapter.selectedUsers.remove(user);
                } else {
                    adapter.selectedUsers.add(user);
                }
                adapter.notifyDataSetChanged();
                int numSelected = adapter.getSelectedCount();

                // When the last pick is removed, the mode is finished, which runs
                // onDestroyActionMode with zero picks. The field is cleared so the next click
                // opens a fresh mode.
                if (numSelected <= 0) {
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    actionMode = null;
                } else {
                    actionMode.setTitle(numSelected + " selected");
                }
            }
        });

        // The cache is reused only when the fragment is recreated from saved state within five
        // minutes (300000 ms) of the last fetch; a fresh creation always refetches.
        if(cachedUsers == null || ((System.currentTimeMillis() - cacheTime) > 5 * 60 * 1000) || savedInstanceState == null) {
            progressBar.setVisibility(View.VISIBLE);
            User user = AgmoUser.getInstance(getActivity()).getUser();
            String userId = user.getUserId();
            int totalFollowing = user.getTotalFollowings();
            // Requests every following in one page from offset 0, with 50 to spare: 120 followings
            // gives a limit of 170.
            int limit = totalFollowing + 50;
            UserController.getFollowings(getActivity(), new NetworkCallback() {
                @Override
                public void onCompleted(Exception e, Object result) {
                    ArrayList<SimpleUser> users = (ArrayList<SimpleUser>) result;
                    if (e != null) {
                        ErrorUtil.showError(getActivity(), e);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        if (users.isEmpty()) {
                            emptyView.setText("Start following other users to tag them.");
                        }
                        cacheTime = System.currentTimeMillis();
                        cachedUsers = users;
                        // users and cachedUsers are the same list, so sorting here also orders
                        // what the adapter receives.
                        Collections.sort(cachedUsers, new SimpleUserSorter());
                        // Once a filter has run, addAll only extends the unfiltered list, so the
                        // query, even a cleared one, must run again to show these users.
                        adapter.addAll(users);
                        // reapply the current search query
                        queryListener.onQueryTextChange(searchView.getQuery().toString());
                    }
                }
            }, userId, 0, limit);
        } else
            adapter.addAll(cachedUsers);
        return root;
    }

    final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit to the SearchView's default handling; the list already
            // updates on each keystroke.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Filtering is asynchronous; results reach the adapter later through publishResults.
            adapter.getFilter().filter(newText);
            return true;
        }
    };

    /**
     * Static, so the fetched list and its timestamp outlive this fragment and are shared by every
     * instance in the process.
     */
    static long cacheTime = 0;
    static List<SimpleUser> cachedUsers;
}
