/*
 * Success and failure events for a reward notification: the success event carries the
 * RewardNotification, the failure event the Throwable behind it.
 */
package com.zennerix.event;

import com.zennerix.model.RewardNotification;

public class RewardNotificationEvent {

    public static class OnGetRewardNotification {

        public RewardNotification notification;

        public OnGetRewardNotification(RewardNotification notification) {
            this.notification = notification;
        }
    }

    public static class OnGetRewardNotificationFailed extends ErrorEvent {

        public OnGetRewardNotificationFailed(Throwable e) {
            super(e);
        }
    }

}
