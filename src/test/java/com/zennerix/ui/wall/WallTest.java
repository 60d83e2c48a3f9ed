/*
 * Robolectric tests drive the app's main wall against the test server behind `server`. Helpers
 * create other users and publish polls through the server's HTTP API, and they read fresh
 * snapshots of the server's store to check follows, posts and notifications. Each test signs a
 * user in, launches the app and usually waits for the wall's first page with wallWith. It then
 * acts through rows, dialogs, menus, synthetic touch events and scroll callbacks. Finally it
 * checks both the visible UI and what the server recorded. Each test uses its own e-mail
 * addresses.
 */
package com.zennerix.ui.wall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrolor.PrefUtil;
import com.norrolor.Utils;
import com.norrolor.showcaseview.ShowcaseView;
import com.norrolor.widget.CardSuggestion;
import com.norrolor.widget.TutorialHelper;
import com.zennerix.AppTestBase;
import com.zennerix.R;
import com.zennerix.model.SimpleUser;
import com.zennerix.model.User;
import com.zennerix.ui.MainActivity;
import com.zennerix.ui.suggestion.UserSuggestionActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main wall, explore, hiding, sharing, anonymous mode and the wall's tutorial. */
public class WallTest extends AppTestBase {

    /** Another user, signed in on the server only. */
    static User user(String email, String name) throws Exception {
        // Every helper user gets the same password, and the login below must send that exact
        // string. The parsed User supplies the access token and user id that the other helpers
        // rely on.
        register(email, "secret1", name);
        return Utils.getGson().fromJson(call("POST", "/Api/Account/LoginEmail",
                "{\"Email\":\"" + email + "\",\"Password\":\"secret1\"}"), User.class);
    }

    /** Creates and publishes a two-choice text poll as CreatePostService sends it; extra is more body JSON. */
    static String post(User u, String question, String extra) throws Exception {
        // The JSON body is built by concatenation, so question must hold no double quotes. Extra
        // is spliced in just before "Choices", so it must be empty or end with a comma, as the
        // sponsored test's PaidFeatures fragment does.
        JsonObject p = new JsonParser().parse(call("POST", "/Api/Post?accessToken=" + u.getAccessToken(),
                "{\"Question\":\"" + question + "\",\"PostTarget\":1,\"PostLayout\":1," + extra
                        + "\"Choices\":[{\"Text\":\"Yes\"},{\"Text\":\"No\"}]}")).getAsJsonObject();
        // The id from the create response feeds the separate publish call and is returned so tests
        // can look the post up later with serverPost.
        String id = p.get("PostId").getAsString();
        call("GET", "/Api/Post/Publish?accessToken=" + u.getAccessToken() + "&postId=" + id, null);
        return id;
    }

    /**
     * This is a linear scan of a fresh store snapshot by PostId. It returns null for an unknown
     * id, so chaining .get on the result then throws NullPointerException.
     */
    static JsonObject serverPost(String id) {
        for (JsonElement e : server.store().snapshot().getAsJsonArray("Posts")) {
            if (e.getAsJsonObject().get("PostId").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * A fresh snapshot is taken on each call, so polling this inside waitFor sees a follow as soon
     * as the store has it. It returns an empty list for a user who follows nobody and null for a
     * user missing from the store.
     */
    static List<String> following(User u) {
        for (JsonElement e : server.store().snapshot().getAsJsonArray("Users")) {
            if (e.getAsJsonObject().get("UserId").getAsString().equals(u.getUserId())) {
                List<String> ids = new ArrayList<String>();
                for (JsonElement f : e.getAsJsonObject().getAsJsonArray("Following")) {
                    ids.add(f.getAsString());
                }
                return ids;
            }
        }
        return null;
    }

    /**
     * This is a depth-first, pre-order walk that includes root itself and matches subclasses of
     * type. Hits are appended to out in child-index order, and out is returned so callers can pass
     * a new list inline.
     */
    static <T extends View> List<T> views(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views(((ViewGroup) root).getChildAt(i), type, out);
            }
        }
        return out;
    }

    /** The wall's row that shows this question. */
    static View row(ListView list, String question) {
        // Only the rows the list currently has laid out are searched, so a post scrolled below the
        // screen is not found and an AssertionError is thrown. The first matching row wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), question)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + question);
    }

    static HappeningFragment wall(MainActivity main) {
        // The cast throws ClassCastException if any other fragment occupies R.id.container.
        return (HappeningFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static ListView list(Activity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    /** The wall once its first page has landed with this many posts. */
    HappeningFragment wallWith(final MainActivity main, final int posts) throws Exception {
        final HappeningFragment wall = wall(main);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waiting for the count to be exactly equal matters. With 16 posts the first page
                // holds 15, and that is the number the paging tests pass. The laid-out-row check
                // ensures row() has children to search.
                return !wall.swipeRefreshLayout.isRefreshing() && wall.adapter.posts.size() == posts
                        && list(main).getChildCount() > 0;
            }
        });
        return wall;
    }

    /** A finger drag down the list to its end, as the list reports it to its scroll listener. */
    static void scrollToEnd(ListView list) {
        // The list itself must implement OnScrollListener, as EndlessListView does here. A plain
        // ListView makes this cast fail.
        AbsListView.OnScrollListener l = (AbsListView.OnScrollListener) list;
        // The touch-scroll state is reported before onScroll, in the order a real drag produces.
        l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        int total = list.getAdapter().getCount();
        // With an adapter count of 16, this reports first visible item 13, 3 items visible and 16
        // in total. The last visible position is therefore 15, the final item.
        l.onScroll(list, total - 3, 3, total);
    }

    /** A pull down from the top of the wall, as a finger does it. */
    static void pullDown(View layout) throws Exception {
        // All events share downTime t, and their event times rise so the gesture reads as one
        // continuous drag.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Moves go to y = 30, 90, … 870 (15 steps), then the finger lifts at 900. That drag is
        // long enough for the assertion below to find the layout refreshing.
        for (int y = 30; y <= 900; y += 60) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
        // the spinner's animation does not run here; its end hands the refresh to the listener
        assertTrue(((android.support.v4.widget.SwipeRefreshLayout) layout).isRefreshing());
        // The private support-library field name is read reflectively. If that field is renamed,
        // this throws NoSuchFieldException.
        java.lang.reflect.Field f = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }

    @Test
    public void browseWallFollowSuggestedAndRefresh() throws Exception {
        final User ann = user("ann08@x.com", "Ann Eight");
        post(ann, "Tea or coffee?", "");
        final User me = signedIn("me08@x.com", "Me Eight");
        final MainActivity main = (MainActivity) launchApp();
        final HappeningFragment wall = wall(main);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The wall holds exactly one item, of view type 2, with a row laid out. Ann's poll
                // is not in it yet, and it only joins the wall after the follow and a refresh.
                return wall.adapter.getCount() == 1 && wall.adapter.getItemViewType(0) == 2
                        && list(main).getChildCount() > 0;
            }
        });
        // the empty wall sends to the suggested people
        assertEquals(UserSuggestionActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Idling lets layout finish, so the row tops and header height compared next are final.
        idle(500);
        // the suggested people's card starts below the Search / Write a post / Explore header
        assertTrue(list(main).getChildAt(0).getTop() >= ((View) main.findViewById(R.id.search_box).getParent()).getHeight());
        CheckBox follow = null;
        // If several boxes carry Ann's SimpleUser tag, the last one wins. If none does, follow
        // stays null and performClick throws NullPointerException.
        for (CheckBox box : views(list(main), CheckBox.class, new ArrayList<CheckBox>())) {
            if (box.getTag() instanceof SimpleUser && "Ann Eight".equals(((SimpleUser) box.getTag()).getName())) {
                follow = box;
            }
        }
        follow.performClick();
        // The test waits until the server's store records the follow, and only then checks the
        // button's label.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return following(me).contains(ann.getUserId());
            }
        });
        assertEquals("Following", follow.getText().toString());

        // This poll is created after the follow, so one refresh has to bring both it and Ann's
        // poll.
        post(me, "My own poll?", "");
        pullDown(wall.swipeRefreshLayout);
        wallWith(main, 2);
        assertTrue(shows(main, "My own poll?"));
        // Ann's poll was created earlier and sits at index 1, so the newer post comes first.
        assertEquals("Tea or coffee?", wall.adapter.posts.get(1).getQuestion());
        // the rewards earned since (the follow, the post) are announced on the refresh
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // String.valueOf turns "no toast yet" (null) into "null", so the poll stays false
                // instead of throwing.
                return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Earned");
            }
        });
    }

    @Test
    public void explorePublicPosts() throws Exception {
        User bob = user("bob09@x.com", "Bob Nine");
        post(bob, "Public question nine?", "");
        signedIn("me09@x.com", "Me Nine");
        MainActivity main = (MainActivity) launchApp();
        // Idling lets the wall load first. Otherwise the absence check below would pass only
        // because nothing had loaded.
        idle(1000);
        assertFalse(shows(main, "Public question nine?"));
        main.findViewById(R.id.explore_post).performClick();
        final Activity explore = next(main);
        assertTrue(explore instanceof ExploreActivity);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(explore, "Public question nine?");
            }
        });
    }

    @Test
    public void hidePostOnceExplainedThenDirectly() throws Exception {
        User me = signedIn("me10@x.com", "Me Ten");
        post(me, "Hide me first?", "");
        post(me, "Hide me second?", "");
        MainActivity main = (MainActivity) launchApp();
        final HappeningFragment wall = wallWith(main, 2);

        // The first hide shows the explanation dialog, and the post leaves only after its positive
        // button is pressed.
        row(list(main), "Hide me second?").findViewById(R.id.dismiss_btn).performClick();
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(shows(explanation.getWindow().getDecorView(), "Hide this poll"));
        ((android.support.v7.app.AlertDialog) explanation).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return wall.adapter.posts.size() == 1;
            }
        });
        // Asking the server directly shows that the hide was stored, not just that the row was
        // removed.
        assertFalse(call("GET", "/Api/Post/Happenings?take=15&skip=0&accessToken="
                + me.getAccessToken(), null).contains("Hide me second?"));

        idle(500);
        row(list(main), "Hide me first?").findViewById(R.id.dismiss_btn).performClick();
        // The latest dialog is still the same object, which shows the second hide opened no new
        // explanation.
        assertTrue(ShadowDialog.getLatestDialog() == explanation);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return wall.adapter.posts.isEmpty();
            }
        });
        // a refresh does not bring them back
        pullDown(wall.swipeRefreshLayout);
        // The test waits for the refresh to finish before checking, so the reload has really run.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !wall.swipeRefreshLayout.isRefreshing();
            }
        });
        assertTrue(wall.adapter.posts.isEmpty());
    }

    @Test
    public void twoPostsHiddenInARowBothLeave() throws Exception {
        User me = signedIn("me11@x.com", "Me Eleven");
        post(me, "Hide one?", "");
        post(me, "Hide two?", "");
        MainActivity main = (MainActivity) launchApp();
        final HappeningFragment wall = wallWith(main, 2);
        // With this preference set, the dismisses below act at once with no dialog to confirm.
        PrefUtil.hidePollMessage(main);
        // the second hide is asked for before the first one's answer lands; its row is below the screen
        row(list(main), "Hide two?").findViewById(R.id.dismiss_btn).performClick();
        // Newest comes first, so position 1 is "Hide one?". row() cannot find it because it is not
        // laid out, so a row view is built straight from the adapter and its button is clicked
        // before the first hide's answer arrives.
        View below = wall.adapter.getView(1, null, list(main));
        assertTrue(shows(below, "Hide one?"));
        below.findViewById(R.id.dismiss_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return wall.adapter.posts.isEmpty();
            }
        });
    }

    @Test
    public void sharePostLink() throws Exception {
        User me = signedIn("me22@x.com", "Me TwentyTwo");
        String id = post(me, "Share me?", "");
        MainActivity main = (MainActivity) launchApp();
        wallWith(main, 1);
        row(list(main), "Share me?").findViewById(R.id.share_icon).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent, and its text must equal the post link stored on the
        // server.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(serverPost(id).get("WebsiteLink").getAsString(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anonymousModeFromMenuMarksLikeAndVote() throws Exception {
        final User ann = user("ann24@x.com", "Ann TwentyFour");
        final String id = post(ann, "Anon question?", "");
        User me = signedIn("me24@x.com", "Me TwentyFour");
        // Following through the API gives Ann the first of the three notifications awaited below.
        call("POST", "/Api/User/Follow?accessToken=" + me.getAccessToken() + "&userId=" + ann.getUserId(), "");
        MainActivity main = (MainActivity) launchApp();
        wallWith(main, 1);

        // The PopupMenu only supplies an empty Menu to inflate R.menu.happening into. The item is
        // then dispatched as an options-panel selection.
        android.view.Menu menu = new android.widget.PopupMenu(main, null).getMenu();
        main.getMenuInflater().inflate(R.menu.happening, menu);
        main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.anonymous));
        assertTrue(PrefUtil.isAnon(main));
        View row = row(list(main), "Anon question?");
        row.findViewById(R.id.favourite).performClick();
        row.findViewById(R.id.like_choice).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return notifications(ann).size() == 3;
            }
        });
        // The list is sorted alphabetically. The follow carries the real name while the like and
        // the vote say "Someone", which shows anonymity covers both.
        assertEquals("[Me TwentyFour started following you, Someone liked your post, Someone voted on your post]",
                notifications(ann).toString());
    }

    /**
     * Sorting makes the result independent of the order in which notifications were created. Only
     * the Text fields are returned.
     */
    static List<String> notifications(User u) {
        List<String> out = new ArrayList<String>();
        for (JsonElement e : server.store().snapshot().getAsJsonArray("Notifications")) {
            if (e.getAsJsonObject().get("ToUserId").getAsString().equals(u.getUserId())) {
                out.add(e.getAsJsonObject().get("Text").getAsString());
            }
        }
        java.util.Collections.sort(out);
        return out;
    }

    @Test
    public void tutorialStepsOnSecondPage() throws Exception {
        User me = signedIn("me30@x.com", "Me Tutorial");
        // Sixteen posts is one more than the first page of 15, so scrolling to the end loads a
        // second page holding one post.
        for (int i = 0; i < 16; i++) {
            post(me, "Tutorial poll " + i + "?", "");
        }
        MainActivity main = (MainActivity) launchApp();
        final HappeningFragment wall = wallWith(main, 15);
        scrollToEnd(list(main));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return wall.adapter.posts.size() == 16;
            }
        });
        assertTrue(TutorialHelper.isShown(main, "welcome"));
        // android.R.id.button1 is the dialog's positive button, and pressing it moves the tutorial
        // to its next step.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle(500);
        assertEquals(android.support.v4.widget.DrawerLayout.LOCK_MODE_UNLOCKED, main.drawerLayout.getDrawerLockMode(android.view.Gravity.START));
        assertTrue(TutorialHelper.isShown(main, "happening"));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle(500);
        assertTrue(TutorialHelper.isShown(main, "explore"));
        // Exactly one ShowcaseView must remain in the window, so earlier steps' views are gone.
        assertEquals(1, views(main.getWindow().getDecorView(), ShowcaseView.class, new ArrayList<ShowcaseView>()).size());
    }

    @Test
    public void pagingStopsWhenAPageIsShort() throws Exception {
        User me = signedIn("me31@x.com", "Me Paging");
        for (int i = 0; i < 16; i++) {
            post(me, "Paging poll " + i + "?", "");
        }
        MainActivity main = (MainActivity) launchApp();
        final HappeningFragment wall = wallWith(main, 15);
        com.norrolor.widget.EndlessListView list = (com.norrolor.widget.EndlessListView) list(main);
        // After a full first page of 15, the loading footer is shown.
        assertTrue(list.footerAdded);
        scrollToEnd(list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return wall.adapter.posts.size() == 16;
            }
        });
        // The second page brought one post, fewer than 15, so the footer is removed. A further
        // scroll then starts no load, and pull-to-refresh stays enabled.
        assertFalse(list.footerAdded);
        scrollToEnd(list);
        assertFalse(list.loading);
        assertTrue(wall.swipeRefreshLayout.isEnabled());
    }

    @Test
    public void anonymousVoteOnSponsoredPostIsRefused() throws Exception {
        User ann = user("ann32@x.com", "Ann Sponsor");
        server.store().grantCredits("ann32@x.com", 100);
        // Ann is granted credits before this post with PaidFeatures. The extra fragment ends with
        // a comma, as post() requires.
        String id = post(ann, "Sponsored question?", "\"PaidFeatures\":{\"RespondentCount\":10},");
        signedIn("me32@x.com", "Me Sponsor");
        MainActivity main = (MainActivity) launchApp();
        wallWith(main, 1);
        // Anonymous mode is set directly through preferences here, not through the menu.
        PrefUtil.setAnon(main, true);
        View row = row(list(main), "Sponsored question?");
        CheckBox vote = (CheckBox) row.findViewById(R.id.like_choice);
        vote.performClick();
        // The anonymous vote is refused on the client: the box reverts to unchecked and the
        // warning toast is shown.
        assertFalse(vote.isChecked());
        assertEquals(main.getString(R.string.anonymous_warning), ShadowToast.getTextOfLatestToast());

        PrefUtil.setAnon(main, false);
        vote.performClick();
        // After a normal vote the box is disabled. The named notification confirms the server
        // recorded who voted.
        assertFalse(vote.isEnabled());
        // The anonymous Callable can capture only final locals, and ann is not declared final.
        final User a = ann;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return notifications(a).contains("Me Sponsor voted on your post");
            }
        });
    }
}
