/*
 * Background job that sends a PurchaseFeature as JSON to the paid-feature purchase endpoint for
 * the current user and reports the outcome on the event bus. It runs at priority 1000, ahead of
 * the priority-10 jobs, and waits for network. An OK status posts OnBoostPost. Any other status
 * posts an ExceptionEvent with the server error and then throws it, so shouldReRunOnThrowable
 * posts OnBoostPostFailed and cancels without retry.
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
import com.zennerix.event.PaidFeatureEvent;
import com.zennerix.model.AgmoError;
import com.zennerix.model.PurchaseFeature;

import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;

import lombok.SneakyThrows;

public class BoostPostJob extends Job {

    /**
     * Serialized with toJson as the request body; set once at construction.
     */
    private PurchaseFeature feature;

    //region Constructor

    public BoostPostJob(PurchaseFeature feature) {
        super(new Params(1000).requireNetwork());
        this.feature = feature;
    }

    //endregion

    @Override
    public void onAdded() {

    }

    @Override
    @SneakyThrows
    public void onRun() {
        Context context = getApplicationContext();
        String accessToken = AgmoUser.getInstance(context).getAccessToken();
        String url = URLConst.getPurchasePaidFeatureUrl(accessToken);
        // get() blocks this job thread until the request completes; request failures surface as
        // ExecutionException, which @SneakyThrows lets escape undeclared and which ends in
        // shouldReRunOnThrowable.
        Response<String> response = Ion.with(getApplicationContext())
                .load(url)
                .setHeader("Content-Type", "application/json")
                .setStringBody(feature.toJson())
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

        EventBus.getDefault().post(new PaidFeatureEvent.OnBoostPost());
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Posted for every failure, thrown status errors and request exceptions alike; only status
        // errors also get the ExceptionEvent first.
        EventBus.getDefault().post(new PaidFeatureEvent.OnBoostPostFailed());
        return RetryConstraint.CANCEL;
    }
}
