/*
 * Job that asks the server to convert the user's coins into gems, with the access token in the URL
 * and no request body. The OK response body is parsed as the user's updated MyRewards, which is
 * posted before OnConvertGems. Any non-OK status throws an AgmoError built from the body.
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
import com.zennerix.event.RewardEvent;
import com.zennerix.model.AgmoError;
import com.zennerix.model.MyRewards;

import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutionException;

public class ConvertCoinsToGemJob extends Job {

    public ConvertCoinsToGemJob() {
        super(new Params(1000).requireNetwork());
    }

    @Override
    public void onAdded() {
        
    }

    @Override
    public void onRun() throws AgmoError, InterruptedException, ExecutionException {
        Context context = getApplicationContext();

        String url = URLConst.getConvertGemsUrl(AgmoUser.getInstance(context).getAccessToken());
        Response<String> response = Ion.with(context)
                .load(url)
                .setHeader("Content-Type", "application/json")
                .asString()
                .withResponse()
                .get();

        String json = response.getResult();
        int statusCode = response.getHeaders().code();

        if(statusCode != HttpURLConnection.HTTP_OK) {
            throw new AgmoError(json);
        }

        EventBus bus = EventBus.getDefault();
        // Posted non-sticky here, unlike in GetMyRewardsJob, and the rewards are not saved to
        // preferences.
        bus.post(new RewardEvent.OnGetMyReward(MyRewards.fromJson(json)));
        bus.post(new RewardEvent.OnConvertGems());
    }

    @Override
    protected void onCancel() {
        
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // A failed conversion is reported as OnGetMyRewardFailed with the cause, not with a
        // conversion-specific event, and the job is cancelled rather than retried.
        EventBus.getDefault().post(new RewardEvent.OnGetMyRewardFailed(throwable));
        return RetryConstraint.CANCEL;
    }
}
