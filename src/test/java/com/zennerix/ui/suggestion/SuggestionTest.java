/*
 * Tests the suggested-people list reached from the navigation drawer and the screen for inviting
 * friends. The first test seeds 31 extra users, opens the suggestions fragment, pages it from 30
 * to up to 60 rows by faking an end-of-list scroll, then follows one suggestion and opens their
 * profile. The second feeds 60 friends through the fb.friends system property and checks that no
 * more than 50 can ever be selected and invited. rows counts list items without any header or
 * footer rows the ListView wraps around its adapter.
 */
package com.zennerix.ui.suggestion;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zennerix.AppTestBase;
import com.zennerix.R;
import com.zennerix.model.User;
import com.zennerix.ui.MainActivity;
import com.zennerix.ui.profile.ProfileActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.zennerix.ui.profile.ProfileTest.held;
import static com.zennerix.ui.profile.ProfileTest.other;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Suggested people from the drawer, paged by 30, with follow buttons; inviting Facebook friends. */
public class SuggestionTest extends AppTestBase {

    @Test
    public void suggestedPeoplePagedBy30WithFollowButtons() throws Exception {
        final User me = signedIn(Long.toString(System.nanoTime(), 36) + "@x.io", "Mia Me");
        // 31 users is one more than a page of 30, so a second page always has something to bring.
        for (int i = 0; i < 31; i++) {
            other("s" + i + "@x.io", "Suggested " + i);
        }
        // Drawer position 4 is the entry this test expects to open UserSuggestionFragment in the
        // container; the instanceof check confirms it.
        final MainActivity main = (MainActivity) launchApp();
        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, 4, 0);
        idle(100);
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(f instanceof UserSuggestionFragment);
        final ListView list = (ListView) f.getView().findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 30;
            }
        });
        // The server's store lives across tests, so Users also holds users from other tests; total
        // is that count less one, and the second page is expected to bring the row count to 60 or
        // to total, whichever is smaller. The list is cast to OnScrollListener because the list
        // itself handles scrolling: state 1 is SCROLL_STATE_TOUCH_SCROLL, and first visible 27
        // plus 4 visible equals the 31 items, so the last item is on screen.
        final int total = server.store().snapshot().getAsJsonArray("Users").size() - 1;
        ((android.widget.AbsListView.OnScrollListener) list).onScrollStateChanged(list, 1);
        ((android.widget.AbsListView.OnScrollListener) list).onScroll(list, 27, 4, 31);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == Math.min(60, total);
            }
        });

        // The first rows may be users from other tests, so the scan looks for the first row named
        // "Suggested " to be sure the follow target is one this test made with no follow yet.
        int p = 0;
        while (!((com.zennerix.model.SimpleUser) list.getAdapter().getItem(p)).getName().startsWith("Suggested ")) {
            p++;
        }
        // getView with a null convert view builds a fresh row, so its CheckBox shows the adapter's
        // current state.
        View row = list.getAdapter().getView(p, null, list);
        CheckBox box = (CheckBox) row.findViewById(R.id.follow);
        assertEquals("Follow", box.getText().toString());
        box.performClick();
        // The click counts only once the server's copy of the signed-in user holds exactly one
        // entry in Following.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return held(me).getAsJsonArray("Following").size() == 1;
            }
        });
        // The row is rebuilt after the server answers so the label reflects the followed state and
        // not the CheckBox's own toggle.
        assertEquals("Following", ((CheckBox) list.getAdapter().getView(p, null, list).findViewById(R.id.follow)).getText().toString());
        list.performItemClick(row, p, 0);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
    }

    /**
     * With header or footer views the ListView wraps its adapter in a HeaderViewListAdapter whose
     * count includes them, so the wrapped adapter is asked instead. For example, 30 users plus one
     * footer would count 31 on the outer adapter but 30 here.
     */
    static int rows(ListView list) {
        android.widget.ListAdapter a = list.getAdapter();
        return a instanceof android.widget.HeaderViewListAdapter
                ? ((android.widget.HeaderViewListAdapter) a).getWrappedAdapter().getCount() : a.getCount();
    }

    @Test
    public void inviteFacebookFriendsAtMost50() throws Exception {
        signedIn(Long.toString(System.nanoTime(), 36) + "@x.io", "Mia Me");
        StringBuilder friends = new StringBuilder();
        // Builds "fb0:Friend 100,fb1:Friend 101,…,fb59:Friend 159": 60 id:name pairs,
        // comma-separated, with no comma before the first.
        for (int i = 0; i < 60; i++) {
            friends.append(i == 0 ? "" : ",").append("fb").append(i).append(":Friend ").append(100 + i);
        }
        // The invite screen is expected to take its friend list from this property; the finally
        // block clears it so later tests don't see these friends.
        System.setProperty("fb.friends", friends.toString());
        try {
            final InviteFbActivity invite = start(InviteFbActivity.class, null);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // adapter is assigned only once the friends are loaded, so a null means the
                    // list isn't ready.
                    return invite.adapter != null;
                }
            });
            ListView list = (ListView) invite.findViewById(R.id.listView);
            assertEquals(60, list.getAdapter().getCount());
            // selectClear with nothing selected is expected to select the first 50 of the 60,
            // stopping at the cap.
            invite.findViewById(R.id.selectClear).performClick();
            assertEquals(50, invite.adapter.selected.size());
            // With 50 already chosen, a click on friend 55 must not add a 51st.
            list.performItemClick(null, 55, 0);
            assertEquals(50, invite.adapter.selected.size());
            // Clicking friend 0 drops it to 49, so the next click on 55 brings the count back to
            // 50 and 55 is now among them.
            list.performItemClick(null, 0, 0);
            list.performItemClick(null, 55, 0);
            assertEquals(50, invite.adapter.selected.size());
            assertTrue(invite.adapter.selected.contains(invite.adapter.getItem(55)));
            // Closing the action mode sends the invites and finishes the screen; the toast reports
            // how many went out.
            invite.findViewById(R.id.action_mode_close_button).performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return invite.isFinishing();
                }
            });
            assertEquals("Invited friends: 50", ShadowToast.getTextOfLatestToast());
        } finally {
            System.clearProperty("fb.friends");
        }
    }
}
