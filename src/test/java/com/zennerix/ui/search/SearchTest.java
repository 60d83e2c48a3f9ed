/*
 * Drives the app's search screen end to end against the test server. openSearch launches the app,
 * taps the wall's search box and keeps the posts and people result lists, and query types into the
 * action-bar search field and holds the test until both lists have answered. The two tests seed
 * users and posts first, so the screen's fields and lists are only valid after openSearch has run.
 * One test checks matching, tab styling and where each result leads, and the other checks empty
 * results and queries full of spaces and symbols.
 */
package com.zennerix.ui.search;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zennerix.AppTestBase;
import com.zennerix.R;
import com.zennerix.model.SimpleUser;
import com.zennerix.model.User;
import com.zennerix.ui.profile.ProfileActivity;
import com.zennerix.ui.wall.HappeningDetailActivity;

import org.junit.Test;

import java.util.concurrent.Callable;

import static com.zennerix.ui.profile.ProfileTest.follow;
import static com.zennerix.ui.profile.ProfileTest.menu;
import static com.zennerix.ui.profile.ProfileTest.other;
import static com.zennerix.ui.profile.ProfileTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wall's search box, a query over posts and people, a result opening the post or the profile. */
public class SearchTest extends AppTestBase {

    /**
     * Set by openSearch and read by query, menu lookups and intent checks, so every test must call
     * openSearch before using it.
     */
    FragmentActivity search;
    /**
     * The ListViews of the first and second child fragments of the container fragment, taken in
     * that order as the posts tab and the people tab.
     */
    ListView posts, people;

    /** From the wall's search box to the search screen. */
    void openSearch() throws Exception {
        Activity main = launchApp();
        idle(500);
        main.findViewById(R.id.search_box).performClick();
        // next(main) is expected to be the activity the search-box click started; the instanceof
        // check fails fast if the click led anywhere else.
        search = next(main);
        assertTrue(search instanceof SearchActivity);
        idle(100);
        // The result tabs live as child fragments of the container fragment, so the lists are
        // reached through its child fragment manager and not the activity's.
        Fragment f = search.getSupportFragmentManager().findFragmentById(R.id.container);
        posts = (ListView) f.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.listView);
        people = (ListView) f.getChildFragmentManager().getFragments().get(1).getView().findViewById(R.id.listView);
    }

    /** Types the query into the search field and submits it, then waits for both tabs' answers. */
    void query(String text) throws Exception {
        // The search view is the action view of the action_search item in the menu that
        // ProfileTest.menu builds. The empty views are blanked before submitting so that a "No
        // Result" left by an earlier query can't satisfy answered for this one.
        SearchView view = (SearchView) MenuItemCompat.getActionView(menu(search).findItem(R.id.action_search));
        ((TextView) posts.getEmptyView()).setText("");
        ((TextView) people.getEmptyView()).setText("");
        // Passing true submits the query, which is what starts the lookups both tabs wait on.
        view.setQuery(text, true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return answered(posts) && answered(people);
            }
        });
    }

    /**
     * A tab counts as answered when its adapter has at least one row, or when its empty view reads
     * exactly "No Result"; any other text, including the blank that query sets, means still
     * waiting.
     */
    static boolean answered(ListView list) {
        return list.getAdapter().getCount() > 0 || ((TextView) list.getEmptyView()).getText().toString().equals("No Result");
    }

    @Test
    public void searchFindsPostsAndPeopleAndOpensThem() throws Exception {
        // A base-36 rendering of System.nanoTime gives a fresh e-mail for each run, so the
        // signed-in user never collides with one already on the server.
        signedIn(Long.toString(System.nanoTime(), 36) + "@x.io", "Sam Seeker");
        User me = other("me@x.io", "unused");
        User quinn = other("quinn@x.io", "Quinn Pizzaiolo");
        post(quinn, "Best pizza topping?");
        openSearch();
        // the selected tab's label is white on the green bar, the other one is not
        ViewGroup tabs = (ViewGroup) ((ViewGroup) search.findViewById(R.id.tabs)).getChildAt(0);
        // tabs.getChildAt(0) is the strip that holds the tab views; each tab's label is its text2
        // view, and only the first, selected tab is expected to be white.
        assertTrue(((TextView) tabs.getChildAt(0).findViewById(android.R.id.text2)).getCurrentTextColor() == Color.WHITE
                && ((TextView) tabs.getChildAt(1).findViewById(android.R.id.text2)).getCurrentTextColor() != Color.WHITE);
        // "pizza" is expected to match the post by its question text and Quinn by the name
        // "Pizzaiolo", one row in each tab.
        query("pizza");
        assertEquals(1, posts.getAdapter().getCount());
        assertTrue(shows(posts.getAdapter().getView(0, null, posts), "Best pizza topping?"));
        assertEquals(1, people.getAdapter().getCount());
        assertTrue(shows(people.getAdapter().getView(0, null, people), "Quinn Pizzaiolo"));

        // A click on the first post row is expected to start the post's detail screen;
        // getNextStartedActivity hands over that intent without running the activity.
        posts.performItemClick(null, 0, 0);
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(HappeningDetailActivity.class.getName(), detail.getComponent().getClassName());
        people.performItemClick(null, 0, 0);
        Intent profile = shadowOf(search).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile intent carries the chosen user as JSON under "view_profile", and
        // SimpleUser.fromJson reads it back to compare ids.
        assertEquals(quinn.getUserId(), SimpleUser.fromJson(profile.getStringExtra("view_profile")).getUserId());
    }

    @Test
    public void emptyResultAndQueryWithSpacesAndSymbols() throws Exception {
        User me = signedIn(Long.toString(System.nanoTime(), 36) + "@x.io", "Sam Seeker");
        User ann = other("ann@x.io", "Ann O'Neil & Co+1");
        post(ann, "Cats & dogs + 100% #1?");
        openSearch();
        // A query that matches nothing must leave both adapters empty, with "No Result" shown
        // somewhere on the screen.
        query("zzq no such thing");
        assertEquals(0, posts.getAdapter().getCount());
        assertEquals(0, people.getAdapter().getCount());
        assertTrue(shows(search, "No Result"));

        // The leading spaces and the characters &, +, % and # must reach the search intact enough
        // to still match the post's text.
        query("  & dogs + 100% #1?");
        assertEquals(1, posts.getAdapter().getCount());
        assertTrue(shows(posts.getAdapter().getView(0, null, posts), "Cats & dogs + 100% #1?"));
        // The same symbols inside a person's name, along with an apostrophe, must still find Ann
        // in the people tab.
        query("O'Neil & Co+1");
        assertEquals(1, people.getAdapter().getCount());
        assertTrue(shows(people.getAdapter().getView(0, null, people), "Ann O'Neil & Co+1"));
    }
}
