/*
 * Drives the profile screens under Robolectric against the test server and checks both the
 * rendered views and the server's stored records. Static helpers set up accounts, posts and
 * follows directly through the server API, so each test starts from a known social graph before
 * the app is launched. held reads the server's snapshot, while text, count, menu and followBox
 * read the live view tree. The waits poll until both sides agree, because loading finishes after
 * the UI call returns. Every account gets a nanoTime-based email prefix, so tests never collide on
 * an address.
 */
package com.zennerix.ui.profile;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrolor.AgmoUser;
import com.norrolor.Utils;
import com.norrolor.widget.ProfileTabStrip;
import com.zennerix.AppTestBase;
import com.zennerix.R;
import com.zennerix.model.User;
import com.zennerix.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One's own and another user's profile, following, blocking and reporting. */
public class ProfileTest extends AppTestBase {

    /** Registers another account through the server and hands back its sign-in answer. */
    public static User other(String email, String name) throws Exception {
        email = Long.toString(System.nanoTime(), 36) + email;
        register(email, "secret1", name);
        // The answer to the email sign-in is parsed straight into a User, which carries the access
        // token and user id that the other helpers put into URLs.
        return Utils.getGson().fromJson(call("POST", "/Api/Account/LoginEmail",
                "{\"Email\":\"" + email + "\",\"Password\":\"secret1\"}"), User.class);
    }

    /** A published text poll by u. */
    public static void post(User u, String question) throws Exception {
        // The question is spliced into the JSON body unescaped, so it must not contain quotes or
        // backslashes; the poll always gets the two choices yes and no.
        String json = call("POST", "/Api/Post?accessToken=" + u.getAccessToken(), "{\"Question\":\"" + question
                + "\",\"PostLayout\":1,\"Choices\":[{\"Text\":\"yes\"},{\"Text\":\"no\"}]}");
        // The create call's answer supplies PostId, which the publish call below needs; the tests
        // that wait for this question on the wall rely on that second step.
        String id = new JsonParser().parse(json).getAsJsonObject().get("PostId").getAsString();
        call("GET", "/Api/Post/Publish?accessToken=" + u.getAccessToken() + "&postId=" + id, null);
    }

    /**
     * Makes the follow directly on the server, bypassing the app, so it already exists when the
     * app loads.
     */
    public static void follow(User from, User to) throws Exception {
        call("POST", "/Api/User/Follow?accessToken=" + from.getAccessToken() + "&userId=" + to.getUserId(), null);
    }

    /** The server's record of a user. */
    public static JsonObject held(User u) {
        // Scans the Users array of a fresh snapshot on every call, so polling callers see later
        // changes; returns null when no record has the id, and callers that chain getAsJsonArray
        // on the result then throw a NullPointerException.
        for (JsonElement e : server.store().snapshot().getAsJsonArray("Users")) {
            if (e.getAsJsonObject().get("UserId").getAsString().equals(u.getUserId())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The visible TextView showing exactly this text, or null. */
    public static TextView text(View v, String text) {
        // An invisible view ends the search for its whole subtree, so text inside a hidden
        // container is never matched.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matching is exact on the full text, so "Bob" will not find a view that reads "Bob
        // Other".
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            // Children are searched depth-first in order, and the first match wins.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = text(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The activity's options menu as its fragments build it. */
    public static Menu menu(Activity a) {
        // A fresh MenuBuilder on every call makes the titles reflect the fragments' current state;
        // a caller that needs an up-to-date title must call this again rather than keep an old
        // menu.
        Menu menu = new MenuBuilder(a);
        // Creation runs before preparation, in the platform's order, so changes made while
        // preparing apply to items that already exist.
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /**
     * Waits until shows finds the text anywhere in the activity; it is used wherever content comes
     * from the server after the UI call.
     */
    void until(final Activity a, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(a, text);
            }
        });
    }

    static String count(Activity a, int tab) {
        // Reaches the tab strip through the fragment in R.id.container, so the activity must
        // already show a profile fragment. In these tests tab 0 counts posts, tab 1 followers and
        // tab 2 followings, as ownProfileFromDrawerHeader's setup shows.
        ProfileTabStrip tabs = (ProfileTabStrip) ((FragmentActivity) a).getSupportFragmentManager()
                .findFragmentById(R.id.container).getView().findViewById(R.id.tabs);
        // Returns the count as the string shown in the tab's android.R.id.text1 view, e.g. "1".
        return ((TextView) tabs.getChildAt(tab).findViewById(android.R.id.text1)).getText().toString();
    }

    /** From the wall, a tap on the author's name of the author's card. */
    FragmentActivity authorProfile(String author, String question) throws Exception {
        // Waits for the question first because the author's name can be clicked only once the card
        // has loaded; text returns null when the name is not visible, and performClick then
        // throws.
        Activity main = launchApp();
        until(main, question);
        text(main.getWindow().getDecorView(), author).performClick();
        // The tap must have started a profile screen, and that screen's own post list must show
        // the question before it is returned.
        FragmentActivity profile = next(main);
        assertTrue(profile instanceof ProfileActivity);
        until(profile, question);
        return profile;
    }

    @Test
    public void ownProfileFromDrawerHeader() throws Exception {
        final User me = signedIn(Long.toString(System.nanoTime(), 36) + "@x.io", "Mia Me");
        User bob = other("bob@x.io", "Bob Other");
        User cat = other("cat@x.io", "Cat Third");
        post(me, "My first question");
        // With one post, one follower (Bob) and one followed account (Cat), each of the three tab
        // counts should read 1.
        follow(bob, me);
        follow(me, cat);
        // The photo upload gives the server record a PhotoUrl, which the photo viewer's intent is
        // compared against later.
        call("POST", "/Api/Account/Photo?accessToken=" + me.getAccessToken(), "jpegbytes");
        final MainActivity main = (MainActivity) launchApp();
        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, 0, 0);
        // The drawer's first item opens the signed-in user's own profile; idle lets the fragment
        // transaction run before the container is inspected.
        idle(100);
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(f instanceof ProfileFragment);
        until(main, "My first question");
        // The follower count arrives after the posts, so it is waited for; the other two counts
        // are then asserted at once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(main, 1).equals("1");
            }
        });
        assertEquals("1", count(main, 0));
        assertEquals("1", count(main, 2));
        assertTrue(shows(main, "Mia Me"));
        // The user's own profile shows no visible Follow button.
        assertTrue(text(f.getView(), "Follow") == null);

        ProfileTabStrip tabs = (ProfileTabStrip) f.getView().findViewById(R.id.tabs);
        // Tab 1 lists followers, so Bob appears and Cat, who is only followed, must not; tab 2
        // swaps the two.
        tabs.getChildAt(1).performClick();
        until(main, "Bob Other");
        assertTrue(!shows(main, "Cat Third"));
        tabs.getChildAt(2).performClick();
        until(main, "Cat Third");
        assertTrue(!shows(main, "Bob Other"));

        main.findViewById(R.id.profileImage).performClick();
        // Robolectric records started activities instead of running them, so the photo viewer's
        // intent is read back and its class and url extra are checked.
        Intent photo = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfilePhotoViewActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(held(me).getAsJsonObject("UserProfile").get("PhotoUrl").getAsString(), photo.getStringExtra("url"));
    }

    @Test
    public void otherProfileFromCardAuthorFollowAndUnfollow() throws Exception {
        final User me = signedIn(Long.toString(System.nanoTime(), 36) + "@x.io", "Mia Me");
        final User bob = other("bob@x.io", "Bob Author");
        // me already follows Bob before the app starts, so the profile opens with the box checked
        // and Bob's follower tab at 1.
        follow(me, bob);
        post(bob, "Bob asks");
        final FragmentActivity profile = authorProfile("Bob Author", "Bob asks");
        final CheckBox box = (CheckBox) profile.findViewById(R.id.follow);
        assertEquals("Following", box.getText().toString());
        assertEquals("1", count(profile, 1));

        // One click unfollows; the wait needs both the server's Following list to be empty and the
        // label to flip, because either may happen first.
        box.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return held(me).getAsJsonArray("Following").size() == 0 && box.getText().toString().equals("Follow");
            }
        });
        assertEquals("0", count(profile, 1));
        // Bob's stored follower total drops along with the count shown in tab 1.
        assertEquals(0, held(bob).get("TotalFollowers").getAsInt());

        // A second click follows again and restores both the server list and the label.
        box.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return held(me).getAsJsonArray("Following").size() == 1 && box.getText().toString().equals("Following");
            }
        });
        assertEquals("1", count(profile, 1));
    }

    @Test
    public void blockUnblockAndReportFromProfileMenu() throws Exception {
        final User me = signedIn(Long.toString(System.nanoTime(), 36) + "@x.io", "Mia Me");
        final User bob = other("bob@x.io", "Bob Blocked");
        follow(me, bob);
        post(bob, "Bob asks");
        final FragmentActivity profile = authorProfile("Bob Blocked", "Bob asks");

        // Menu items are fired through onMenuItemSelected on a freshly built menu, as a tap in the
        // action bar would fire them.
        profile.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(profile).findItem(R.id.report_user));
        // Report opens an AlertDialog; its first EditText takes the reason, and the positive
        // button sends it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) findEdit(dialog.getWindow().getDecorView())).setText("posts spam");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return held(bob).getAsJsonArray("SpamReports").size() == 1;
            }
        });
        // The server stores each report as the reporter's user id, a colon, then the reason.
        assertEquals(me.getUserId() + ":posts spam", held(bob).getAsJsonArray("SpamReports").get(0).getAsString());

        Menu menu = menu(profile);
        assertEquals("Block user", menu.findItem(R.id.block_user).getTitle().toString());
        profile.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.block_user));
        // The menu is rebuilt on each poll, since only a new menu shows the toggled title.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return held(me).getAsJsonArray("Blocked").size() == 1
                        && "Unblock user".equals(menu(profile).findItem(R.id.block_user).getTitle().toString());
            }
        });
        // Blocking Bob also removed me's follow of him on the server.
        assertEquals(0, held(me).getAsJsonArray("Following").size());
        menu = menu(profile);
        // The same item now unblocks, which empties Blocked and flips the title back.
        profile.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.block_user));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return held(me).getAsJsonArray("Blocked").size() == 0
                        && "Block user".equals(menu(profile).findItem(R.id.block_user).getTitle().toString());
            }
        });
    }

    FragmentActivity profileOf(User u) throws Exception {
        // Opens ProfileActivity directly with a hand-written profile JSON whose name is "x",
        // skipping the wall; the user id is spliced in unescaped.
        Intent intent = new Intent(app, ProfileActivity.class);
        intent.putExtra("view_profile", "{\"UserId\":\"" + u.getUserId() + "\",\"Name\":\"x\"}");
        final FragmentActivity profile = launch(intent);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // the server's profile has replaced the one the intent carried (named "x")
                return profile.findViewById(R.id.follow).getVisibility() == View.VISIBLE
                        && !"x".equals(((TextView) profile.findViewById(R.id.profileName)).getText().toString());
            }
        });
        return profile;
    }

    static int rows(ListView list) {
        // Counts only data rows: the adapter is a HeaderViewListAdapter because header or footer
        // views are attached, and its own count would include them. The cast fails if the list has
        // neither.
        return ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    @Test
    public void privateAccountGetsWithdrawableRequestAndCountsStayAtZero() throws Exception {
        final User me = signedIn(Long.toString(System.nanoTime(), 36) + "@x.io", "Mia Me");
        final User carol = other("carol@x.io", "Carol Private");
        // Carol turns private before me first visits her, so following her can only create a
        // request.
        call("PUT", "/Api/Account/Privacy?accessToken=" + carol.getAccessToken() + "&isPrivate=true", "");
        FragmentActivity profile = profileOf(carol);
        CheckBox box = (CheckBox) profile.findViewById(R.id.follow);
        assertEquals("Follow", box.getText().toString());
        box.performClick();
        // The label reads Requested right after the click, before any server answer, so the box
        // changes locally first.
        assertEquals("Requested", box.getText().toString());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return held(me).getAsJsonArray("RequestsOut").size() == 1;
            }
        });
        // The pending request adds neither to me's Following nor to Carol's follower tab.
        assertEquals(0, held(me).getAsJsonArray("Following").size());
        assertEquals("0", count(profile, 1));
        // the request state comes back from the server on the next visit, and unchecking withdraws it
        profile = profileOf(carol);
        box = (CheckBox) profile.findViewById(R.id.follow);
        assertEquals("Requested", box.getText().toString());
        box.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return held(me).getAsJsonArray("RequestsOut").size() == 0;
            }
        });
        assertEquals("Follow", box.getText().toString());
        // After the withdrawal Carol's request list is empty, checked with her own token.
        assertEquals("[]", call("GET", "/Api/User/FollowRequests?accessToken=" + carol.getAccessToken(), null));

        // the app's own count of followings is stale at 0: unfollowing a private and a public account keeps it at 0
        User dan = other("dan@x.io", "Dan Public");
        // This time Carol accepts, so both Carol and Dan are followed on the server while the
        // app's stored count is still 0.
        follow(me, carol);
        call("POST", "/Api/User/AcceptFollow?accessToken=" + carol.getAccessToken() + "&fromUserId=" + me.getUserId(), null);
        follow(me, dan);
        // Each profile shows Following; unchecking flips the label at once, and the follower tab
        // then reads 0 in both cases.
        for (User u : new User[]{carol, dan}) {
            profile = profileOf(u);
            box = (CheckBox) profile.findViewById(R.id.follow);
            assertEquals("Following", box.getText().toString());
            box.performClick();
            assertEquals("Follow", box.getText().toString());
            assertEquals("0", count(profile, 1));
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return held(me).getAsJsonArray("Following").size() == 0;
            }
        });
        // After both unfollows the app's stored total of followings is still exactly 0.
        assertEquals(0, AgmoUser.getInstance(app).getUser().getTotalFollowings());
    }

    /** The follow box on the list row of the user with this name. */
    static CheckBox followBox(ListView list, String name) {
        // Only rows currently attached to the ListView are searched, so a row scrolled out of view
        // is not found and null is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), name)) {
                return (CheckBox) list.getChildAt(i).findViewById(R.id.follow);
            }
        }
        return null;
    }

    void untilBox(final ListView list, final String name, final String label) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A missing row makes followBox return null, which throws a NullPointerException
                // inside the wait.
                return label.equals(followBox(list, name).getText().toString());
            }
        });
    }

    @Test
    public void requestToAPrivateFollowerIsWithdrawnFromTheList() throws Exception {
        final User me = signedIn(Long.toString(System.nanoTime(), 36) + "@x.io", "Mia Me");
        User carol = other("carol@x.io", "Carol Private");
        // Carol follows me while still public and only then turns private, so she appears in me's
        // followers tab and following her back must go through a request.
        follow(carol, me);
        call("PUT", "/Api/Account/Privacy?accessToken=" + carol.getAccessToken() + "&isPrivate=true", "");
        final MainActivity main = (MainActivity) launchApp();
        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, 0, 0);
        idle(100);
        View root = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        ((ProfileTabStrip) root.findViewById(R.id.tabs)).getChildAt(1).performClick();
        until(main, "Carol Private");
        ListView list = (ListView) root.findViewById(R.id.listView);
        // The row's box is clicked twice: the first click sends a request and the second withdraws
        // it, each confirmed by the label and by RequestsOut on the server.
        followBox(list, "Carol Private").performClick();
        untilBox(list, "Carol Private", "Requested");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return held(me).getAsJsonArray("RequestsOut").size() == 1;
            }
        });
        followBox(list, "Carol Private").performClick();
        untilBox(list, "Carol Private", "Follow");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return held(me).getAsJsonArray("RequestsOut").size() == 0;
            }
        });
    }

    @Test
    public void followerAndFollowingTabsPageBy15() throws Exception {
        final User me = signedIn(Long.toString(System.nanoTime(), 36) + "@x.io", "Mia Me");
        // Sixteen accounts, each both following me and followed by me, give one more than a page
        // of 15 in both the followers and the followings tab.
        for (int i = 0; i < 16; i++) {
            User u = other("p" + i + "@x.io", "Pager " + i);
            follow(u, me);
            follow(me, u);
        }
        final MainActivity main = (MainActivity) launchApp();
        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, 0, 0);
        idle(100);
        View root = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        final ListView list = (ListView) root.findViewById(R.id.listView);
        ProfileTabStrip tabs = (ProfileTabStrip) root.findViewById(R.id.tabs);
        for (int tab = 1; tab <= 2; tab++) {
            tabs.getChildAt(tab).performClick();
            // "Pager 15" is the last account created, so seeing it shows that the first page has
            // arrived.
            until(main, "Pager 15");
            // the other tabs' answers land first: the last answer tells the list whether more pages follow
            waitForAnswers();
            // Only 15 of the 16 rows are in the first page.
            assertEquals(15, rows(list));
            ((android.widget.AbsListView.OnScrollListener) list).onScrollStateChanged(list, 1);
            ((android.widget.AbsListView.OnScrollListener) list).onScroll(list, 12, 4, 16);
            // The scroll calls above report first visible 12 plus 4 visible, equal to the 16 total
            // items, which reaches the list's end; the wait needs the next page to bring the data
            // rows to 16.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return rows(list) == 16;
                }
            });
            // Adapter position 16 counts the list's header view, so it reaches the single row of
            // the second page, expected to show Pager 0, the first account created.
            assertTrue(shows(list.getAdapter().getView(16, null, list), "Pager 0"));
        }
    }

    static View findEdit(View v) {
        // Unlike text, this search ignores visibility and returns the first EditText found
        // depth-first, or null.
        if (v instanceof EditText) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }
}
