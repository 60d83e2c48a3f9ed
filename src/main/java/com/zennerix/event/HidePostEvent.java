package com.zennerix.event;

public class HidePostEvent {

    public static class HidePostSuccess {

        public final String postId;

        public HidePostSuccess(String postId) {
            this.postId = postId;
        }
    }

    /**
     * Carries the cause of the failed hide; the success event carries the hidden post's id.
     */
    public static class HidePostFailed extends ErrorEvent {

        public HidePostFailed(Throwable e) {
            super(e);
        }
    }
}
