/*
 * Events for the user's rewards: owned rewards, gem conversion, the list of reward items and
 * per-action reward details. Each has a failure event built on ErrorEvent that carries the cause.
 */
package com.zennerix.event;

import android.support.annotation.Nullable;

import com.zennerix.model.ActionRewardDetails;
import com.zennerix.model.MyRewards;
import com.zennerix.model.RewardItem;

import java.util.List;

public class RewardEvent {
    public static class OnGetMyReward {

        public MyRewards rewards;

        /**
         * rewards can be null: GetMyRewardsJob posts this even when MyRewards.fromJson returns
         * null, and ConvertCoinsToGemJob reuses it for the conversion response.
         */
        public OnGetMyReward(@Nullable MyRewards rewards) {
            this.rewards = rewards;
        }
    }

    public static class OnGetMyRewardFailed extends ErrorEvent {

        public OnGetMyRewardFailed(Throwable e) {
            super(e);
        }
    }

    /**
     * Carries no data; ConvertCoinsToGemJob posts it right after OnGetMyReward with the refreshed
     * rewards.
     */
    public static class OnConvertGems {

    }

    public static class OnGetRewardItems {

        public List<RewardItem> items;

        public OnGetRewardItems(List<RewardItem> items) {
            this.items = items;
        }
    }

    public static class OnGetRewardItemsFailed extends ErrorEvent {

        public OnGetRewardItemsFailed(Throwable e) {
            super(e);
        }
    }

    public static class OnGetActionRewardDetails {
        public ActionRewardDetails details;

        public OnGetActionRewardDetails(ActionRewardDetails details) {
            this.details = details;
        }
    }

    public static class OnGetActionRewardDetailsFailed extends ErrorEvent {

        public OnGetActionRewardDetailsFailed(Throwable e) {
            super(e);
        }
    }
}
