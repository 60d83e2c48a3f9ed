/*
 * Submits a claim for a reward item and publishes the resulting purchase through EventBus. The
 * ClaimForm is either built from an item id and type or passed in whole. onRun sends it as JSON to
 * the purchase URL, parses a 200 reply into a Purchase and posts it sticky. Any throwable,
 * including the AgmoError for a non-200 status, posts OnRedeemRewardFailed and cancels, so a claim
 * is tried once.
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
import com.zennerix.model.ClaimForm;
import com.zennerix.model.Purchase;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ExecutionException;

public class RedeemRewardJob extends Job
{

    private ClaimForm claimForm;

    public RedeemRewardJob(int itemId, int itemType)
    {
        super(new Params(1000).requireNetwork());
        this.claimForm = new ClaimForm();
        claimForm.setItemId(itemId);
        claimForm.setItemType(itemType);
    }

    /**
     * The form is kept by reference and turned into JSON only when the job runs, not at
     * construction.
     */
    public RedeemRewardJob(ClaimForm claimForm)
    {
        super(new Params(1000).requireNetwork());
        this.claimForm = claimForm;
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

        String url = URLConst.getPurchaseUrl(accessToken);
        Response<String> response = Ion.with(context).load(url)
            .setHeader("Content-Type", "application/json")
            .setStringBody(claimForm.toJson())
            .asString().withResponse().get();

        String result = response.getResult();
        int statusCode = response.getHeaders().code();
        if (statusCode != 200)
        {
            throw new AgmoError(result);
        }

        Purchase purchase = Purchase.fromJson(result);
        // Sticky, so a subscriber that registers after the job finishes still receives the
        // purchase.
        EventBus.getDefault().postSticky(new PurchaseEvent.OnRedeemReward(purchase));

    }

    @Override
    protected void onCancel()
    {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable e, int runCount, int maxRunCount)
    {
        EventBus.getDefault().post(new PurchaseEvent.OnRedeemRewardFailed(e));
        return RetryConstraint.CANCEL;
    }
}
