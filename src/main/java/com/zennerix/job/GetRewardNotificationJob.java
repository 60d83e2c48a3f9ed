/*
 * Loads the current user's reward notification and posts it through EventBus, skipping requests
 * that newer ones have made stale. The static counter is shared by every instance in the process:
 * each constructor takes the next value, and onRun compares its own value with the counter before
 * any network work. A successful run posts the parsed notification. Any throwable posts the
 * failure event and cancels the job without retry.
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
import com.zennerix.event.RewardNotificationEvent;
import com.zennerix.model.AgmoError;
import com.zennerix.model.RewardNotification;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/*
Each job takes a sequence number when it is created.
When it runs, it only does its work if its sequence number is still the latest one,
so older queued requests are skipped once a newer one has been created.
 */
public class GetRewardNotificationJob extends Job
{
    /**
     * Static, so the ordering spans all instances in the process; it starts at 0, so the first job
     * created gets 1.
     */
    private static final AtomicInteger sequenceCounter = new AtomicInteger(0);
    private final int sequenceNumber;

    public GetRewardNotificationJob()
    {
        super(new Params(10).requireNetwork());
        this.sequenceNumber = sequenceCounter.incrementAndGet();
    }

    @Override
    public void onAdded()
    {

    }

    @Override
    public void onRun() throws AgmoError, InterruptedException, ExecutionException
    {
        // Example: three jobs created in turn hold 1, 2 and 3; when job 1 runs the counter reads
        // 3, so it returns and posts neither a success nor a failure event.
        if (sequenceNumber != sequenceCounter.get()) return;

        Context context = getApplicationContext();
        String accessToken = AgmoUser.getInstance(context).getAccessToken();
        String url = URLConst.getRewardNotificationUrl(accessToken);
        Response<String> response = Ion.with(context).load(url)
            .setHeader("Content-Type", "application/json")
            .asString().withResponse().get();

        String result = response.getResult();
        int statusCode = response.getHeaders().code();
        if (statusCode != 200)
        {
            throw new AgmoError(result);
        }

        EventBus.getDefault().post(new RewardNotificationEvent.OnGetRewardNotification(RewardNotification.fromJson(result)));
    }

    @Override
    protected void onCancel()
    {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount)
    {
        EventBus.getDefault().post(new RewardNotificationEvent.OnGetRewardNotificationFailed(throwable));
        return RetryConstraint.CANCEL;
    }
}
