/*
 * Shows the user's purchased items as a paged list with pull-to-refresh and load-more. Loading is
 * done by a queued GetPurchasedItemsJob, and its results come back as EventBus events on the main
 * thread. The refresh layout's isRefreshing flag is the state shared between the request and the
 * response. When it is set, loadPurchases asks from offset 0 and the success handler clears the
 * adapter before adding rows; otherwise a page is appended after the current rows. Redeem and
 * invalidate events arrive as sticky events, force a full refresh, and are then removed.
 */
package com.zennerix.ui.rewards;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norrolor.Utils;
import com.norrolor.widget.EndlessListView;
import com.zennerix.MyApplication;
import com.zennerix.R;
import com.zennerix.event.PurchaseEvent;
import com.zennerix.job.GetPurchasedItemsJob;
import com.zennerix.model.Purchase;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;
import java.util.List;

public class PurchasesFragment extends Fragment {

    /**
     * Takes no arguments because the list is built entirely from job results.
     */
    public static Fragment newInstance() {
        return new PurchasesFragment();
    }

    private PurchasesAdapter adapter;

    private View progressContainer;
    private View listContainer;
    private EndlessListView listView;
    private TextView emptyText;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.purchases_listview, container, false);

        listContainer = view.findViewById(R.id.list_container);
        progressContainer = view.findViewById(R.id.progress_container);
        listView = (EndlessListView) view.findViewById(android.R.id.list);
        emptyText = (TextView) view.findViewById(R.id.empty);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        // A pull sets refreshing before this callback runs, so loadPurchases asks from offset 0
        // and the result replaces the list.
        refreshLayout.setOnRefreshListener(() -> loadPurchases());
        refreshLayout.setColorSchemeResources(R.color.pollbook_green);

        // Initial capacity of 15 matches the page size tested in the success handler.
        adapter = new PurchasesAdapter(getActivity(), new ArrayList<Purchase>(15));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setOnLoadMoreListener(loadMoreListener);

        // The adapter's buttons use this listener, and it expects each clicked view's tag to hold
        // a Purchase.
        adapter.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Purchase purchase = (Purchase) v.getTag();
                RewardDetailActivity.openPurchase(getActivity(), purchase);
            }
        };

        emptyText.setText("No Purchased Items");
        listView.setEmptyView(emptyText);
        // First load: nothing is refreshing and the adapter is empty, so the offset is 0.
        loadPurchases();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events arrive from the first onStart until the view is destroyed, so results for a
        // request still loading are not lost while the fragment is stopped.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this no results reach the fragment, so a response arriving after the view is gone
        // is not delivered here.
        EventBus.getDefault().unregister(this);
    }

    //region Functions

    private void loadPurchases() {
        // For example, with 30 rows shown, load-more asks from offset 30, while a pull-to-refresh
        // asks from 0.
        int offset = refreshLayout.isRefreshing() ? 0 : adapter.getCount();
        MyApplication.enqueueJob(new GetPurchasedItemsJob(offset));
    }

    private void showList() {
        // Called after every response, success or failure, so the progress view never stays over
        // the list.
        Utils.crossFadeViews(listContainer, progressContainer);
    }

    //endregion

    //region EventBus

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHandle(PurchaseEvent.OnGetPurchasedItems event) {
        // Clearing here rather than when the refresh starts keeps the old rows visible until the
        // new page arrives.
        if (refreshLayout.isRefreshing()) {
            adapter.clear();
        }

        List<Purchase> purchases = event.purchases;
        // A full page of 15 or more suggests more may exist and keeps the load-more footer; for
        // example, 7 items marks the last page.
        listView.footerAdded = purchases.size() >= 15;
        adapter.addAll(purchases);

        showList();
        refreshLayout.setRefreshing(false);
        // Ends the load-more state so that the next scroll to the end can request another page.
        listView.finishLoading();
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHandle(PurchaseEvent.OnGetPurchasedItemsFailed event) {
        // Existing rows are kept on failure, but both loading indicators are ended so the user can
        // pull or scroll again.
        showList();
        refreshLayout.setRefreshing(false);
        listView.finishLoading();
    }

    /**
     * Sticky, so a redeem posted while the fragment was not registered is still delivered on
     * registration. Priority 1000 puts this subscriber ahead of lower-priority ones.
     */
    @Subscribe(threadMode = ThreadMode.MainThread, priority = 1000, sticky = true)
    public void onHandle(PurchaseEvent.OnRedeemReward event) {
        // Setting refreshing first makes loadPurchases use offset 0 and makes the success handler
        // clear the list.
        refreshLayout.setRefreshing(true);
        loadPurchases();
        // Removed once handled, so the same sticky event does not trigger another reload on the
        // next registration.
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MainThread, sticky = true)
    public void onHandle(PurchaseEvent.OnInvalidate event) {
        // Same full reload as for a redeem, so a purchase marked used shows its new state.
        refreshLayout.setRefreshing(true);
        loadPurchases();
        EventBus.getDefault().removeStickyEvent(event);
    }

    //endregion

    //region Listeners

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row's data comes from the adapter at the tapped position, not from a tag.
            Purchase item = (Purchase) parent.getItemAtPosition(position);
            RewardDetailActivity.openPurchase(getActivity(), item);
        }
    };

    /**
     * Reaching the end of the list loads the next page from the current row count.
     */
    private final EndlessListView.OnLoadMoreListener loadMoreListener = this::loadPurchases;

    //endregion
}
