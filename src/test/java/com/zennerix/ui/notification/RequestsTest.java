/*
 * Checks the Requests tab of the notification drawer for a private account. Two other accounts,
 * made with ProfileTest's helpers, request to follow it. The test opens the drawer's second tab,
 * rejects the first request and accepts the next. It then checks each account's state as the
 * server holds it.
 */
package com.zennerix.ui.notification;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zennerix.AppTestBase;
import com.zennerix.R;
import com.zennerix.model.User;
import com.zennerix.ui.MainActivity;

import org.junit.Test;

import java.util.concurrent.Callable;

import static com.zennerix.ui.profile.ProfileTest.follow;
import static com.zennerix.ui.profile.ProfileTest.held;
import static com.zennerix.ui.profile.ProfileTest.other;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Requests tab of the notification drawer; accepting and rejecting follow requests. */
public class RequestsTest extends AppTestBase {

    @Test
    public void acceptAndRejectFollowRequests() throws Exception {
        // A base-36 nanoTime local part makes the sign-in email unique on every run, so
        // registration never collides.
        final User me = signedIn(Long.toString(System.nanoTime(), 36) + "@x.io", "Mia Private");
        // Privacy is set before the follows so both become pending requests instead of follows.
        call("PUT", "/Api/Account/Privacy?accessToken=" + me.getAccessToken() + "&isPrivate=true", "");
        final User bob = other("bob@x.io", "Bob Asker");
        final User ann = other("ann@x.io", "Ann Asker");
        follow(bob, me);
        follow(ann, me);
        MainActivity main = (MainActivity) launchApp();
        idle(500);
        Fragment drawer = main.getSupportFragmentManager().findFragmentById(R.id.notification_drawer);
        // The tab strip's first child holds the tab views, and index 1 must be the Requests tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) drawer.getView().findViewById(R.id.tabs)).getChildAt(0);
        assertTrue(shows(tabs.getChildAt(1), "Requests"));
        tabs.getChildAt(1).performClick();
        idle(100);
        // The drawer's second child fragment is the Requests page, and its list is the one checked
        // below.
        final ListView list = (ListView) drawer.getChildFragmentManager().getFragments().get(1).getView()
                .findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        });
        // The later request sits at position 0. Rows are rebuilt from the adapter after each click
        // because rejecting removes a row, which moves the other request to position 0.
        View annRow = list.getAdapter().getView(0, null, list);
        assertTrue(shows(annRow, "Ann Asker"));
        annRow.findViewById(R.id.reject).performClick();
        View bobRow = list.getAdapter().getView(0, null, list);
        assertTrue(shows(bobRow, "Bob Asker"));
        bobRow.findViewById(R.id.accept).performClick();
        // The list is empty at once, before the server confirms, so the app removes a row locally
        // on click.
        assertEquals(0, list.getAdapter().getCount());
        // The server work is asynchronous: wait until the accepted account follows one account and
        // the rejected one has no outgoing request.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return held(bob).getAsJsonArray("Following").size() == 1 && held(ann).getAsJsonArray("RequestsOut").size() == 0;
            }
        });
        assertEquals(0, held(ann).getAsJsonArray("Following").size());
        assertEquals(0, held(bob).getAsJsonArray("RequestsOut").size());
        // Only the accepted request becomes a follower.
        assertEquals(1, held(me).get("TotalFollowers").getAsInt());
    }
}
