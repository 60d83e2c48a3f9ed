/*
 * Job that fetches the current user's credit balance, with the access token in the URL, and posts
 * it as a sticky OnGetUserCredit. The response is read as a JSON object whose integer Result field
 * is the credit. Unlike the other jobs here it retries on failure: a non-OK status throws an
 * AgmoError, a missing or non-integer Result throws JSONException, and both lead to a retry with
 * backoff.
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
import com.zennerix.event.UserEvent;
import com.zennerix.model.AgmoError;

import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMyCreditJob extends Job {

    public GetMyCreditJob() {
        super(new Params(10).requireNetwork());
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws AgmoError, InterruptedException, ExecutionException, JSONException {
        Context context = getApplicationContext();

        String url = URLConst.getUserCreditsUrl(AgmoUser.getInstance(context).getAccessToken());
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

        JSONObject object = new JSONObject(json);
        // getInt throws JSONException when Result is absent or not convertible to an int; for
        // example {"Result": 42} gives 42.
        int credit = object.getInt("Result");
        EventBus.getDefault().postSticky(new UserEvent.OnGetUserCredit(credit));

    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // The failure event fires only once runCount has reached maxRunCount, on the last allowed
        // attempt; earlier failures post nothing.
        if(runCount >= maxRunCount) {
            EventBus.getDefault().post(new UserEvent.OnGetUserCreditFailed());
        }

        return RetryConstraint.createExponentialBackoff(3, 1000L);
    }
}
