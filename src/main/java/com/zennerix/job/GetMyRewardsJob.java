/*
 * Job that fetches the current user's owned rewards, caches them in the default shared preferences
 * and posts them sticky. A static counter numbers every instance as it is constructed, and only
 * the instance holding the newest number makes the request, so a burst of queued fetches collapses
 * into the last one. A non-OK status throws an AgmoError from the body, and every thrown failure
 * posts OnGetMyRewardFailed with the cause and cancels.
 */
package com.zennerix.job;

import android.content.Context;
import android.preference.PreferenceManager;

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
import java.util.concurrent.atomic.AtomicInteger;

public class GetMyRewardsJob extends Job {

    /**
     * Shared by all instances in the process; it counts constructions, not runs, so a job that is
     * built but never added still makes older ones skip.
     */
    private final static AtomicInteger jobCounter = new AtomicInteger(0);
    /**
     * This instance's number, the counter's value right after incrementing. For example, with jobs
     * built as 1 then 2, job 1 reads the counter as 2 when it runs, skips the fetch and finishes
     * without posting anything, while job 2 fetches.
     */
    private final int jobSequence = jobCounter.incrementAndGet();

    public GetMyRewardsJob() {
        super(new Params(10).requireNetwork());
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws AgmoError, InterruptedException, ExecutionException {
        // only the most recently created job fetches
        if(jobSequence == jobCounter.get()){
            Context context = getApplicationContext();

            String url = URLConst.getOwnedRewardsUrl(AgmoUser.getInstance(context).getAccessToken());
            Response<String> response = Ion
                    .with(context)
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

            MyRewards rewards = MyRewards.fromJson(json);
            AgmoUser user = AgmoUser.getInstance(context);
            // Caches only non-null rewards, in their toString form, under reward_obj; the event
            // below is posted even when rewards is null.
            if(rewards != null){
                PreferenceManager.getDefaultSharedPreferences(user.context).edit().putString("reward_obj", rewards.toString()).apply();
            }
            EventBus.getDefault().postSticky(new RewardEvent.OnGetMyReward(rewards));
        }
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        EventBus.getDefault().post(new RewardEvent.OnGetMyRewardFailed(throwable));
        return RetryConstraint.CANCEL;
    }
}
