/*
 * Exercises the group screens against the test server that AppTestBase provides. Static helpers
 * build server state directly through call (accounts, groups, published posts, follows); each test
 * then drives the app's activities and fragments and checks both the views and the server's
 * snapshot. The server keeps its store across tests, so every account gets a unique address from
 * mail, and lookups scan the snapshot by id or membership instead of by position. Helpers that
 * cross activities, such as pickFirstFollowed and pickPhoto, take the intent the host last started
 * for result, run or fake the other side, and hand the result back through the host's shadow.
 * Private adapter and fragment members are reached by reflection.
 */
package com.zennerix.ui.group;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.norrolor.widget.EndlessListView;
import com.zennerix.AppTestBase;
import com.zennerix.R;
import com.zennerix.model.User;
import com.zennerix.ui.post.ChoicesTagActivity;
import com.zennerix.ui.post.ChoicesWriteActivity;
import com.zennerix.ui.post.PostFollowerActivity;
import com.zennerix.ui.post.PostFollowerFragment;
import com.zennerix.ui.wall.HappeningFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Groups: my groups, creating one, managing members, the group wall. */
public class GroupsTest extends AppTestBase {

    /**
     * Parses a server reply that must be a JSON object; getAsJsonObject throws if the text holds
     * an array or a primitive.
     */
    static JsonObject json(String text) {
        return new JsonParser().parse(text).getAsJsonObject();
    }

    /** Another user's group with the given members; returns the group id. */
    static String groupOf(User admin, String name, User... members) throws Exception {
        // Creates the group as admin; the new id comes back in the reply's GroupId field, and
        // every later call needs it.
        String id = json(call("POST", "/Api/Group/Create?accessToken=" + admin.getAccessToken(),
                "{\"GroupName\":\"" + name + "\"}")).get("GroupId").getAsString();
        // Builds a list of quoted user ids: members with ids 5 and 9 give "5","9", sent below as
        // ["5","9"]. With no members the body is [] and AddMember is still called.
        StringBuilder ids = new StringBuilder();
        for (User m : members) {
            ids.append(ids.length() == 0 ? "" : ",").append('"').append(m.getUserId()).append('"');
        }
        call("POST", "/Api/Group/AddMember?accessToken=" + admin.getAccessToken() + "&groupId=" + id, "[" + ids + "]");
        return id;
    }

    static void groupPost(User who, String groupId, String question) throws Exception {
        // The post is created with two fixed choices, then published by a second call that needs
        // the PostId from the first reply, so callers always get a published post.
        String postId = json(call("POST", "/Api/Group/Post?accessToken=" + who.getAccessToken() + "&groupId=" + groupId,
                "{\"Question\":\"" + question + "\",\"Choices\":[{\"Text\":\"yes\"},{\"Text\":\"no\"}]}"))
                .get("PostId").getAsString();
        call("GET", "/Api/Post/Publish?accessToken=" + who.getAccessToken() + "&postId=" + postId, null);
    }

    static JsonObject serverGroup(String id) {
        // Scans the whole snapshot on each call, so it sees the latest server state. It returns
        // null when no group has the id, and member then cannot work, so callers must only ask
        // about groups that exist.
        for (JsonElement e : server.store().snapshot().getAsJsonArray("Groups")) {
            if (e.getAsJsonObject().get("GroupId").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The intent the activity started last (the shadow keeps the newest first), the older ones dropped. */
    static Intent forResult(Activity a) {
        // The first poll is kept as the result and the loop drains every other queued intent, so
        // the next call sees only intents started after this one. The queue must hold at least one
        // intent, or reading .intent throws.
        Intent last = shadowOf(a).getNextStartedActivityForResult().intent;
        while (shadowOf(a).getNextStartedActivityForResult() != null) {
            continue;
        }
        return last;
    }

    /** Picks a photo through the app's picker dialog ("Gallery") as the gallery would return it. */
    static void pickPhoto(Activity host, View trigger) throws Exception {
        // A real 20 by 20 PNG is written to a temp file, so the file URI returned below points at
        // a readable image.
        File photo = File.createTempFile("group", ".png");
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
        // The click opens the picker dialog; clicking row 1 of its list is what queues the
        // for-result intent that forResult reads next.
        trigger.performClick();
        idle(10);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The gallery never runs; the host receives RESULT_OK with the photo's file URI, as if the
        // photo had been picked there.
        shadowOf(host).receiveResult(forResult(host), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** In the people picker the host started, ticks the first followed user and closes the picker. */
    void pickFirstFollowed(Activity host) throws Exception {
        // The picker is the activity the host last started for result, and the same intent is
        // reused at the end to route the result back.
        Intent tagIntent = forResult(host);
        final ChoicesTagActivity tag = launch(tagIntent);
        final ListView people = (ListView) tag.findViewById(R.id.listView);
        // Rows load asynchronously, so a click made before the adapter has a row would tap
        // nothing.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return people.getAdapter() != null && people.getAdapter().getCount() > 0;
            }
        });
        people.performItemClick(null, 0, 0);
        // The result intent is read only after this close click, the step that ends the picker.
        tag.findViewById(R.id.action_mode_close_button).performClick();
        shadowOf(host).receiveResult(tagIntent, Activity.RESULT_OK, shadowOf(tag).getResultIntent());
    }

    /**
     * Depth-first search that returns the first EditText in child order, the view itself included,
     * or null when the tree holds none.
     */
    static android.widget.EditText editText(View v) {
        if (v instanceof android.widget.EditText) {
            return (android.widget.EditText) v;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.widget.EditText e = editText(((android.view.ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    /** The posts the wall's adapter holds. */
    static java.util.List<com.zennerix.model.Post> wallPosts(HappeningFragment hf) throws Exception {
        // adapter is a private field of HappeningFragment, so it is read by reflection, and
        // getDeclaredField throws if the field is missing.
        Field f = HappeningFragment.class.getDeclaredField("adapter");
        f.setAccessible(true);
        return ((com.zennerix.ui.wall.HappeningAdapter) f.get(hf)).posts;
    }

    static int seq;

    /** A fresh e-mail address for each account (the server lives across tests). */
    static String mail(String name) {
        // The counter and the nanosecond clock together keep addresses apart across tests:
        // mail("Ann") gives ann, then 1, then the clock value, then @example.com.
        return name.toLowerCase() + (++seq) + System.nanoTime() + "@example.com";
    }

    static boolean member(String groupId, User u) {
        // Members holds numeric ids, so the string user id is parsed to an int and wrapped as a
        // JsonPrimitive. This lets contains match by equality, with "42" compared as the number
        // 42.
        return serverGroup(groupId).getAsJsonArray("Members").contains(new JsonPrimitive(Integer.parseInt(u.getUserId())));
    }

    /** Clicks the positive button of the dialog on screen. */
    static void positive() {
        // The idle before lets the dialog appear, and the idle after lets the button's handler and
        // its follow-up work run.
        idle(10);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    /** Picks a drawer row as the user's tap does. */
    static void drawer(Activity main, int position) {
        // The navigation drawer fragment's root view is cast to ListView, and the position is
        // passed as the row id as well.
        ListView list = (ListView) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer).getView();
        list.performItemClick(null, position, position);
        idle(100);
    }

    GroupollFragment openGroups(Activity main) throws Exception {
        // Drawer row 3 has to put a GroupollFragment into the container, or the cast below throws.
        drawer(main, 3);
        final GroupollFragment f = (GroupollFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.container);
        // Waits for either a row or the empty view, so it returns both for users who have groups
        // and for users who have none.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return f.adapter.getCount() > 0 || f.emptyView.getVisibility() == View.VISIBLE;
            }
        });
        return f;
    }

    /** Picks an item of a row's overflow popup menu. */
    static void popupItem(GroupAdapter adapter, ListView list, int position, int menuRes, int itemId) throws Exception {
        // A fresh row view is built for the position, so its overflow button can be clicked
        // without the list laying it out.
        View row = adapter.getView(position, null, list);
        row.findViewById(R.id.overflow).performClick();
        // The item passed on comes from a menu inflated here from menuRes, so menuRes must contain
        // itemId or findItem returns null.
        PopupMenu menu = new PopupMenu(list.getContext(), row);
        menu.getMenuInflater().inflate(menuRes, menu.getMenu());
        // menuItemListener is private in GroupAdapter and is called directly instead of through a
        // shown popup.
        Field f = GroupAdapter.class.getDeclaredField("menuItemListener");
        f.setAccessible(true);
        ((PopupMenu.OnMenuItemClickListener) f.get(adapter)).onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    @Test
    public void myGroupsShowCountsAndBadgesAndQuit() throws Exception {
        // me is signed in on the device, while bob exists only on the server and owns the group
        // that me is added to.
        User me = signedIn(mail("Ann"), "Ann");
        User bob = signedInOther(mail("Bob"), "Bob");
        String id = groupOf(bob, "Hikers", me);
        groupPost(bob, id, "Which trail?");

        Activity main = launchApp();
        GroupollFragment f = openGroups(main);
        assertEquals(1, f.adapter.getCount());
        ListView list = (ListView) f.getView().findViewById(android.R.id.list);
        View row = f.adapter.getView(0, null, list);
        assertTrue(shows(row, "Hikers"));
        // The two members are bob, who created the group, and me; the final check confirms bob is
        // listed among the members.
        assertTrue(shows(row, "2 members"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.number).getVisibility());
        // The admin tag is expected to be hidden for a group that me did not create.
        assertEquals(View.GONE, row.findViewById(R.id.admin_tag).getVisibility());

        // Each forbidden path already has a query string, so the token can be appended with &; the
        // Update path carries x=1 so the join still forms a valid query. Update gets a rename body
        // and the others get an empty id list, and every call must be refused.
        for (String forbidden : new String[]{"/Api/Group/DeleteMember?groupId=" + id + "&userId=" + bob.getUserId(),
                "/Api/Group/Update?x=1", "/Api/Group/AddMember?groupId=" + id}) {
            assertTrue(refused("POST", forbidden + "&accessToken=" + me.getAccessToken(),
                    forbidden.contains("Update") ? "{\"GroupId\":\"" + id + "\",\"GroupName\":\"Mine\"}" : "[]"));
        }
        // The member popup's quit_group item opens a confirmation dialog, which positive then
        // accepts.
        popupItem(f.adapter, list, 0, R.menu.popup_group_member, R.id.quit_group);
        positive();
        final GroupollFragment g = f;
        // Quitting reaches the server asynchronously, so the list is polled until it is empty
        // before the server state is checked.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return g.adapter.getCount() == 0;
            }
        });
        assertFalse(member(id, me));
        assertTrue(shows(f.getView(), "No Groupoll."));
        // Once out of the group, me may no longer read its wall.
        assertTrue(refused("GET", "/Api/Group/Happening?accessToken=" + me.getAccessToken() + "&groupId=" + id + "&take=15&skip=0", null));
        assertTrue(member(id, bob));
    }

    /**
     * Only an IllegalStateException from call counts as a refusal: any other exception still fails
     * the test, and a successful call returns false.
     */
    static boolean refused(String method, String path, String body) throws Exception {
        try {
            call(method, path, body);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    @Test
    public void createGroupWithFollowedMemberAndPhoto() throws Exception {
        User me = signedIn(mail("Ann"), "Ann");
        User bob = signedInOther(mail("Bob"), "Bob");
        // Following bob makes him a followed user for the people picker to list.
        call("POST", "/Api/User/Follow?accessToken=" + me.getAccessToken() + "&userId=" + bob.getUserId(), "");
        Activity main = launchApp();
        GroupollFragment f = openGroups(main);
        ((android.view.ViewGroup) f.getView()).getChildAt(1).performClick();
        // next returns the activity that main started, here the group creation screen.
        final CreateGroupActivity create = next(main);
        CreateGroupFragment cf = (CreateGroupFragment) create.getSupportFragmentManager().findFragmentById(R.id.container);
        cf.groupNameInput.setText("Book club");

        ((android.view.ViewGroup) cf.getView().findViewById(R.id.member_list)).getChildAt(0).performClick();
        // The click on the member list's first child starts the people picker for result, and
        // pickFirstFollowed takes it from there.
        pickFirstFollowed(create);
        assertTrue(shows(cf.getView(), "Bob"));

        pickPhoto(create, cf.getView().findViewById(R.id.group_photo_card));

        // The action bar's post button submits the group, and the activity finishing is the signal
        // that creation went through.
        create.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_post).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return create.isFinishing();
            }
        });
        JsonObject g = null;
        // me is a fresh account, so the only group it belongs to is the one just created; the loop
        // keeps the last match.
        for (JsonElement e : server.store().snapshot().getAsJsonArray("Groups")) {
            if (member(e.getAsJsonObject().get("GroupId").getAsString(), me)) {
                g = e.getAsJsonObject();
            }
        }
        assertEquals("Book club", g.get("GroupName").getAsString());
        assertTrue(member(g.get("GroupId").getAsString(), bob));
        // The picked photo must have reached the server, where it is stored as PhotoUrl.
        assertTrue(g.has("PhotoUrl"));
    }

    GroupMembersFragment openMembers(GroupollFragment f, int menuRes) throws Exception {
        // menuRes selects which popup is inflated, and its edit item opens the members screen for
        // row 0.
        popupItem(f.adapter, (ListView) f.getView().findViewById(android.R.id.list), 0, menuRes, R.id.edit);
        GroupMembersActivity members = next(f.getActivity());
        final GroupMembersFragment mf = (GroupMembersFragment) members.getSupportFragmentManager().findFragmentById(R.id.container);
        // At least two rows are expected, because every group here has its admin plus one member.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) mf.getView().findViewById(R.id.listView)).getCount() >= 2;
            }
        });
        return mf;
    }

    @Test
    public void adminAddsRemovesRenamesAndChangesPhoto() throws Exception {
        final User me = signedIn(mail("Ann"), "Ann");
        User bob = signedInOther(mail("Bob"), "Bob");
        User cat = signedInOther(mail("Cat"), "Cat");
        // Following cat makes cat the only followed user of the fresh account me, so the picker's
        // first row is cat.
        call("POST", "/Api/User/Follow?accessToken=" + me.getAccessToken() + "&userId=" + cat.getUserId(), "");
        final String id = groupOf(me, "Hikers", bob);
        // me created this group, so the admin popup is the one used.
        final GroupMembersFragment mf = openMembers(openGroups(launchApp()), R.menu.popup_group_admin);
        final Activity members = mf.getActivity();
        assertTrue(shows(mf.getView(), "Bob"));

        mf.getView().findViewById(R.id.add_options).performClick();
        pickFirstFollowed(members);
        final ListView list = (ListView) mf.getView().findViewById(R.id.listView);
        // Three rows are expected: me, bob and the newly added cat.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 3;
            }
        });
        assertTrue(member(id, cat));

        GroupMemberAdapter adapter = (GroupMemberAdapter) list.getAdapter();
        // Rows are matched by user id, because the test does not fix their order.
        int bobRow = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getUserId().equals(bob.getUserId())) {
                bobRow = i;
            }
        }
        // An admin sees the overflow button on another member's row.
        assertEquals(View.VISIBLE, adapter.getView(bobRow, null, list).findViewById(R.id.overflow).getVisibility());
        // removeMember is private, and calling it directly removes bob without going through the
        // row's popup.
        Method remove = GroupMemberAdapter.class.getDeclaredMethod("removeMember", com.zennerix.model.SimpleUser.class);
        remove.setAccessible(true);
        remove.invoke(adapter, adapter.getItem(bobRow));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 2;
            }
        });
        assertFalse(member(id, bob));
        assertTrue(shows(mf.getView(), "2 members"));

        // The overflow click comes first; after it, the private popupMenu field is read and its
        // edit action is performed.
        Field popup = GroupMembersFragment.class.getDeclaredField("popupMenu");
        popup.setAccessible(true);
        mf.getView().findViewById(R.id.overflow).performClick();
        ((PopupMenu) popup.get(mf)).getMenu().performIdentifierAction(R.id.edit, 0);
        idle(10);
        // The rename dialog's text field is found by searching its decor view, since the test has
        // no id for it.
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Hill walkers");
        positive();
        pickPhoto(members, mf.getView().findViewById(R.id.group_photo_card));
        // Renaming and the photo upload both finish asynchronously, so the server and the
        // fragment's groupName are polled together.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return serverGroup(id).has("PhotoUrl") && mf.groupName.getText().toString().equals("Hill walkers");
            }
        });
        assertEquals("Hill walkers", serverGroup(id).get("GroupName").getAsString());
    }

    /** The first list under the view that shows rows. */
    static ListView rows(View v) {
        // Depth-first search: a ListView with no rows is skipped and the search goes on into later
        // siblings, returning null when no list has rows.
        if (v instanceof ListView && ((ListView) v).getCount() > 0) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            ListView l = rows(((android.view.ViewGroup) v).getChildAt(i));
            if (l != null) {
                return l;
            }
        }
        return null;
    }

    @Test
    public void groupInviteNotificationOpensTheWallPagedBy15() throws Exception {
        User me = signedIn(mail("Ann"), "Ann");
        User bob = signedInOther(mail("Bob"), "Bob");
        final String id = groupOf(bob, "Hikers", me);
        // Sixteen posts are one more than the first page, so loading the second page must bring
        // exactly one post.
        for (int i = 1; i <= 16; i++) {
            groupPost(bob, id, "Trail " + i + "?");
        }
        final Activity main = launchApp();
        // The notification list is used once it has rows, and its first row is expected to be the
        // group invite.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(main.findViewById(R.id.notification_drawer)) != null;
            }
        });
        ListView notes = rows(main.findViewById(R.id.notification_drawer));
        notes.performItemClick(null, 0, 0);
        GroupHapenningActivity wall = next(main);
        final HappeningFragment hf = (HappeningFragment) wall.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The first page holds 15 posts, newest first, which is why Trail 16? is on
                // screen.
                return wallPosts(hf).size() == 15;
            }
        });
        assertTrue(shows(hf.getView(), "Trail 16?"));
        // explore_post is expected to be hidden on a group wall.
        assertEquals(View.GONE, hf.getView().findViewById(R.id.explore_post).getVisibility());
        EndlessListView list = (EndlessListView) hf.getView().findViewById(android.R.id.list);
        // A touch scroll, then a scroll with first visible row 12 and 5 visible rows (12 + 5 =
        // 17), reaches the end of the loaded rows and is expected to bring the next page.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        list.onScroll(list, 12, 5, list.getCount());
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return wallPosts(hf).size() == 16;
            }
        });
        // Index 15, the 16th entry, is the oldest post, Trail 1?, which shows the second page was
        // appended after the first.
        assertEquals("Trail 1?", wallPosts(hf).get(15).getQuestion());
    }

    @Test
    public void writePollToGroupFromItsWall() throws Exception {
        User me = signedIn(mail("Ann"), "Ann");
        User bob = signedInOther(mail("Bob"), "Bob");
        final String id = groupOf(bob, "Hikers", me);
        Activity main = launchApp();
        GroupollFragment f = openGroups(main);
        ((ListView) f.getView().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        // Tapping the group row opened its wall, which next now returns.
        GroupHapenningActivity wall = next(main);
        final HappeningFragment hf = (HappeningFragment) wall.getSupportFragmentManager().findFragmentById(R.id.container);
        hf.getView().findViewById(R.id.write_post).performClick();
        PostFollowerActivity write = next(wall);
        PostFollowerFragment pf = (PostFollowerFragment) write.getSupportFragmentManager().findFragmentById(R.id.container);
        pf.questionCard.questionInput.setText("Which peak?");
        // choice_write starts ChoicesWriteActivity for result; the test launches that activity
        // itself and returns its result to write.
        pf.getView().findViewById(R.id.choice_write).performClick();
        Intent choicesIntent = forResult(write);
        ChoicesWriteActivity choices = launch(choicesIntent);
        android.view.ViewGroup rows = (android.view.ViewGroup) choices.findViewById(R.id.choices_text_list);
        editText(rows.getChildAt(0)).setText("North");
        choices.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        // The choices reach write only through this forwarded result, which is why it must come
        // before the post click.
        shadowOf(write).receiveResult(choicesIntent, Activity.RESULT_OK, shadowOf(choices).getResultIntent());
        idle(10);
        write.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_post).performClick();
        // write finishes at once, before the new post shows on the wall, which is polled
        // afterwards.
        assertTrue(write.isFinishing());
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return wallPosts(hf).size() == 1;
            }
        });
        assertTrue(shows(hf.getView(), "Which peak?"));
        JsonObject post = null;
        // The loop keeps the last entry of Posts, taken to be the post just written.
        for (JsonElement e : server.store().snapshot().getAsJsonArray("Posts")) {
            post = e.getAsJsonObject();
        }
        assertEquals("Which peak?", post.get("Question").getAsString());
        assertEquals(id, post.get("GroupId").getAsString());
        assertEquals("North", post.getAsJsonArray("Choices").get(0).getAsJsonObject().get("Text").getAsString());
    }

    /** Registers another account and returns it signed in on the server only. */
    static User signedInOther(String email, String name) throws Exception {
        // The account is registered and then logged in over the API, and the login reply is parsed
        // into a User with Gson from com.norrolor.Utils; the app's own signed-in user is left as
        // it is.
        register(email, "secret1", name);
        return com.norrolor.Utils.getGson().fromJson(call("POST", "/Api/Account/LoginEmail",
                "{\"Email\":\"" + email + "\",\"Password\":\"secret1\"}"), User.class);
    }
}
