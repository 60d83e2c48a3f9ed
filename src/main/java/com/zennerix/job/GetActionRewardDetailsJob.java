/*
 * Job that fetches the reward details for user actions from a URL built without an access token,
 * at priority 10 once network is available. The OK body is parsed into ActionRewardDetails and
 * posted sticky, so subscribers that register later still get the latest details. A non-OK status
 * throws an AgmoError built from the body; that and any request or parsing failure reach
 * shouldReRunOnThrowable, which posts the failure with its cause and cancels.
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
import com.zennerix.model.ActionRewardDetails;
import com.zennerix.model.AgmoError;

import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutionException;

public class GetActionRewardDetailsJob extends Job {

    public GetActionRewardDetailsJob() {
        super(new Params(10).requireNetwork());
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws AgmoError, InterruptedException, ExecutionException {
        Context context = getApplicationContext();

        String url = URLConst.getActionRewardDetailsUrl();
        // Blocks until the response arrives; interruption or request errors propagate as the
        // declared exceptions.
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

        ActionRewardDetails details = ActionRewardDetails.fromJson(json);
        EventBus.getDefault().postSticky(new RewardEvent.OnGetActionRewardDetails(details));
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        EventBus.getDefault().post(new RewardEvent.OnGetActionRewardDetailsFailed(throwable));
        return RetryConstraint.CANCEL;
    }
}
