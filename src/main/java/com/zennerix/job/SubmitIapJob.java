/*
 * Sends an in-app purchase receipt and its signature to the server for the current user. onRun
 * wraps the two values in a JSON object, sends it to the IAP URL and waits for the reply. On 200
 * it posts OnSubmitReceiptToServer with receiptId, so subscribers can match the result to the
 * purchase. A non-200 status posts an ExceptionEvent and throws, after which
 * shouldReRunOnThrowable posts OnSubmitReceiptToServerFailed. That case yields both events, while
 * a request that fails outright yields only the second.
 */
package com.zennerix.job;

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

import de.greenrobot.event.EventBus;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * Submit receipt to server after the purchase.
 */
public class SubmitIapJob extends Job
{

    private final String receiptData;
    private final String signature;
    /**
     * Never sent to the server; it only travels back in the success event.
     */
    private String receiptId;

    public SubmitIapJob(String receiptData, String signature, String receiptId)
    {
        super(new Params(1000).requireNetwork());

        this.receiptData = receiptData;
        this.signature = signature;
        this.receiptId = receiptId;
    }


    @Override
    public void onAdded()
    {

    }

    @Override
    @SneakyThrows
    public void onRun()
    {
        String url = URLConst.getAndroidIapUrl(AgmoUser.getInstance(getApplicationContext())
                                                   .getAccessToken());
        JSONObject object = new JSONObject();
        object.put("ReceiptData", receiptData);
        object.put("Signature", signature);

        Response<String> response = Ion.with(getApplicationContext()).load(url)
            .setHeader("Content-Type", "application/json")
            .setStringBody(object.toString())
            .asString().withResponse().get();

        String result = response.getResult();
        int statusCode = response.getHeaders().code();
        if (statusCode != 200)
        {
            AgmoError agmoError = new AgmoError(result);
            EventBus.getDefault().post(new ExceptionEvent(agmoError));
            throw agmoError;
        }

        EventBus.getDefault().post(new PaidFeatureEvent.OnSubmitReceiptToServer(receiptId));
    }

    @Override
    protected void onCancel()
    {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount,
                                                     int maxRunCount)
    {
        // The failure event carries neither the throwable nor receiptId, and the job is cancelled
        // without retry.
        EventBus.getDefault().post(new PaidFeatureEvent.OnSubmitReceiptToServerFailed());
        return RetryConstraint.CANCEL;
    }
}
