/*
 * Sorts a post's choices in place by likes count, highest first, using one shared comparator
 * instance. The sort is skipped when the post's results should stay private.
 */
package com.norrolor;

import com.zennerix.model.Choice;
import com.zennerix.model.Post;
import com.zennerix.util.PostUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;

public class ChoiceSorter implements Serializable, Comparator {

    private static ChoiceSorter instance;

    private ChoiceSorter() {
    }

    @Override
    public int compare(Object ob1, Object ob2) {
        Choice o1 = (Choice) ob1;
        Choice o2 = (Choice) ob2;

        int x = o1.getLikesCount();
        int y = o2.getLikesCount();
        // Negating the ascending comparison puts larger counts first. Likes of 5 against 3 give
        // -1, so 5 sorts ahead of 3, and equal counts give 0.
        return -((x < y) ? -1 : ((x == y) ? 0 : 1));
    }

    public static void sortChoices(Post post) {

        // should NOT sort if private result
        boolean shouldSort = true;
        // A post with hidden results is sorted only when PostUtil.containsLikedChoice returns
        // true. Otherwise a privateResult paid feature blocks the sort, and a post with no paid
        // features is sorted.
        if (post.isHideResult()) {
            shouldSort = PostUtil.containsLikedChoice(post.getChoices());
        } else {
            if(post.getPaidFeatures() != null) {
                shouldSort = !post.getPaidFeatures().isPrivateResult();
            }
        }

        if (shouldSort) {
            Collections.sort(post.getChoices(), getInstance());
        }
    }

    public static ChoiceSorter getInstance() {
        if (instance == null) {
            instance = new ChoiceSorter();
        }
        return instance;
    }
}
