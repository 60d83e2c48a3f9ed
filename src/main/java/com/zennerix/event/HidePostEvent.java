package com.zennerix.event;

public class HidePostEvent {

    public static class HidePostSuccess {

    }

    /**
     * Carries the cause of the failed hide; the success event has no payload.
     */
    public static class HidePostFailed extends ErrorEvent {

        public HidePostFailed(Throwable e) {
            super(e);
        }
    }
}
