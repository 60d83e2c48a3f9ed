/*
 * Asks the server to hide one post for the current user and reports the result through EventBus.
 * onRun reads the access token, builds the hide URL for postId, waits on the Ion request and posts
 * HidePostSuccess carrying the same postId, so subscribers can tell which post was hidden. A
 * non-200 status becomes an AgmoError, and shouldReRunOnThrowable turns that, or any other
 * throwable, into HidePostFailed and cancels.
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
import com.zennerix.event.HidePostEvent;
import com.zennerix.model.AgmoError;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ExecutionException;

public class HidePostJob extends Job
{
    private String postId;

    public HidePostJob(String postId)
    {
        // Priority 1000 ranks it above the jobs created with 10 when both are waiting.
        super(new Params(1000).requireNetwork());
        this.postId = postId;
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
        String url = URLConst.getHidePostUrl(accessToken, postId);
        Response<String> response = Ion.with(context).load(url)
            .setHeader("Content-Type", "application/json")
            .asString().withResponse().get();

        String result = response.getResult();
        int statusCode = response.getHeaders().code();
        // Only this status check tells success from failure.
        if (statusCode != 200)
        {
            throw new AgmoError(result);
        }

        EventBus.getDefault().post(new HidePostEvent.HidePostSuccess(postId));
    }

    @Override
    protected void onCancel()
    {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable e, int runCount, int maxRunCount)
    {
        EventBus.getDefault().post(new HidePostEvent.HidePostFailed(e));
        return RetryConstraint.CANCEL;
    }
}
