/*
 * Job that fetches one coupon by id and posts its Purchase as a sticky OnGetCouponDetail, so a
 * subscriber that registers after the request still receives it. It runs at priority 10 and only
 * once network is available. A non-OK status throws an AgmoError made from the body, and every
 * failure, including request and parse errors, becomes OnGetCouponDetailFailed with the cause,
 * without retry.
 */
package com.zennerix.job;

import android.content.Context;

import com.norrolor.URLConst;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;
import com.zennerix.event.PurchaseEvent;
import com.zennerix.model.AgmoError;
import com.zennerix.model.Purchase;

import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutionException;

public class GetCouponJob extends Job {

    /**
     * Path input for URLConst.getCouponUrl; assigned only in the constructor.
     */
    private String couponId;

    public GetCouponJob(String couponId) {
        super(new Params(10).requireNetwork());

        this.couponId = couponId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws AgmoError, InterruptedException, ExecutionException {
        Context context = getApplicationContext();
        String url = URLConst.getCouponUrl(this.couponId);
        Response<String> response = Ion.with(context)
                .load(url)
                .setHeader("Content-Type", "application/json")
                .asString()
                .withResponse()
                .get();

        String json = response.getResult();
        int statusCode = response.getHeaders().code();

        if(statusCode != HttpURLConnection.HTTP_OK){
            throw new AgmoError(json);
        }

        Purchase purchase = Purchase.fromJson(json);
        // Sticky: this replaces any earlier coupon detail kept by the bus, so a subscriber should
        // check that the coupon matches the one it asked for.
        EventBus.getDefault().postSticky(new PurchaseEvent.OnGetCouponDetail(purchase));
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        EventBus.getDefault().post(new PurchaseEvent.OnGetCouponDetailFailed(throwable));
        return RetryConstraint.CANCEL;
    }
}
