/*
 * Exercises the rewards screens against the test server: accounts earn coins and gems by creating
 * posts on the server, then the app is driven to redeem, use or convert them, and the results are
 * checked in both the views and the server's records. Purchase records in the snapshot are tied to
 * users only through the static owners map, which redeemOnServer and redeemVoucherShowsItsCode
 * fill before purchases reads it. seq and nanoTime together keep every registered address unique.
 * Waits poll the views or the snapshot because server answers arrive after the UI call returns.
 */
package com.zennerix.ui.rewards;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennerix.AppTestBase;
import com.zennerix.R;
import com.zennerix.model.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Rewards: the catalogue and redeeming, purchases and vouchers. */
public class RewardsTest extends AppTestBase {

    /**
     * Shared by all tests in the class and only ever increased, so addresses stay distinct even if
     * two nanoTime values match.
     */
    static int seq;

    /** Signs in a fresh account that has earned rewards by creating the given number of posts on the server. */
    User earner(int posts) throws Exception {
        return earner(signedIn("ann" + (++seq) + System.nanoTime() + "@example.com", "Ann"), posts);
    }

    static User earner(User me, int posts) throws Exception {
        // Posts are created but never published; balanceAndConvertCoinsToGems shows that three of
        // them give 15 coins and 3 gems, i.e. 5 coins and 1 gem each.
        for (int i = 0; i < posts; i++) {
            call("POST", "/Api/Post?accessToken=" + me.getAccessToken(),
                    "{\"Question\":\"Q" + i + "?\",\"Choices\":[{\"Text\":\"a\"},{\"Text\":\"b\"}]}");
        }
        return me;
    }

    /**
     * The same lookup as ProfileTest.held: a fresh snapshot scan on every call, and null when the
     * id is absent.
     */
    static JsonObject account(User u) {
        for (JsonElement e : server.store().snapshot().getAsJsonArray("Users")) {
            if (e.getAsJsonObject().get("UserId").getAsString().equals(u.getUserId())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Opens drawer Rewards and the given item's detail from the REWARDS tab. */
    RewardDetailFragment openItem(Activity main, int position) throws Exception {
        // The drawer is the view of the navigation_drawer fragment; item 2 opens Rewards, and idle
        // lets its fragment appear.
        ListView drawer = (ListView) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(null, 2, 2);
        idle(100);
        final View rewards = main.findViewById(R.id.pager);
        // The catalogue loads after the screen opens, so it is waited for until it exists and
        // holds at least three items, and the tap below does not race the load.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListView l = (ListView) rewards.findViewById(android.R.id.list);
                return l != null && l.getCount() >= 3;
            }
        });
        ListView list = (ListView) rewards.findViewById(android.R.id.list);
        list.performItemClick(null, position, position);
        // The tap must start a RewardDetailActivity, whose detail fragment in R.id.container is
        // returned.
        RewardDetailActivity detail = next(main);
        return (RewardDetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void redeemVoucherShowsItsCode() throws Exception {
        User me = earner(2);
        Activity main = launchApp();
        final RewardDetailFragment f = openItem(main, 0);
        assertTrue(shows(f.getView(), "Coffee voucher"));
        f.getView().findViewById(R.id.redeem).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return f.getView().findViewById(R.id.voucher_container).getVisibility() == View.VISIBLE;
            }
        });
        // The app's purchase is the newest record in the store, so it is attributed to me here;
        // without this owners entry, purchases would count none and fail.
        JsonArray all = server.store().snapshot().getAsJsonArray("Purchases");
        owners.put(all.get(all.size() - 1).getAsJsonObject().get("ItemPurchaseId").getAsString(), me.getUserId());
        JsonObject purchase = purchases(me, 1);
        assertTrue(shows(f.getView(), purchase.get("VoucherCode").getAsString()));
        assertTrue(shows(f.getView(), "Date of Purchase"));
        // Two posts give 10 coins and 2 gems, so the remaining 0 coins and 1 gem mean the voucher
        // cost 10 coins and 1 gem.
        assertEquals(0, account(me).get("Coins").getAsInt());
        assertEquals(1, account(me).get("Gems").getAsInt());
    }
    /** The user's purchases as the server holds them; asserts their number; returns the newest. */
    static JsonObject purchases(User u, int count) {
        // Walks the Purchases array in stored order, so the returned record is the last match;
        // records without an ItemPurchased object are skipped.
        JsonObject last = null;
        int n = 0;
        for (JsonElement e : server.store().snapshot().getAsJsonArray("Purchases")) {
            JsonObject p = e.getAsJsonObject();
            if (p.getAsJsonObject("ItemPurchased") != null && owner(p, u)) {
                last = p;
                n++;
            }
        }
        // A count mismatch fails the calling test here, before the returned record is used.
        assertEquals(count, n);
        return last;
    }

    /**
     * Maps ItemPurchaseId to user id; it is static, so entries from earlier tests remain and ids
     * must be unique across the run.
     */
    static java.util.Map<String, String> owners = new java.util.HashMap<String, String>();

    static boolean owner(JsonObject p, User u) {
        // A purchase that is not in the map belongs to no one.
        return u.getUserId().equals(owners.get(p.get("ItemPurchaseId").getAsString()));
    }

    /** Redeems an item for the user on the server, as another device of theirs would. */
    static String redeemOnServer(User u, int itemId) throws Exception {
        // Buys the item through the server API and records the returned id in owners, so the app
        // later meets a purchase it did not make itself.
        String id = new JsonParser().parse(call("POST", "/Api/Purchase?accessToken=" + u.getAccessToken(),
                "{\"ItemId\":" + itemId + "}")).getAsJsonObject().get("ItemPurchaseId").getAsString();
        owners.put(id, u.getUserId());
        return id;
    }

    @Test
    public void usePurchasedVoucherOnce() throws Exception {
        User me = earner(2);
        String id = redeemOnServer(me, 1);
        Activity main = launchApp();
        // Opening and closing an item's detail is the way to reach the Rewards screen with its
        // pager; finish returns to it.
        openItem(main, 0).getActivity().finish();
        Fragment rewards = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.container);
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        idle(100);
        PurchasesFragment pf = null;
        // Keeps the last PurchasesFragment among the child fragments; if there is none, pf stays
        // null and the next line throws.
        for (Fragment f : rewards.getChildFragmentManager().getFragments()) {
            pf = f instanceof PurchasesFragment ? (PurchasesFragment) f : pf;
        }
        final ListView list = (ListView) pf.getView().findViewById(android.R.id.list);
        // The purchases list fills from the server, so its first row must exist and carry an item
        // before it is tapped.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() >= 1 && list.getItemAtPosition(0) != null;
            }
        });
        list.performItemClick(null, 0, 0);
        RewardDetailActivity detail = next(main);
        final android.widget.Button claim = (android.widget.Button) detail.findViewById(R.id.claim);
        // An unused voucher's claim button reads INVALIDATE; one click marks it used on the
        // server, after which the button reads USED and is disabled.
        assertEquals("INVALIDATE", claim.getText().toString());
        claim.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "USED".equals(claim.getText().toString());
            }
        });
        assertTrue(purchases(me, 1).get("IsVoucherUsed").getAsBoolean());
        assertTrue(!claim.isEnabled());
        try {
            // A second use through the API must throw IllegalStateException with the server's
            // message. If the call returns, assertTrue(false) raises an AssertionError, which the
            // catch does not swallow, so the test fails.
            call("PUT", "/Api/Purchase/InvalidateVoucher?accessToken=" + me.getAccessToken() + "&voucherId=" + id + "&merchantCode=", "");
            assertTrue("a used voucher was used again", false);
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("already been used"));
        }
    }

    @Test
    public void redeemRefusedWithoutEnoughCoinsLocallyAndByServer() throws Exception {
        // An account with no posts has no coins, so the app itself refuses with a dialog and no
        // purchase reaches the server.
        User poor = earner(0);
        final RewardDetailFragment f = openItem(launchApp(), 0);
        int none = server.store().snapshot().getAsJsonArray("Purchases").size();
        f.getView().findViewById(R.id.redeem).performClick();
        idle(10);
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "enough reward points"));
        assertEquals(none, server.store().snapshot().getAsJsonArray("Purchases").size());

        // This account can afford the item when the detail opens, but redeemOnServer then spends
        // the coins outside the app, so the app's local check passes and the refusal must come
        // from the server.
        User me = earner(2);
        final RewardDetailFragment g = openItem(launchApp(), 0);
        redeemOnServer(me, 1);
        final int before = server.store().snapshot().getAsJsonArray("Purchases").size();
        g.getView().findViewById(R.id.redeem).performClick();
        // The progress dialog shown by the click is captured, and its closing marks the server's
        // answer.
        final android.app.Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isShowing();
            }
        });
        // The refused redeem adds no purchase, coins stay at 0, and the redeem button stays
        // visible.
        assertEquals(before, server.store().snapshot().getAsJsonArray("Purchases").size());
        assertEquals(0, account(me).get("Coins").getAsInt());
        assertEquals(View.VISIBLE, g.getView().findViewById(R.id.redeem).getVisibility());
    }
    static String text(Activity a, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // activity has no view with that id.
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void balanceAndConvertCoinsToGems() throws Exception {
        User me = earner(3);
        Activity main = launchApp();
        ListView drawer = (ListView) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(null, 2, 2);
        idle(100);
        ((android.support.v7.app.AppCompatActivity) main).getSupportActionBar().getCustomView().findViewById(R.id.info_btn).performClick();
        // The info button in the action bar's custom view opens MyRewardsActivity.
        final MyRewardsActivity mine = next(main);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(mine, R.id.total_coin).equals("15") && text(mine, R.id.total_gem).equals("3");
            }
        });
        assertTrue(((android.widget.TextView) mine.findViewById(R.id.earning_info)).getText().length() > 0);
        // Converting turns 10 coins into 1 gem here: 15 and 3 become 5 and 4, both in the views
        // and on the server.
        mine.findViewById(R.id.convert).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(mine, R.id.total_coin).equals("5") && text(mine, R.id.total_gem).equals("4");
            }
        });
        assertEquals(5, account(me).get("Coins").getAsInt());
        assertEquals(4, account(me).get("Gems").getAsInt());
    }
    @Test
    public void rewardsEarnedElsewhereAreNoticedOnTheWall() throws Exception {
        User me = earner(1);
        launchApp();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Checked twice because the text is null until a toast is shown; the tab in
                // "Earned\t5 " is part of the expected text.
                return org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null
                        && org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("Earned\t5 ");
            }
        });
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("1 "));
        // Asking the server again returns no coins, which shows that the app's earlier fetch used
        // up the pending notice.
        JsonObject again = new JsonParser().parse(call("GET", "/Api/Reward/RewardNotification?accessToken=" + me.getAccessToken(), null)).getAsJsonObject();
        assertEquals(0, again.get("Coins").getAsInt());
    }

    /** The wall's row that shows this text. */
    static View row(ListView list, String text) {
        // Like followBox, only attached rows are searched, but a miss throws an AssertionError
        // naming the text instead of returning null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    static String latestToast() {
        // String.valueOf turns a missing toast into "null", so callers can compare without a null
        // check.
        return String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void likeAndVoteEarnUnderDailyLimitsWithNoticesAndDrawerCounters() throws Exception {
        // Bob is set up inline rather than with earner so that his post is published, with
        // PostTarget and PostLayout set, and reaches me's wall once me follows him.
        String bobMail = "bob" + (++seq) + System.nanoTime() + "@example.com";
        register(bobMail, "secret1", "Bob");
        User bob = com.norrolor.Utils.getGson().fromJson(call("POST", "/Api/Account/LoginEmail",
                "{\"Email\":\"" + bobMail + "\",\"Password\":\"secret1\"}"), User.class);
        String postId = new JsonParser().parse(call("POST", "/Api/Post?accessToken=" + bob.getAccessToken(),
                "{\"Question\":\"Tea or coffee?\",\"PostTarget\":1,\"PostLayout\":1,"
                        + "\"Choices\":[{\"Text\":\"Tea\"},{\"Text\":\"Coffee\"}]}")).getAsJsonObject().get("PostId").getAsString();
        call("GET", "/Api/Post/Publish?accessToken=" + bob.getAccessToken() + "&postId=" + postId, null);
        // Five posts use up the day's gem allowance: the limit toast appears only after the
        // favourite tap, and today_gem stays at 5.
        User me = earner(5);
        call("POST", "/Api/User/Follow?accessToken=" + me.getAccessToken() + "&userId=" + bob.getUserId(), "");
        final Activity main = launchApp();
        final ListView wall = (ListView) main.findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(wall, "Tea or coffee?");
            }
        });
        assertTrue(!org.robolectric.shadows.ShadowToast.showedToast("Daily limit for gem is reached"));
        row(wall, "Tea or coffee?").findViewById(R.id.favourite).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits on the today coin counter; at 27 it matches both the total counter and the
                // server.
                return "27".equals(text(main, R.id.today_coin));
            }
        });
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("Daily limit for gem is reached"));
        assertTrue(latestToast().startsWith("Earned\t1 "));
        assertEquals("5", text(main, R.id.today_gem));
        assertEquals("27", text(main, R.id.total_coin));
        assertEquals(27, account(me).get("Coins").getAsInt());

        // Five more posts and a vote would carry coins past 50 at 5 coins a post; today_coin
        // stopping at 50 together with the limit toast shows the cap, while gems stay at 5.
        earner(me, 5);
        row(wall, "Tea or coffee?").findViewById(R.id.like_choice).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "50".equals(text(main, R.id.today_coin));
            }
        });
        assertEquals("Daily limit has reached", latestToast());
        assertEquals(50, account(me).get("Coins").getAsInt());
        assertEquals(5, account(me).get("Gems").getAsInt());
    }

    @Test
    public void purchaseDatesAreInTheStrictFormatTheAppParses() throws Exception {
        // Two server purchases, items 1 and 3, are read back through AllPurchases with take=15 and
        // skip=0.
        User me = earner(3);
        redeemOnServer(me, 1);
        redeemOnServer(me, 3);
        JsonArray mine = new JsonParser().parse(call("GET", "/Api/Purchase/AllPurchases?accessToken="
                + me.getAccessToken() + "&take=15&skip=0", null)).getAsJsonArray();
        assertEquals(2, mine.size());
        for (JsonElement e : mine) {
            // Joda's ISODateTimeFormat.dateTime parser is strict: it needs the full date, the time
            // with its fraction, and the offset, so any other form throws and fails the test; each
            // time must also be within a minute of now.
            long at = org.joda.time.format.ISODateTimeFormat.dateTime()
                    .parseDateTime(e.getAsJsonObject().get("PurchasedDate").getAsString()).getMillis();
            assertTrue(Math.abs(System.currentTimeMillis() - at) < 60000);
        }
    }
}
