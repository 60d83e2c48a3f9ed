/*
 * Lets the post adapter ask its host to hide a post by id.
 */
package com.zennerix.ui.wall;

public interface HidePostListener {
    void onHidePost(String postId);
}
