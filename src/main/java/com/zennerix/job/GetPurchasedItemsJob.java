/*
 * Job that fetches one page of the current user's purchases, with a fixed page size of 15 and the
 * page chosen by the caller, and posts it as a sticky OnGetPurchasedItems. On a non-OK status it
 * posts an ExceptionEvent with the server error and then throws it; shouldReRunOnThrowable then
 * posts OnGetPurchasedItemsFailed and cancels. Request and parsing exceptions reach the same
 * handler without the ExceptionEvent.
 */
package com.zennerix.job;

import android.content.Context;

import com.norrolor.AgmoUser;
import com.norrolor.URLConst;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;
import com.zennerix.event.ExceptionEvent;
import com.zennerix.event.PurchaseEvent;
import com.zennerix.model.AgmoError;
import com.zennerix.model.Purchase;

import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;
import java.util.List;

import lombok.SneakyThrows;

public class GetPurchasedItemsJob extends Job {


    /**
     * Passed unchanged to URLConst.getAllPurchasesUrl after pageSize; for example, page 2 asks for
     * that page of 15 items.
     */
    private final int page;
    private final int pageSize;

    public GetPurchasedItemsJob(int page) {
        super(new Params(10).requireNetwork());
        this.pageSize = 15;
        this.page = page;
    }

    @Override
    public void onAdded() {

    }

    @Override
    @SneakyThrows
    public void onRun() {
        Context context = getApplicationContext();

        String url = URLConst.getAllPurchasesUrl(AgmoUser.getInstance(context).getAccessToken(), pageSize, page);
        Response<String> response = Ion.with(context)
                .load(url)
                .setHeader("Content-Type", "application/json")
                .asString()
                .withResponse()
                .get();

        String json = response.getResult();
        int statusCode = response.getHeaders().code();

        if (statusCode != HttpURLConnection.HTTP_OK) {
            AgmoError error = new AgmoError(json);
            EventBus.getDefault().post(new ExceptionEvent(error));
            throw error;
        }

        List<Purchase> purchases = Purchase.toList(json);
        // Sticky: the bus keeps only the last page fetched, so a late subscriber sees that page,
        // not an accumulated list.
        EventBus.getDefault().postSticky(new PurchaseEvent.OnGetPurchasedItems(purchases));
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        EventBus.getDefault().post(new PurchaseEvent.OnGetPurchasedItemsFailed());
        return RetryConstraint.CANCEL;
    }
}
