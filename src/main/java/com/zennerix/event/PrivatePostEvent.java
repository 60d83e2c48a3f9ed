/*
 * Success event handing a Post to bus subscribers; there is no failure counterpart.
 */
package com.zennerix.event;

import com.zennerix.model.Post;

public class PrivatePostEvent {

    public static class PrivatePostSuccess {

        public Post post;

        public PrivatePostSuccess(Post post) {
            this.post = post;
        }
    }
}
