/*
 * Starts the audience chooser directly, taps its followers option, and checks that the next screen
 * is the poll form with its question field shown.
 */
package com.zennerix.ui.post;

import com.zennerix.R;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** J25b: the audience chooser, reachable through its manifest entry only; its followers option opens the poll form. */
public class PostSelectorTest extends PostTestBase {

    @Test
    public void followersOptionOpensPollForm() throws Exception {
        signedIn("sel@x.com", "Sel");
        PostSelectorActivity selector = start(PostSelectorActivity.class, null);
        selector.findViewById(R.id.post_follower).performClick();
        PostFollowerActivity form = next(selector);
        assertTrue(form.findViewById(R.id.question).isShown());
    }
}
