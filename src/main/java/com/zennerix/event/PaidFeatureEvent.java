/*
 * Event types for paid features: the fetched feature list, a receipt string for the server, and
 * boost outcomes, each with a failure counterpart. GetPaidFeaturesJob posts the list sticky.
 * BoostPostJob posts OnBoostPost after an OK response and OnBoostPostFailed after any failed run,
 * with no data in either.
 */
package com.zennerix.event;

import com.zennerix.model.PaidFeature;

import java.util.List;

public class PaidFeatureEvent {

    public static class OnGetPaidFeatures {

        public List<PaidFeature> features;

        public OnGetPaidFeatures(List<PaidFeature> features) {
            this.features = features;
        }
    }

    /**
     * Always has a null cause.
     */
    public static class OnGetPaidFeaturesFailed extends ErrorEvent {


        public OnGetPaidFeaturesFailed() {
            super(null);
        }
    }

    public static class OnSubmitReceiptToServer {

        public String receipt;

        public OnSubmitReceiptToServer(String receipt) {
            this.receipt = receipt;
        }
    }

    public static class OnSubmitReceiptToServerFailed {

    }

    public static class OnBoostPost {

    }

    public static class OnBoostPostFailed {

    }
}
