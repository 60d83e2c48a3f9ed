/*
 * Result and failure events for purchase requests: the purchase list, coupon detail, reward
 * redemption, invalidation and boost reports. Failures that extend ErrorEvent carry the cause.
 * OnGetPurchasedItemsFailed and OnGetBoostReportFailed carry nothing, so a server error, when
 * there is one, arrives only as a separate ExceptionEvent posted just before.
 */
package com.zennerix.event;

import com.zennerix.model.Purchase;
import com.zennerix.model.PurchaseFeature;

import java.util.List;

public class PurchaseEvent {

    public static class OnGetPurchasedItems {

        /**
         * One page of purchases as parsed by Purchase.toList; GetPurchasedItemsJob posts it
         * sticky.
         */
        public List<Purchase> purchases;

        public OnGetPurchasedItems(List<Purchase> purchases) {
            this.purchases = purchases;
        }
    }

    public static class OnGetPurchasedItemsFailed {

    }

    /**
     * GetCouponJob posts this sticky, so a subscriber that registers later still receives the last
     * coupon.
     */
    public static class OnGetCouponDetail {

        public Purchase purchase;

        public OnGetCouponDetail(Purchase purchase) {
            this.purchase = purchase;
        }
    }

    public static class OnGetCouponDetailFailed extends ErrorEvent {

        public OnGetCouponDetailFailed(Throwable e) {
            super(e);
        }
    }

    public static class OnRedeemReward {

        public Purchase purchase;

        public OnRedeemReward(Purchase purchase) {
            this.purchase = purchase;
        }
    }

    public static class OnRedeemRewardFailed extends ErrorEvent {

        public OnRedeemRewardFailed(Throwable e) {
            super(e);
        }
    }

    public static class OnInvalidate {

        public Purchase purchase;

        public OnInvalidate(Purchase purchase) {
            this.purchase = purchase;
        }
    }

    public static class OnInvalidateFailed extends ErrorEvent {

        public OnInvalidateFailed(Throwable e) {
            super(e);
        }
    }

    /**
     * Carries the PurchaseFeature that GetBoostReportJob parses from the report response; it is
     * posted non-sticky, so only current subscribers see it.
     */
    public static class OnGetBoostReport {
        public PurchaseFeature feature;

        public OnGetBoostReport(PurchaseFeature feature) {
            this.feature = feature;
        }
    }

    public static class OnGetBoostReportFailed {

    }
}
