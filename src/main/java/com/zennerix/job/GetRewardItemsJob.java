/*
 * Fetches one page of reward items on the job queue and reports the outcome through EventBus.
 * onRun builds the list URL from a fixed limit and the given page, blocks on the Ion request and
 * posts the parsed list. Any throwable from onRun reaches shouldReRunOnThrowable, which posts the
 * failure event and cancels, so each job makes one attempt.
 */
package com.zennerix.job;

import android.content.Context;

import com.norrolor.URLConst;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;
import com.zennerix.event.RewardEvent;
import com.zennerix.model.AgmoError;
import com.zennerix.model.RewardItem;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ExecutionException;

public class GetRewardItemsJob extends Job
{
    /**
     * Fixed at 15 by the constructor, so callers choose only the page.
     */
    private final int limit;
    private final int page;

    public GetRewardItemsJob(int page)
    {
        // requireNetwork makes the queue hold the job until a network is available.
        super(new Params(10).requireNetwork());
        this.limit = 15;
        this.page = page;
    }

    @Override
    public void onAdded()
    {

    }

    @Override
    public void onRun() throws AgmoError, InterruptedException, ExecutionException
    {
        Context context = getApplicationContext();
        String url = URLConst.getAllItemsUrl(limit, page);
        // get() blocks the job's thread until the response arrives; a request that fails outright
        // surfaces as ExecutionException rather than as a status code.
        Response<String> response = Ion.with(context).load(url)
            .setHeader("Content-Type", "application/json")
            .asString().withResponse().get();

        String result = response.getResult();
        int statusCode = response.getHeaders().code();
        if (statusCode != 200)
        {
            throw new AgmoError(result);
        }

        EventBus.getDefault().post(new RewardEvent.OnGetRewardItems(RewardItem.toList(result)));
    }

    @Override
    protected void onCancel()
    {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount)
    {
        EventBus.getDefault().post(new RewardEvent.OnGetRewardItemsFailed(throwable));
        return RetryConstraint.CANCEL;
    }
}
