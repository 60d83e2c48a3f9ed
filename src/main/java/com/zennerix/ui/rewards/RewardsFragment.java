/*
 * Shows a paged list of reward items that a background job loads and that come back as event-bus
 * events on the main thread. onCreateView builds the list and asks for the first page.
 * Pull-to-refresh and reaching the list end both call loadRewardItems, which takes its offset from
 * the rows already in the adapter, or 0 during a refresh. Handlers get events only while the
 * fragment is registered between onStart and onStop. The redeem handlers dismiss a progress dialog
 * that this fragment builds but never shows itself.
 */
package com.zennerix.ui.rewards;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norrolor.ErrorUtil;
import com.norrolor.Utils;
import com.norrolor.widget.EndlessListView;
import com.zennerix.MyApplication;
import com.zennerix.R;
import com.zennerix.event.PurchaseEvent;
import com.zennerix.event.RewardEvent;
import com.zennerix.job.GetRewardItemsJob;
import com.zennerix.model.RewardItem;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;
import java.util.List;

public class RewardsFragment extends Fragment {

    private View listContainer;
    private View progressContainer;
    private EndlessListView listView;
    private RewardsAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView emptyView;
    private ProgressDialog progressDialog;
    /**
     * A row tap opens the detail screen for the RewardItem the adapter holds at that position.
     */
    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            RewardItem item = (RewardItem) adapterView.getItemAtPosition(position);
            RewardDetailActivity.openRewardItem(getActivity(), item);
        }
    };
    /**
     * EndlessListView calls this at the end of the list; the next page starts after the rows
     * already loaded.
     */
    private final EndlessListView.OnLoadMoreListener loadMoreListener = new EndlessListView.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            loadRewardItems();
        }
    };

    public static Fragment newInstance() {
        return new RewardsFragment();
    }

    public RewardsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rewards_listview, container, false);
        listContainer = v.findViewById(R.id.list_container);
        progressContainer = v.findViewById(R.id.progress_container);
        listView = (EndlessListView) v.findViewById(android.R.id.list);
        emptyView = (TextView) v.findViewById(R.id.empty);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.ptr_layout);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        loadRewardItems();
                    }
                });
        swipeRefreshLayout.setColorSchemeResources(R.color.pollbook_green);

        // The initial capacity of 15 matches the page size that the success handler uses to judge
        // whether more pages exist.
        adapter = new RewardsAdapter(getActivity(), new ArrayList<RewardItem>(15));
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(onItemClickListener);

        listView.setOnLoadMoreListener(loadMoreListener);

        // A second route to the detail screen, for views inside a row that carry their RewardItem
        // as their tag.
        adapter.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RewardItem rewardItem = (RewardItem) v.getTag();
                RewardDetailActivity.openRewardItem(getActivity(), rewardItem);
            }
        };
        // The empty view reads "No Rewards" until a failed load replaces its text with the default
        // error message.
        listView.setEmptyView(emptyView);
        emptyView.setText("No Rewards");
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        // The first page is requested as soon as the view exists, and its result comes back
        // through the onHandle methods.
        loadRewardItems();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here pairs with unregistering in onStop, so events posted while the fragment
        // is stopped never reach its views.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Example: a page of 15 items sets footerAdded to true and allows another load, while a page
     * of 9 sets it to false and ends paging.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHandle(RewardEvent.OnGetRewardItems event) {
        // While swipeRefreshLayout is refreshing, the new page replaces the list instead of
        // being appended.
        if (swipeRefreshLayout.isRefreshing()) {
            adapter.clear();
        }
        List<RewardItem> items = event.items;
        // A full page means more items may be available
        listView.footerAdded = items.size() >= 15;
        adapter.addAll(items);
        showContent();
        swipeRefreshLayout.setRefreshing(false);
        listView.finishLoading();
    }

    /**
     * Stops both loading indicators and keeps any rows already shown. The error text appears only
     * if the list is empty, because it goes on the empty view.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHandle(RewardEvent.OnGetRewardItemsFailed event) {
        showContent();
        swipeRefreshLayout.setRefreshing(false);
        listView.finishLoading();
        emptyView.setText(ErrorUtil.getDefaultErrorMessage());
        ErrorUtil.showError(getActivity(), event.throwable);
    }

    /**
     * Because the subscription is sticky, the last OnRedeemReward posted is delivered again on
     * each register in onStart, even if it was posted earlier.
     */
    @Subscribe(threadMode = ThreadMode.MainThread, sticky = true)
    public void onHandle(PurchaseEvent.OnRedeemReward event) {
        progressDialog.dismiss();

    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHandle(PurchaseEvent.OnRedeemRewardFailed event) {
        progressDialog.dismiss();
        ErrorUtil.showError(getActivity(), event.throwable);
    }

    /**
     * skip is the number of rows already shown. For example, two full pages of 15 give skip 30.
     * While refreshing it is 0, so the list starts over.
     */
    private void loadRewardItems() {

        int skip = swipeRefreshLayout.isRefreshing() ? 0 : adapter.getCount();
        MyApplication.enqueueJob(new GetRewardItemsJob(skip));
    }

    /**
     * Runs after every response, success or failure.
     */
    private void showContent() {
        Utils.crossFadeViews(listContainer, progressContainer);
    }

}
