/*
 * Exercises the post detail screen against a test server that lives for the whole run. Helpers
 * create and publish posts through the API, read the server's stored copy through held and
 * bookmarks, and open the detail the way a shared link does. They also drive the options menu, the
 * comment list and the choice rows. Each test first calls setUpUsers so it gets accounts of its
 * own, then loaded waits until the fragment has its post and first comment page. Most outcomes are
 * checked on screen and again in the server's store; the store is polled because the app sends
 * changes in the background.
 */
package com.zennerix.ui.wall;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.VideoView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norrolor.widget.EndlessListView;
import com.zennerix.AppTestBase;
import com.zennerix.R;
import com.zennerix.model.User;
import com.zennerix.ui.FavouriteFragment;
import com.zennerix.ui.WatchVideoActivity;
import com.zennerix.ui.gallery.PhotoPagerActivity;
import com.zennerix.ui.gallery.PhotoViewActivity;
import com.zennerix.ui.profile.ProfileActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A post's detail: reading, comments, likes, votes, bookmarks, deleting, spam, media. */
public class HappeningDetailTest extends AppTestBase {

    /**
     * Left without its closing brace so newPost can append more fields; newPost(t, "") sends the
     * object as written plus "}".
     */
    static final String TWO_CHOICES = "{\"Question\":\"Tea or coffee?\",\"PostLayout\":1,\"AllowMultipleLikes\":false,"
            + "\"Choices\":[{\"Text\":\"Tea\"},{\"Text\":\"Coffee\"}]";

    /**
     * The signed-in user, and the access token of the second account.
     */
    User me;
    String ann;

    /** Registers and signs in another user on the server; returns the access token. */
    static String tokenOf(String email, String name) throws Exception {
        // Every account made here shares the password "secret1", which the login call repeats.
        register(email, "secret1", name);
        return json(call("POST", "/Api/Account/LoginEmail",
                "{\"Email\":\"" + email + "\",\"Password\":\"secret1\"}")).get("AccessToken").getAsString();
    }

    /**
     * Gson's getAsJsonObject throws IllegalStateException when the answer is not a JSON object.
     */
    static JsonObject json(String s) {
        return new JsonParser().parse(s).getAsJsonObject();
    }

    /** Creates and publishes a post with the body CreatePostService sends (the rest of TWO_CHOICES). */
    static JsonObject newPost(String token, String more) throws Exception {
        // Two calls: the create answer gives the PostId, and the publish answer is returned, so
        // choiceId can read the ChoiceIds from it.
        String id = json(call("POST", "/Api/Post?accessToken=" + token, TWO_CHOICES + more + "}"))
                .get("PostId").getAsString();
        return json(call("GET", "/Api/Post/Publish?accessToken=" + token + "&postId=" + id, null));
    }

    static String id(JsonObject post) {
        return post.get("PostId").getAsString();
    }

    /**
     * Choices are indexed in the order the server returns them.
     */
    static String choiceId(JsonObject post, int i) {
        return post.getAsJsonArray("Choices").get(i).getAsJsonObject().get("ChoiceId").getAsString();
    }

    /** The post as the server holds it. */
    static JsonObject held(String postId) {
        // Linear scan of a snapshot of the store; returns null when no post has that id.
        for (JsonElement e : server.store().snapshot().getAsJsonArray("Posts")) {
            if (e.getAsJsonObject().get("PostId").getAsString().equals(postId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Static, so it keeps counting across the tests in this class: the first setUpUsers makes
     * me1@… and ann1@…, the second me2@… and ann2@….
     */
    static int run;

    /** Signs the app in as Me and registers Ann (the server lives for the whole run, so each test has its own). */
    void setUpUsers() throws Exception {
        run++;
        me = signedIn("me" + run + "@mail.example", "Me");
        ann = tokenOf("ann" + run + "@mail.example", "Ann");
    }

    /** The app's start from a shared post link, as the system delivers it; waits for the post and comments. */
    Activity openLink(String postId) throws Exception {
        // The share URL is built from the server's base URL, and the app must route it straight to
        // the detail activity.
        Activity detail = launchApp(new Intent(Intent.ACTION_VIEW,
                Uri.parse(server.baseUrl() + "/share?postid=" + postId)));
        assertTrue(detail instanceof HappeningDetailActivity);
        return loaded(detail);
    }

    Activity loaded(final Activity detail) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                HappeningDetailFragment f = fragment(detail);
                // Not ready until both the post and the comment adapter exist.
                if (f.post == null || f.commentAdapter == null) {
                    return false;
                }
                // On a choice's screen the choice's own comment count is used.
                int count = f.choice != null ? f.choice.getCommentsCount() : f.post.getCommentsCount();
                // 15 is the first page: 16 comments give 15 rows, one comment gives 1.
                return f.commentAdapter.getCount() == Math.min(15, count);
            }
        });
        // Lets the remaining UI updates run before the caller checks the screen.
        idle(500);
        return detail;
    }

    static HappeningDetailFragment fragment(Activity a) {
        return (HappeningDetailFragment) ((HappeningDetailActivity) a).getSupportFragmentManager()
                .findFragmentById(R.id.container);
    }

    static EndlessListView list(Activity a) {
        return (EndlessListView) a.findViewById(R.id.listView);
    }

    static View choiceRow(Activity a, int i) {
        // Rows are taken by their position on screen, which can change after a vote moves a choice
        // first.
        return ((ViewGroup) a.findViewById(R.id.choices_list)).getChildAt(i);
    }

    static CheckBox voteBox(Activity a, int i) {
        return (CheckBox) choiceRow(a, i).findViewById(R.id.like_choice);
    }

    /** The options menu as the system builds it for the screen. */
    static Menu menu(Activity a) {
        // A fresh menu is built on each call and then prepared, so item titles and visibility
        // reflect the screen's current state.
        RoboMenu menu = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    static void select(Activity a, int id) {
        // The item comes from a freshly prepared menu and is delivered the way the system delivers
        // an options selection.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(a).findItem(id));
    }

    /** Opens the detail of the i-th choice by its comments button. */
    Activity openChoice(Activity detail, int i) throws Exception {
        choiceRow(detail, i).findViewById(R.id.comments).performClick();
        return loaded(next(detail));
    }

    void typeAndSend(Activity a, String text) {
        EditText input = (EditText) a.findViewById(R.id.newComment);
        input.setText(text);
        // Puts the cursor at the end of the text before sending.
        input.setSelection(text.length());
        a.findViewById(R.id.send).performClick();
    }

    @Test
    public void readPostFromLinkPagesCommentsAndOpensChoice() throws Exception {
        setUpUsers();
        JsonObject post = newPost(ann, "");
        // Sixteen comments are one more than the first page, so a second page is needed.
        for (int i = 1; i <= 16; i++) {
            call("POST", "/Api/Post/Comment?accessToken=" + ann + "&postId=" + id(post), "{\"Text\":\"c" + i + "\"}");
        }
        call("POST", "/Api/Choice/Comment?accessToken=" + ann + "&postId=" + id(post) + "&choiceId="
                + choiceId(post, 0), "{\"Text\":\"about tea\"}");

        final Activity detail = openLink(id(post));
        assertTrue(shows(detail, "Tea or coffee?"));
        assertTrue(shows(detail, "16 COMMENTS"));
        assertEquals(15, fragment(detail).commentAdapter.getCount());
        // the user scrolls to the end: the next page comes
        final EndlessListView list = list(detail);
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // Reports rows 10 through 15 as visible out of the list's count, so the list sees the user
        // at the end and asks for the next page.
        list.onScroll(list, 10, 6, list.getCount());
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return fragment(detail).commentAdapter.getCount() == 16;
            }
        });

        Activity choice = openChoice(detail, 0);
        assertEquals(1, fragment(choice).commentAdapter.getCount());
        assertTrue(shows(choice, "about tea"));
        // The singular "COMMENT" is shown for a count of one.
        assertTrue(shows(choice, "1 COMMENT"));
    }

    @Test
    public void commentWithMentionOnPostAndOnChoice() throws Exception {
        setUpUsers();
        String bob = tokenOf("bob@mail.example", "Bobby");
        final JsonObject post = newPost(ann, "");
        final Activity detail = openLink(id(post));

        EditText input = (EditText) detail.findViewById(R.id.newComment);
        input.setText("Hi ");
        input.setSelection(3);
        // Inserting at the cursor after "Hi " imitates typing a mention, which makes the
        // suggestion popup appear.
        input.getText().insert(3, "@Bob");
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                PopupWindow p = shadowOf(app).getLatestPopupWindow();
                return p != null && p.isShowing();
            }
        });
        ListView suggestions = findList(shadowOf(app).getLatestPopupWindow().getContentView());
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        detail.findViewById(R.id.send).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The wait treats "-1" as the id of a comment the server has not yet confirmed.
                return !"-1".equals(fragment(detail).commentAdapter.comments.get(0).getCommentId());
            }
        });
        assertTrue(shows(detail, "1 COMMENT"));
        JsonArray comments = new JsonParser().parse(call("GET", "/Api/Post/Comments?accessToken=" + ann
                + "&postId=" + id(post), null)).getAsJsonArray();
        assertTrue(comments.get(0).getAsJsonObject().get("Text").getAsString().startsWith("Hi @[["));
        // Bob is notified because the comment mentions him.
        assertTrue(call("GET", "/Api/Notification/List?accessToken=" + bob, null).contains("mentioned you"));

        final Activity choice = openChoice(detail, 0);
        typeAndSend(choice, "Tea it is");
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return shows(choice, "1 COMMENT");
            }
        });
        assertTrue(call("GET", "/Api/Choice/Comments?accessToken=" + ann + "&postId=" + id(post) + "&choiceId="
                + choiceId(post, 0), null).contains("Tea it is"));
    }

    /**
     * Depth-first in child order; returns the first ListView found, or null.
     */
    static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    @Test
    public void deleteOwnCommentOnPostAndOnChoice() throws Exception {
        setUpUsers();
        final JsonObject post = newPost(ann, "");
        // Me writes "oops" on the post and on choice 0, and Ann adds "keep" on the post so one
        // comment stays after the delete.
        call("POST", "/Api/Post/Comment?accessToken=" + me.getAccessToken() + "&postId=" + id(post),
                "{\"Text\":\"oops\"}");
        call("POST", "/Api/Choice/Comment?accessToken=" + me.getAccessToken() + "&postId=" + id(post)
                + "&choiceId=" + choiceId(post, 0), "{\"Text\":\"oops\"}");
        call("POST", "/Api/Post/Comment?accessToken=" + ann + "&postId=" + id(post), "{\"Text\":\"keep\"}");
        Activity detail = openLink(id(post));
        deleteFirstComment(detail);
        // The count drops on screen at once, before the server confirms it.
        assertTrue(shows(detail, "1 COMMENT"));
        assertEquals(1, fragment(loaded(detail)).commentAdapter.getCount());
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Once the server's count is 1, the screen is reloaded and must still list one
                // comment.
                return held(id(post)).get("CommentsCount").getAsInt() == 1 && shows(detail, "1 COMMENT");
            }
        });
        assertEquals(1, fragment(loaded(detail)).commentAdapter.getCount());

        Activity choice = openChoice(detail, 0);
        deleteFirstComment(choice);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return held(id(post)).getAsJsonArray("Choices").get(0).getAsJsonObject().get("CommentsCount").getAsInt() == 0;
            }
        });
    }

    /** A long press on the first comment, then "Delete Comment" from the context menu; the delete service is not run yet. */
    void deleteFirstComment(final Activity screen) throws Exception {
        ListView list = list(screen);
        // Position 1 is the first comment row, and the later check expects the "oops" comment to
        // be shown there.
        list.setSelection(1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(screen, "oops");
            }
        });
        // Converts the adapter position to a child index: with first visible position 1, position
        // 1 is child 0.
        list.getChildAt(1 - list.getFirstVisiblePosition()).performLongClick();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The context menu's first entry must be the delete item before it is clicked.
        assertEquals("Delete Comment", items.getAdapter().getItem(0).toString());
        items.performItemClick(items.getChildAt(0), 0, 0);
        // gone from the next frame on
        idle(500);
        assertFalse(shows(screen, "oops"));
    }

    @Test
    public void likeAndUnlikePost() throws Exception {
        setUpUsers();
        final JsonObject post = newPost(ann, "");
        Activity detail = openLink(id(post));

        select(detail, R.id.like_post);
        // The like count and menu title change on screen right away; the server's LikesCount is
        // then polled on its own.
        assertTrue(shows(detail, "1 people liked this"));
        assertEquals("Unlike Post", menu(detail).findItem(R.id.like_post).getTitle());
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return held(id(post)).get("LikesCount").getAsInt() == 1;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // String.valueOf lets the check run while there is no toast yet, since it then
                // compares "null".
                return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Earned");
            }
        });

        // A second selection of the same item takes the like back.
        select(detail, R.id.like_post);
        assertTrue(shows(detail, "0 people liked this"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return held(id(post)).get("LikesCount").getAsInt() == 0;
            }
        });
    }

    @Test
    public void voteForChoiceEarnsRewardAndLocksVote() throws Exception {
        setUpUsers();
        // The appended flag is a second AllowMultipleLikes key after TWO_CHOICES' false.
        final JsonObject post = newPost(ann, ",\"AllowMultipleLikes\":true");
        Activity detail = openLink(id(post));

        // Votes for the second row; after the idle the same choice is expected at row 0.
        voteBox(detail, 1).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return AppTestBase.call("GET", "/Api/Post/Get?accessToken=" + ann + "&postId=" + id(post), null)
                        .contains("\"LikesCount\":1");
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Earned");
            }
        });
        idle(1000);
        // the voted choice goes first, shows its count and can no longer be changed
        CheckBox voted = voteBox(detail, 0);
        assertTrue(voted.isChecked());
        assertEquals("1", voted.getText().toString());
        assertFalse(voted.isEnabled());
        // The other choice stays votable because this post allows multiple votes.
        assertTrue(voteBox(detail, 1).isEnabled());
    }

    @Test
    public void whoLikedOpensProfile() throws Exception {
        setUpUsers();
        JsonObject post = newPost(ann, ",\"AllowMultipleLikes\":true");
        call("GET", "/Api/Post/Like?accessToken=" + ann + "&postId=" + id(post), null);
        // Ann likes the post and the second choice, Coffee, so each likers list has exactly her.
        call("GET", "/Api/Choice/Like?accessToken=" + ann + "&postId=" + id(post) + "&choiceId=" + choiceId(post, 1), null);
        Activity detail = openLink(id(post));

        detail.findViewById(R.id.like_count).performClick();
        likerOpensProfile(detail);

        // Row 0 is Coffee, as the next assertion expects; the liked choice is listed before Tea.
        Activity choice = openChoice(detail, 0);
        assertTrue(shows(choice, "Coffee"));
        choice.findViewById(R.id.like_count).performClick();
        likerOpensProfile(choice);
    }

    void likerOpensProfile(Activity screen) throws Exception {
        // The likers dialog was opened by the like_count tap just before this call.
        Dialog dialog = ShadowDialog.getLatestDialog();
        final ListView likers = (ListView) dialog.findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return likers.getAdapter() != null && likers.getAdapter().getCount() == 1;
            }
        });
        idle(100);
        assertTrue(shows(likers, "Ann"));
        likers.performItemClick(likers.getChildAt(0), 0, 0);
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen gets the liker through the "view_profile" extra, which must name Ann.
        assertTrue(profile.getStringExtra("view_profile").contains("Ann"));
        // Closes the dialog so a later likers check on another screen gets a fresh one.
        dialog.dismiss();
    }

    @Test
    public void bookmarkListsInFavouritesThenUnbookmark() throws Exception {
        setUpUsers();
        final JsonObject post = newPost(ann, "");
        Activity detail = openLink(id(post));

        select(detail, R.id.bookmark_post);
        // The menu title flips as soon as the post is bookmarked.
        assertEquals("Unbookmark Post", menu(detail).findItem(R.id.bookmark_post).getTitle());
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return bookmarks().size() == 1;
            }
        });

        final Activity main = launchApp();
        idle(1000);
        // Drawer position 5 opens the favourites screen, which must list the bookmarked post.
        findList(main.findViewById(R.id.navigation_drawer)).performItemClick(null, 5, 5);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                android.support.v4.app.Fragment f = ((android.support.v7.app.AppCompatActivity) main)
                        .getSupportFragmentManager().findFragmentById(R.id.container);
                return f instanceof FavouriteFragment && shows(f.getView(), "Tea or coffee?");
            }
        });

        // The detail screen is still open, so the same menu item can take the bookmark back.
        select(detail, R.id.bookmark_post);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return bookmarks().size() == 0;
            }
        });
    }

    JsonArray bookmarks() {
        // Finds the signed-in user's record in the store; returns null if none matches.
        for (JsonElement u : server.store().snapshot().getAsJsonArray("Users")) {
            if (u.getAsJsonObject().get("UserId").getAsString().equals(me.getUserId())) {
                return u.getAsJsonObject().getAsJsonArray("Bookmarks");
            }
        }
        return null;
    }

    @Test
    public void deleteOwnChoiceThenOwnPost() throws Exception {
        setUpUsers();
        final JsonObject post = newPost(me.getAccessToken(), "");
        final Activity main = launchApp();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return shows(main, "Tea or coffee?");
            }
        });
        // a tap on the post's card on the wall
        ListView wall = findList(((android.support.v7.app.AppCompatActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.container).getView());
        // Clicks every row that holds a Post, then next(main) takes the detail screen that opened.
        for (int i = 0; i < wall.getCount(); i++) {
            if (wall.getItemAtPosition(i) instanceof com.zennerix.model.Post) {
                wall.performItemClick(null, i, i);
            }
        }
        Activity detail = loaded(next(main));

        Activity choice = openChoice(detail, 1);
        select(choice, R.id.delete);
        // Deleting closes the choice screen at once; the server's choice list is then polled until
        // one choice remains.
        assertTrue(choice.isFinishing());
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return held(id(post)).getAsJsonArray("Choices").size() == 1;
            }
        });

        select(detail, R.id.delete);
        assertTrue(detail.isFinishing());
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The post stays in the store flagged isDeleted, and the wall stops showing it.
                return held(id(post)).get("isDeleted").getAsBoolean() && !shows(main, "Tea or coffee?");
            }
        });
    }

    @Test
    public void reportPostAsSpamWithReason() throws Exception {
        setUpUsers();
        final JsonObject post = newPost(ann, "");
        Activity detail = openLink(id(post));

        select(detail, R.id.report_spam);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The reason goes into the first EditText in the dialog's view tree.
        findEdit(dialog.getWindow().getDecorView()).setText("advert");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return held(id(post)).get("SpamsCount").getAsInt() == 1;
            }
        });
    }

    static EditText findEdit(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** Uploads a file as the app's upload would store it; returns the server's answer. */
    static JsonObject upload(String path, String name, String data) throws Exception {
        // The name is added with "&", so path must already carry a query string.
        return json(call("POST", path + "&name=" + name, data));
    }

    @Test
    public void viewPhotosVoteInPagerAndWatchVideo() throws Exception {
        setUpUsers();
        JsonObject post = newPost(ann, "");
        // The first post only serves to get an ImageUrl that the gallery post's choices can point
        // to.
        String photo = upload("/Api/Post/Photo?accessToken=" + ann + "&postId=" + id(post), "q.png", "png-bytes")
                .get("ImageUrl").getAsString();
        // Layout 3 with a photo on each choice; the post is published only after its question
        // photo is uploaded.
        final JsonObject gallery = json(call("POST", "/Api/Post?accessToken=" + ann,
                "{\"Question\":\"Which view?\",\"PostLayout\":3,\"AllowMultipleLikes\":true,\"Choices\":["
                        + "{\"Text\":\"Sea\",\"Photos\":[{\"ImageUrl\":\"" + photo + "\"}]},"
                        + "{\"Text\":\"Hill\",\"Photos\":[{\"ImageUrl\":\"" + photo + "\"}]}]}"));
        upload("/Api/Post/Photo?accessToken=" + ann + "&postId=" + id(gallery), "g.png", "png-bytes");
        call("GET", "/Api/Post/Publish?accessToken=" + ann + "&postId=" + id(gallery), null);

        Activity detail = openLink(id(gallery));
        detail.findViewById(R.id.question_pic).performClick();
        Activity photoView = next(detail);
        assertTrue(photoView instanceof PhotoViewActivity);

        choiceRow(detail, 1).findViewById(R.id.image).performClick();
        Activity pager = next(detail);
        // Tapping the second choice's image opens the pager at page 1.
        assertEquals(1, ((android.support.v4.view.ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());
        CheckBox vote = null;
        for (android.support.v4.app.Fragment f : ((PhotoPagerActivity) pager).getSupportFragmentManager().getFragments()) {
            // The vote box is found in the pager fragment whose "choice_id" argument matches
            // choice 1.
            if (f.getArguments().getString("choice_id").equals(choiceId(gallery, 1))) {
                vote = (CheckBox) f.getView().findViewById(R.id.like_count);
            }
        }
        vote.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return AppTestBase.call("GET", "/Api/Post/Get?accessToken=" + ann + "&postId=" + id(gallery), null)
                        .contains("\"LikesCount\":1");
            }
        });
        // After the vote is counted, the box can no longer be used.
        assertFalse(vote.isEnabled());

        // a video post: the play tap downloads the file the server serves and plays it
        JsonObject video = newPost(ann, "");
        upload("/Api/Post/Photo?accessToken=" + ann + "&postId=" + id(video), "v.png", "png-bytes");
        // A picture and then a video are uploaded, and the detail's picture tap opens the player.
        upload("/Api/Post/Video?accessToken=" + ann + "&postId=" + id(video), "v.mp4", "mp4-bytes");
        Activity videoDetail = openLink(id(video));
        videoDetail.findViewById(R.id.question_pic).performClick();
        final Activity watch = next(videoDetail);
        assertTrue(watch instanceof WatchVideoActivity);
        final ShadowVideoView player = shadowOf((VideoView) watch.findViewById(R.id.videoview));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return player.getVideoPath() != null;
            }
        });
        // The player's path must point to a downloaded file whose content is the bytes the server
        // stored.
        assertEquals("mp4-bytes", new String(Files.readAllBytes(new File(player.getVideoPath()).toPath()), "UTF-8"));
    }

    @Test
    public void expiredPostCannotBeVotedOn() throws Exception {
        setUpUsers();
        // Expires 1.5 s after creation, and the 2 s sleep ensures the post has expired before the
        // screen opens.
        JsonObject post = newPost(ann, ",\"ExpiryDate\":\"" + java.time.Instant.now().plusMillis(1500) + "\"");
        Thread.sleep(2000);
        Activity detail = openLink(id(post));
        assertFalse(voteBox(detail, 0).isEnabled());
        voteBox(detail, 0).performClick();
        idle(1000);
        assertFalse(voteBox(detail, 0).isChecked());
        assertEquals(0, held(id(post)).getAsJsonArray("Choices").get(0).getAsJsonObject().get("LikesCount").getAsInt());
        // The server must refuse the vote too; call surfaces the refusal as an
        // IllegalStateException, and reaching the assertTrue(…, false) fails the test.
        try {
            call("GET", "/Api/Choice/Like?accessToken=" + me.getAccessToken() + "&postId=" + id(post)
                    + "&choiceId=" + choiceId(post, 0), null);
            assertTrue("an expired post took a vote", false);
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("Post expired"));
        }
    }

    @Test
    public void singleVotePostKeepsOneVote() throws Exception {
        setUpUsers();
        // TWO_CHOICES sets AllowMultipleLikes to false, so one vote locks both boxes.
        final JsonObject post = newPost(ann, "");
        Activity detail = openLink(id(post));
        voteBox(detail, 1).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return held(id(post)).getAsJsonArray("Choices").get(1).getAsJsonObject().get("LikesCount").getAsInt() == 1;
            }
        });
        idle(1000);
        assertFalse(voteBox(detail, 0).isEnabled());
        assertFalse(voteBox(detail, 1).isEnabled());

        // a vote for the other choice (from another device) unticks the first
        call("GET", "/Api/Choice/Like?accessToken=" + me.getAccessToken() + "&postId=" + id(post)
                + "&choiceId=" + choiceId(post, 0), null);
        // The cached post is cleared so the reopened screen shows the server's state: the vote
        // moved to Tea and Coffee is unticked.
        com.zennerix.util.PostHolder.clear();
        Activity again = openLink(id(post));
        assertTrue(shows(choiceRow(again, 0), "Tea") && voteBox(again, 0).isChecked());
        assertFalse(voteBox(again, 1).isChecked());
    }

    @Test
    public void ownerOnlyMenuItems() throws Exception {
        setUpUsers();
        JsonObject annPost = newPost(ann, ",\"AllowSuggest\":true");
        // Me suggests "Milk", which becomes the third choice, index 2.
        call("POST", "/Api/Choice?accessToken=" + me.getAccessToken() + "&postId=" + id(annPost), "{\"Text\":\"Milk\"}");
        Activity others = openLink(id(annPost));
        assertFalse(menu(others).findItem(R.id.delete).isVisible());
        assertFalse(menu(others).findItem(R.id.edit_post).isVisible());
        // Ann's choice can't be deleted by Me, but Me's own suggestion can; neither choice screen
        // offers editing.
        assertFalse(menu(openChoice(others, 0)).findItem(R.id.delete).isVisible());
        Menu mine = menu(openChoice(others, 2));
        assertTrue(mine.findItem(R.id.delete).isVisible());
        assertFalse(mine.findItem(R.id.edit_post).isVisible());

        Activity own = openLink(id(newPost(me.getAccessToken(), "")));
        assertTrue(menu(own).findItem(R.id.delete).isVisible());
        assertTrue(menu(own).findItem(R.id.edit_post).isVisible());
    }

    @Test
    public void hiddenResultShowsCountsOnceVotedPrivateResultNever() throws Exception {
        setUpUsers();
        // Bob votes first, so after Me votes each choice holds one vote of two.
        String bob = tokenOf("bob" + run + "@mail.example", "Bob");
        final JsonObject post = newPost(ann, ",\"IsHideResult\":true,\"AllowMultipleLikes\":true");
        call("GET", "/Api/Choice/Like?accessToken=" + bob + "&postId=" + id(post) + "&choiceId=" + choiceId(post, 0), null);
        Activity detail = openLink(id(post));
        for (int i = 0; i < 2; i++) {
            assertEquals("?", voteBox(detail, i).getText().toString());
            // Hidden results show "?" for counts and percentages until the viewer has voted.
            assertTrue(shows(choiceRow(detail, i), "? %"));
        }

        voteBox(detail, 1).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return held(id(post)).getAsJsonArray("Choices").get(1).getAsJsonObject().get("LikesCount").getAsInt() == 1;
            }
        });
        idle(1000);
        // One vote each out of two gives 50% for both choices.
        assertTrue(shows(choiceRow(detail, 0), "50%") && shows(choiceRow(detail, 1), "50%"));
        com.zennerix.util.PostHolder.clear();
        Activity again = openLink(id(post));
        for (int i = 0; i < 2; i++) {
            assertEquals("1", voteBox(again, i).getText().toString());
            assertTrue(shows(choiceRow(again, i), "50%"));
        }

        // a boosted post with a private result: only its owner sees counts or who voted
        server.store().grantCredits("ann" + run + "@mail.example", 100);
        final JsonObject priv = newPost(ann, ",\"AllowMultipleLikes\":true,\"PostTarget\":2,"
                + "\"PaidFeatures\":{\"RespondentCount\":10,\"IsPrivateResult\":true}");
        call("GET", "/Api/Choice/Like?accessToken=" + bob + "&postId=" + id(priv) + "&choiceId=" + choiceId(priv, 0), null);
        Activity boosted = openLink(id(priv));
        assertTrue(shows(boosted, "Multiple Votes and Private Result"));
        voteBox(boosted, 1).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return held(id(priv)).getAsJsonArray("Choices").get(1).getAsJsonObject().get("LikesCount").getAsInt() == 1;
            }
        });
        idle(1000);
        // With a private result, even the voter keeps seeing "?" after voting.
        for (int i = 0; i < 2; i++) {
            assertEquals("?", voteBox(boosted, i).getText().toString());
            assertTrue(shows(choiceRow(boosted, i), "? %"));
        }
        // The choice screen's like count is disabled, so the likers list can't be opened.
        assertFalse(openChoice(boosted, 0).findViewById(R.id.like_count).isEnabled());
    }
}
