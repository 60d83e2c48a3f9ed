/*
 * Job that fetches a single boost report by id and posts the parsed PurchaseFeature. On a non-OK
 * status it does not throw: it posts an ExceptionEvent carrying the server error, then
 * OnGetBoostReportFailed, and returns normally, so the job counts as finished. Only thrown
 * exceptions, such as request failures, go through shouldReRunOnThrowable, which posts the same
 * failure event without the error and cancels.
 */
package com.zennerix.job;

import com.norrolor.URLConst;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;
import com.zennerix.event.ExceptionEvent;
import com.zennerix.event.PurchaseEvent;
import com.zennerix.model.AgmoError;
import com.zennerix.model.PurchaseFeature;

import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutionException;

public class GetBoostReportJob extends Job {

    private String reportId;

    //region Constructor

    public GetBoostReportJob(String reportId) {
        super(new Params(1000).requireNetwork());

        // The only input to the report URL; no access token is passed.
        this.reportId = reportId;
    }

    //endregion

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws InterruptedException, ExecutionException {
        String url = URLConst.getReportPaidFeatureUrl(this.reportId);
        Response<String> response = Ion.with(getApplicationContext())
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
            EventBus.getDefault().post(new PurchaseEvent.OnGetBoostReportFailed());
            return;
        }

        // PurchaseFeature.toJson takes the response body and returns the parsed feature; any
        // exception it throws goes to shouldReRunOnThrowable.
        PurchaseFeature feature = PurchaseFeature.toJson(json);
        EventBus.getDefault().post(new PurchaseEvent.OnGetBoostReport(feature));
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        EventBus.getDefault().post(new PurchaseEvent.OnGetBoostReportFailed());
        return RetryConstraint.CANCEL;
    }
}
