/*
 * Job that fetches the list of paid features at priority 10 once network is available, and posts
 * it as a sticky OnGetPaidFeatures. A non-OK status is handled in place: the job posts an
 * ExceptionEvent with the server error, then OnGetPaidFeaturesFailed, and returns without
 * throwing. Thrown failures from the request or from PaidFeature.toList post only
 * OnGetPaidFeaturesFailed, with no cause, and cancel the job.
 */
package com.zennerix.job;

import android.content.Context;

import com.norrolor.URLConst;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;
import com.zennerix.event.ExceptionEvent;
import com.zennerix.event.PaidFeatureEvent;
import com.zennerix.model.AgmoError;
import com.zennerix.model.PaidFeature;

import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class GetPaidFeaturesJob extends Job {

    public GetPaidFeaturesJob() {
        super(new Params(10).requireNetwork());
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws InterruptedException, ExecutionException {
        Context context = getApplicationContext();

        // No access token is passed, unlike in the per-user jobs.
        String url = URLConst.getPaidFeaturePriceUrl();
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
            EventBus.getDefault().post(new PaidFeatureEvent.OnGetPaidFeaturesFailed());
            return;
        }

        List<PaidFeature> featureList = PaidFeature.toList(json);
        // Sticky, so a subscriber that registers later still receives the last list without a new
        // request.
        EventBus.getDefault().postSticky(new PaidFeatureEvent.OnGetPaidFeatures(featureList));
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // The throwable is dropped here; subscribers only learn that the fetch failed.
        EventBus.getDefault().post(new PaidFeatureEvent.OnGetPaidFeaturesFailed());
        return RetryConstraint.CANCEL;
    }
}
