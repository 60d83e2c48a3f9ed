/*
 * Drives the main activity under Robolectric against the in-process test server to check
 * notifications end to end. Follows made through the API create unread notifications on the
 * server. The bell badge counts them, the drawer lists them, and a tap or "read all" marks them
 * read both in the server store and in the count kept by PrefUtil. Push messages are simulated by
 * broadcasting the receive intent to the app, then firing the posted system notification's content
 * intent and checking which activity it starts. Each test must assign main from launchApp before
 * menu() or badge() is used.
 */
package com.zennerix.ui.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norrolor.PrefUtil;
import com.zennerix.AppTestBase;
import com.zennerix.R;
import com.zennerix.model.User;
import com.zennerix.ui.MainActivity;
import com.zennerix.ui.group.GroupHapenningActivity;
import com.zennerix.ui.profile.ProfileActivity;
import com.zennerix.ui.wall.HappeningDetailActivity;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notifications: the in-app drawer with its read marks, and push messages. */
public class NotificationTest extends AppTestBase {

    /**
     * Set by each test after launchApp; menu() and badge() dereference it, so calling them before
     * that throws NullPointerException.
     */
    MainActivity main;

    /** Another user's account and token. */
    static String other(String email, String name) throws Exception {
        // Registers with a fixed password and logs in with the same one; the login reply is parsed
        // as a User only to take its access token.
        register(email, "secret1", name);
        String json = call("POST", "/Api/Account/LoginEmail", "{\"Email\":\"" + email + "\",\"Password\":\"secret1\"}");
        return com.norrolor.Utils.getGson().fromJson(json, User.class).getAccessToken();
    }

    /**
     * Inflates into a fresh MenuBuilder on every call, so the test never depends on the menu the
     * activity itself holds.
     */
    MenuBuilder menu(int res) {
        MenuBuilder menu = new MenuBuilder(main);
        main.getMenuInflater().inflate(res, menu);
        return menu;
    }

    /** The bell's badge text as onPrepareOptionsMenu sets it. */
    String badge() {
        MenuBuilder menu = menu(R.menu.happening);
        // onPrepareOptionsMenu is what writes the count into the bell's action view, so the badge
        // is read only after it runs.
        main.onPrepareOptionsMenu(menu);
        View action = menu.findItem(R.id.notification).getActionView();
        // An absent action view gives "", the same value the tests expect when nothing is unread.
        return action == null ? "" : ((Button) action.findViewById(R.id.badge)).getText().toString();
    }

    /**
     * Counts from the server store's snapshot, not from the app, so it shows whether a read mark
     * reached the server.
     */
    int unread(String toUserId) {
        int n = 0;
        for (JsonElement e : server.store().snapshot().getAsJsonArray("Notifications")) {
            JsonObject o = e.getAsJsonObject();
            if (toUserId.equals(o.get("ToUserId").getAsString()) && !o.get("IsRead").getAsBoolean()) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void drawerListsMarksReadAndOpens() throws Exception {
        // Two other accounts follow this one, leaving two unread follow notifications, so the
        // badge must read "2".
        final User me = signedIn("note1@example.com", "Ann");
        for (String name : new String[] {"Bob", "Cy"}) {
            call("POST", "/Api/User/Follow?accessToken=" + other(name + "@example.com", name) + "&userId=" + me.getUserId(), "");
        }
        main = (MainActivity) launchApp();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "2".equals(badge());
            }
        });
        // Selecting the bell opens the drawer, which loads its list asynchronously; hence the wait
        // for two rows.
        main.onOptionsItemSelected(menu(R.menu.happening).findItem(R.id.notification));
        final ListView list = (ListView) main.findViewById(R.id.notification_drawer).findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        });
        // A short idle lets the rows lay out before their text is searched.
        idle(100);
        assertTrue(shows(list, "Cy started following you"));

        // Row 0 is the later follower, so the newest notification comes first. Clicking it starts
        // ProfileActivity with that follower in view_profile and marks one notification read,
        // taking both counts from 2 to 1.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("view_profile").contains("Cy"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return unread(me.getUserId()) == 1 && PrefUtil.getNotiCount(app) == 1;
            }
        });
        // the read mark's service then fetches the unread count: let that answer land before "read all"
        final long settled = System.currentTimeMillis() + 1000;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > settled;
            }
        });

        // The read_all item comes from the drawer's own menu and is delivered through
        // onMenuItemSelected for the options panel, the same path the framework uses.
        MenuItem readAll = menu(R.menu.notification).findItem(R.id.read_all);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, readAll);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return unread(me.getUserId()) == 0 && PrefUtil.getNotiCount(app) == 0;
            }
        });
        // Idling after both counts reach 0 gives any late count refresh a chance to land, so the
        // asserts confirm that 0 holds.
        idle(500);
        assertEquals(0, PrefUtil.getNotiCount(app));
        assertEquals("", badge());
    }

    /** A message as GCM delivers it to the app's receiver. */
    void push(String type, String relatedId, String subId) {
        // The action and the package restriction make this reach only the app's own GCM receiver;
        // the title becomes the notification's content text.
        Intent msg = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("Title", "Bob liked your post").putExtra("NotificationType", type)
                .putExtra("RelatedId", relatedId);
        // SubId is sent only when given, so a null subId tests a message that lacks it.
        if (subId != null) {
            msg.putExtra("SubId", subId);
        }
        app.sendBroadcast(msg);
    }

    /** The screen that tapping the last system notification opens. */
    Intent tap() throws Exception {
        // The tests always read notification id 1.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // Pending started activities are drained first, so the loop after send() sees only what
        // this tap started.
        while (shadowOf(app).getNextStartedActivity() != null) {
            continue;
        }
        n.contentIntent.send();
        Intent top = null;
        // Keeps the last started intent, so if the tap starts several screens the one on top is
        // returned; null if none started.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            top = i;
        }
        return top;
    }

    @Test
    public void pushRegistersAndItsNotificationOpensThePost() throws Exception {
        signedIn("note2@example.com", "Ann");
        main = (MainActivity) launchApp();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A push is sent only after the app has registered a device with the server, a
                // registration the server records with the "local-gcm-" prefix.
                return server.store().snapshot().get("DeviceRegistrations").toString().contains("local-gcm-");
            }
        });
        // Type 1 with RelatedId 42 and SubId 7 must open HappeningDetailActivity, with post_id 42
        // and choice_id 7.
        push("1", "42", "7");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() > 0;
            }
        });
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Bob liked your post", shadowOf(n).getContentText().toString());
        Intent open = tap();
        assertEquals(HappeningDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("42", open.getStringExtra("post_id"));
        assertEquals("7", open.getStringExtra("choice_id"));
    }

    // The rule: the bell shows at most 99
    @Test
    public void badgeIsCappedAt99() throws Exception {
        // A hundred follows leave 100 unread: the stored count reaches 100 while the badge text
        // stops at "99".
        User me = signedIn("note3@example.com", "Ann");
        for (int i = 0; i < 100; i++) {
            call("POST", "/Api/User/Follow?accessToken=" + other("f" + i + "@example.com", "F" + i) + "&userId=" + me.getUserId(), "");
        }
        main = (MainActivity) launchApp();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PrefUtil.getNotiCount(app) == 100;
            }
        });
        assertEquals("99", badge());
    }

    // The rule: each type names the screen its notification opens
    @Test
    public void eachTypeOpensItsScreen() throws Exception {
        User me = signedIn("note4@example.com", "Ann");
        // A private account turns the follow into a request, which gives the drawer one row.
        call("PUT", "/Api/Account/Privacy?accessToken=" + me.getAccessToken() + "&isPrivate=true", "");
        call("POST", "/Api/User/Follow?accessToken=" + other("req@example.com", "Rae") + "&userId=" + me.getUserId(), "");
        main = (MainActivity) launchApp();
        main.onOptionsItemSelected(menu(R.menu.happening).findItem(R.id.notification));
        final View drawer = main.findViewById(R.id.notification_drawer);
        final ListView list = (ListView) drawer.findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        // Clicking the request row switches the drawer's pager to page 1; a null view is accepted
        // because only the position is used.
        list.performItemClick(null, 0, 0);
        assertEquals(1, ((android.support.v4.view.ViewPager) drawer.findViewById(R.id.pager)).getCurrentItem());
        // Each pair is a NotificationType and the activity its notification must open; the values
        // 254 and 255 are checked as they stand.
        String[][] cases = {{"1", HappeningDetailActivity.class.getName()}, {"2", HappeningDetailActivity.class.getName()},
            {"3", HappeningDetailActivity.class.getName()}, {"4", HappeningDetailActivity.class.getName()},
            {"7", HappeningDetailActivity.class.getName()}, {"5", ProfileActivity.class.getName()},
            {"6", GroupHapenningActivity.class.getName()}, {"255", ProfileActivity.class.getName()},
            {"254", MainActivity.class.getName()}};
        for (String[] c : cases) {
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            push(c[0], "42", null);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() > 0;
                }
            });
            Intent open = tap();
            // The type is the assertion message, so a failure names the type that opened the wrong
            // screen.
            assertEquals(c[0], c[1], open.getComponent().getClassName());
            // Type 6 carries RelatedId as group_id; the types that open a profile put it inside
            // view_profile.
            if (c[0].equals("6")) {
                assertEquals("42", open.getStringExtra("group_id"));
            } else if (c[1].equals(ProfileActivity.class.getName())) {
                assertTrue(open.getStringExtra("view_profile").contains("42"));
            }
        }
    }
}
