/*
 * Marks one reward as used on the server with a PUT and publishes the updated purchase. onRun
 * builds the invalidate URL from the access token and rewardId, sends the request, parses the 200
 * body into a Purchase and posts it as a sticky event. Every throwable from onRun, including the
 * AgmoError for a non-200 status, is reported as OnInvalidateFailed and the job is cancelled.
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
import com.zennerix.event.PurchaseEvent;
import com.zennerix.model.AgmoError;
import com.zennerix.model.Purchase;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ExecutionException;

public class InvalidateRewardJob extends Job
{

    private int rewardId;

    public InvalidateRewardJob(int rewardId)
    {
        super(new Params(1000).requireNetwork());
        this.rewardId = rewardId;
    }

    @Override
    public void onAdded()
    {

    }

    @Override
    public void onRun() throws AgmoError, InterruptedException, ExecutionException
    {
        Context context = getApplicationContext();
        String accessToken = AgmoUser.getInstance(context).getAccessToken();
        String url = URLConst.getInvalidateVoucherUrl(accessToken, rewardId);
        // The reward is identified only through the URL; the body is set to an empty string and
        // carries no data.
        Response<String> response = Ion.with(context).load("PUT", url)
            .setHeader("Content-Type", "application/json")
            .setStringBody("")
            .asString().withResponse().get();

        String result = response.getResult();
        int statusCode = response.getHeaders().code();
        if (statusCode != 200)
        {
            throw new AgmoError(result);
        }

        Purchase purchase = Purchase.fromJson(result);

        // Sticky, so a screen that registers after the job finishes still receives the invalidated
        // purchase; the failure event below is not sticky and reaches only current subscribers.
        EventBus.getDefault().postSticky(new PurchaseEvent.OnInvalidate(purchase));
    }

    @Override
    protected void onCancel()
    {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable e, int runCount, int maxRunCount)
    {
        EventBus.getDefault().post(new PurchaseEvent.OnInvalidateFailed(e));
        return RetryConstraint.CANCEL;
    }
}
