/*
 * Sends a like or an unlike for a post, or for a choice within it, and shows the rewards the
 * server returns. onRun picks one of four URLs from choiceId and likePost, waits on the request,
 * then parses MyRewards, shows toasts for them and posts them sticky. Unlike the other jobs here,
 * this one is persisted and can be retried.
 */
package com.zennerix.job;

import android.content.Context;
import android.text.TextUtils;

import com.norrolor.AgmoUser;
import com.norrolor.URLConst;
import com.norrolor.Utils;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;
import com.zennerix.event.ExceptionEvent;
import com.zennerix.event.RewardEvent;
import com.zennerix.model.AgmoError;
import com.zennerix.model.MyRewards;

import de.greenrobot.event.EventBus;

import lombok.SneakyThrows;

public class LikePostOrChoiceJob extends Job
{
    /**
     * Passed only to the like URLs; when likePost is false it is ignored.
     */
    private boolean liked;
    // true for like, false for unlike
    private boolean likePost;
    private String postId;
    // null or empty for a post, otherwise the choice of the post
    private String choiceId;

    public LikePostOrChoiceJob(boolean likePost, String postId, boolean liked)
    {
        // persist() stores the job so it survives an app restart, and every field is saved with
        // it.
        super(new Params(10).requireNetwork().persist());
        this.likePost = likePost;
        this.postId = postId;
        this.choiceId = null;
        this.liked = liked;
    }

    public LikePostOrChoiceJob(boolean likePost, String postId, String choiceId, boolean liked)
    {
        super(new Params(10).requireNetwork().persist());
        this.likePost = likePost;
        this.postId = postId;
        this.choiceId = choiceId;
        this.liked = liked;
    }

    @Override
    public void onAdded()
    {

    }

    @Override
    @SneakyThrows
    public void onRun()
    {
        Context context = getApplicationContext();
        String accessToken = AgmoUser.getInstance(context).getAccessToken();

        String url;
        // TextUtils.isEmpty treats null and "" alike, so the first constructor, which leaves
        // choiceId null, always takes the post branch. Example: likePost false with choiceId "c"
        // builds the unlike-choice URL, and liked goes unused.
        if (TextUtils.isEmpty(choiceId)) // LikePost or UnlikePost
        {
            url = likePost ?
                URLConst.getLikePostUrl(accessToken, postId, liked) : URLConst
                .getUnlikePostUrl(accessToken, postId);
        }
        else // LikeChoice or UnlikeChoice
        {
            url = likePost ?
                URLConst.getLikeChoiceUrl(accessToken, postId, choiceId, liked) : URLConst
                .getUnlikeChoiceUrl(accessToken, postId, choiceId);
        }

        Response<String> response = Ion.with(context).load(url).setHeader("Content-Type", "application/json")
            .asString().withResponse().get();

        String result = response.getResult();
        int statusCode = response.getHeaders().code();
        if (statusCode != 200)
        {
            AgmoError agmoError = new AgmoError(result);
            // Posted before throwing because shouldReRunOnThrowable posts nothing, so this is the
            // only failure notice subscribers get.
            EventBus.getDefault().post(new ExceptionEvent(agmoError));
            throw agmoError;
        }

        MyRewards rewards = Utils.parseRewards(getApplicationContext(), result);
        Utils.showRewardToasts(getApplicationContext(), rewards);
        EventBus.getDefault().postSticky(new RewardEvent.OnGetMyReward(rewards));
    }

    @Override
    protected void onCancel()
    {

    }

    /**
     * || binds tighter than ?:, so an AgmoError or reaching maxRunCount cancels, while anything
     * else is retried through createExponentialBackoff(3, 1000); a failure that uses up its runs
     * ends without any event.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount,
                                                     int maxRunCount)
    {
        // server errors are not retried
        return (throwable instanceof AgmoError) ||
            runCount >= maxRunCount ? RetryConstraint.CANCEL : RetryConstraint
            .createExponentialBackoff(3, 1000);
    }
}
