/*
 * Lists the user's groups in an endlessly scrolling, pull-to-refresh list whose quick-return
 * header opens group creation. loadGroups fetches one page at offset adapter.getCount(), appends
 * it, shows or hides the empty text and caches the groups in GroupHolder, where
 * GroupMembersFragment looks them up. onResume, swipe refresh and the list's load-more callback
 * all lead to loadGroups, and the first two clear the adapter first so loading restarts at offset
 * 0. onQuit confirms and then calls GroupController.deleteGroup, removing the group from the list
 * on success.
 */
package com.zennerix.ui.group;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norrolor.ErrorUtil;
import com.norrolor.widget.EndlessListView;
import com.manuelpeinado.quickreturnheader.QuickReturnHeaderHelper;
import com.zennerix.R;
import com.zennerix.controller.GroupController;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.model.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * Set as the adapter's quitListener, so the adapter's quit action ends in onQuit.
 */
public class GroupollFragment extends Fragment implements GroupAdapter.OnQuitGroup {

    // page size of the group list
    private static final int GROUP_LIMIT = 15;

    public static Fragment newInstance() {
        return new GroupollFragment();
    }

    private EndlessListView listView;
    TextView emptyView;
    private ContentLoadingProgressBar progressBar;
    GroupAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
        }

        // Combines the list layout with a header that slides back in on scroll; tapping the header
        // opens CreateGroupActivity.
        QuickReturnHeaderHelper helper = new QuickReturnHeaderHelper(getActivity(), R.layout.groupoll_listview, R.layout.list_header_groupoll);
        View view = helper.createView();
        helper.getHeaderView().setOnClickListener(createGroupListener);

        listView = (EndlessListView) view.findViewById(android.R.id.list);
        emptyView = (TextView) view.findViewById(R.id.empty);
        progressBar = (ContentLoadingProgressBar) view.findViewById(R.id.progressbar);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                // Clearing first makes the next request start at offset 0; footerAdded is set
                // ahead of the load and loadGroups recomputes it from the page size.
                adapter.clear();
                listView.footerAdded = true;
                loadGroups();
            }
        });
        Resources res = getResources();
        swipeRefresh.setProgressViewOffset(false,
                res.getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin),
                res.getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin));
        swipeRefresh.setColorSchemeResources(R.color.pollbook_green);

        adapter = new GroupAdapter(getActivity(), new ArrayList<Group>(GROUP_LIMIT));
        adapter.quitListener = this;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnLoadMoreListener(loadMoreListener);
        // Stays visible until the first loadGroups callback hides it.
        progressBar.show();
        return view;
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Group group = (Group) parent.getItemAtPosition(position);
            // Opens GroupHapenningActivity for the tapped Group.
            GroupHapenningActivity.start(getActivity(), group);
        }
    };

    private final View.OnClickListener createGroupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CreateGroupActivity.start(getActivity());
        }
    };

    private final EndlessListView.OnLoadMoreListener loadMoreListener = new EndlessListView.OnLoadMoreListener() {
        @Override
        public final void onLoadMore() {
            loadGroups();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads from scratch and empties the GroupHolder cache, so the cache holds
        // only groups loaded since this resume.
        adapter.clear();
        GroupHolder.clear();
        loadGroups();
    }

    private void loadGroups() {
        GroupController.getGroups(getActivity(), new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, Object result) {
                // The cast runs before the error check; the list is only used on success.
                List<Group> friends = (List<Group>) result;
                // On both outcomes the initial spinner, refresh spinner and endless-list loading
                // state are all stopped so another load can start.
                progressBar.hide();
                swipeRefresh.setRefreshing(false);
                listView.finishLoading();
                if (e != null) {
                    // On error the message replaces the empty text even when earlier pages are
                    // still listed.
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(ErrorUtil.getErrorMessage(e));
                    ErrorUtil.showError(getActivity(), e);
                } else {
                    // A full page keeps the load-more footer: 15 groups sets it true and triggers
                    // another load on scroll, 9 sets it false and paging stops.
                    listView.footerAdded = friends.size() >= GROUP_LIMIT;
                    adapter.addAll(friends);
                    if (adapter.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                        emptyView.setText("No Groupoll.");
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    // Caches only this page's groups, adding to whatever earlier pages put there
                    // since the last clear.
                    GroupHolder.cacheAll(friends);
                }
            }
        }, adapter.getCount());
    }

    @Override
    public final void onQuit(final Group group) {
        new AlertDialog.Builder(getActivity())
                .setTitle("Quit Group")
                .setMessage("Are you sure you want to quit " + group.getGroupName() + "?")
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton("Quit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ProgressDialog dialog1 = ProgressDialog.show(getActivity(), "", "", true);
                        GroupController.deleteGroup(getActivity(), new NetworkCallback() {
                            @Override
                            public void onCompleted(Exception e, Object result) {
                                if (dialog1 != null) {
                                    dialog1.dismiss();
                                }
                                if (e != null) {
                                    ErrorUtil.showError(getActivity(), e);
                                } else {
                                    adapter.remove(group);
                                    if (adapter.isEmpty()) {
                                        emptyView.setVisibility(View.VISIBLE);
                                        emptyView.setText("No Groupoll.");
                                    } else {
                                        emptyView.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }, group.getGroupId());
                        // The confirmation closes at once while the request runs behind the
                        // progress dialog.
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
