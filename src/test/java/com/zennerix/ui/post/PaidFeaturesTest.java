/*
 * Checks boosting posts through the paid-features screen and checkout against the server's credit
 * store. Helpers create an account with a published post and granted credits, then drive the UI
 * from the main activity to the checkout, waiting until the server balance is shown. The tests
 * cover a coupon discount and its spend, the boost report's counts, refusal on an unknown coupon
 * or a short balance, and a price list that fails. Some tests reach the server's private fields by
 * reflection to change a store item or remove a route.
 */
package com.zennerix.ui.post;

import android.app.Activity;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennerix.AppTestBase;
import com.zennerix.R;
import com.zennerix.model.User;
import com.zennerix.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Paid features: boosting one's post with credits and a coupon. */
public class PaidFeaturesTest extends AppTestBase {

    /**
     * Combined with nanoTime, the counter keeps the accounts' emails distinct across tests in the
     * same run.
     */
    static int seq;

    static JsonObject json(String s) {
        return new JsonParser().parse(s).getAsJsonObject();
    }

    /**
     * Linear search of the server's posts by PostId; returns null if none matches.
     */
    static JsonObject serverPost(String id) {
        for (JsonElement e : server.store().snapshot().getAsJsonArray("Posts")) {
            if (e.getAsJsonObject().get("PostId").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void boostOwnPostWithCouponSpendsServerCredits() throws Exception {
        String email = "ann" + (++seq) + System.nanoTime() + "@example.com";
        User me = signedIn(email, "Ann");
        String token = me.getAccessToken();
        String postId = null;
        // Two posts are created and published; postId ends up holding the second, which is the one
        // boosted.
        for (int i = 0; i < 2; i++) {
            postId = json(call("POST", "/Api/Post?accessToken=" + token,
                    "{\"Question\":\"Q" + i + "?\",\"Choices\":[{\"Text\":\"a\"},{\"Text\":\"b\"}]}")).get("PostId").getAsString();
            call("GET", "/Api/Post/Publish?accessToken=" + token + "&postId=" + postId, null);
        }
        // Buying item 3 returns a coupon, read from the server's field spelled "CoupenCode".
        String coupon = json(call("POST", "/Api/Purchase?accessToken=" + token, "{\"ItemId\":3}")).get("CoupenCode").getAsString();
        server.store().grantCredits(email, 100);

        final CheckoutActivity checkout = boostToCheckout(postId, "100");
        ((TextView) checkout.findViewById(R.id.coupon)).setText(coupon.toLowerCase());
        checkout.findViewById(R.id.apply).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Budget option 1 costs 50, and the coupon brings the total to 40, so the coupon
                // is worth 10.
                return ((TextView) checkout.findViewById(R.id.total)).getText().toString().contains("40");
            }
        });
        checkout.findViewById(R.id.checkout).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Post is Sponsored".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The checkout spent the discounted 40, so 100 − 40 leaves 60; the boost keeps 50
        // respondents and the coupon code.
        assertEquals(60, server.store().credits(email));
        JsonObject sponsor = serverPost(postId).getAsJsonObject("PaidFeatures");
        assertEquals(50, sponsor.get("RespondentCount").getAsInt());
        assertEquals(coupon, sponsor.get("CouponCode").getAsString());
    }
    /** A fresh account with a published post and the given credits granted by the server; returns {email, postId}. */
    String[] owner(User[] out, int credits) throws Exception {
        String email = "ann" + (++seq) + System.nanoTime() + "@example.com";
        User me = signedIn(email, "Ann");
        // The User is returned through out[0] because the return value carries only the email and
        // the post id.
        out[0] = me;
        String postId = json(call("POST", "/Api/Post?accessToken=" + me.getAccessToken(),
                "{\"Question\":\"Boost me?\",\"Choices\":[{\"Text\":\"a\"},{\"Text\":\"b\"}]}")).get("PostId").getAsString();
        call("GET", "/Api/Post/Publish?accessToken=" + me.getAccessToken() + "&postId=" + postId, null);
        server.store().grantCredits(email, credits);
        return new String[]{email, postId};
    }

    @Test
    public void boostReportShowsServerCounts() throws Exception {
        User[] me = new User[1];
        String[] o = owner(me, 100);
        // Buys a boost of 10 respondents straight through the API; the later balance of 90 shows
        // it cost 10 of the 100.
        call("POST", "/Api/PaidFeature/PurchsaePaidFeature?accessToken=" + me[0].getAccessToken(),
                "{\"PostId\":\"" + o[1] + "\",\"RespondentCount\":10,\"Gender\":0,\"Country\":2}");
        register("bob" + seq + System.nanoTime() + "@example.com", "secret1", "Bob");
        Activity main = launchApp();
        android.support.v4.app.Fragment wall = ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.container);
        // Calls the wall fragment's private boostReportListener with the post id, which opens the
        // report dialog as the card would.
        java.lang.reflect.Field f = wall.getClass().getDeclaredField("boostReportListener");
        f.setAccessible(true);
        ((com.norrolor.widget.CardFooter.BoostReportListener) f.get(wall)).onBoostReport(o[1]);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Boost Report");
            }
        });
        android.view.View report = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The report shows 10 respondents, a budget of 10 left and no responses yet.
        assertEquals("10", ((TextView) report.findViewById(R.id.respondent_count)).getText().toString());
        assertEquals("10", ((TextView) report.findViewById(R.id.budget_left)).getText().toString());
        assertEquals("0", ((TextView) report.findViewById(R.id.total_response)).getText().toString());
        assertEquals(90, server.store().credits(o[0]));
    }

    @Test
    public void tooFewCreditsAndUnknownCouponAreRefused() throws Exception {
        User[] me = new User[1];
        // 30 credits are below the 50 that budget option 1 costs.
        final String[] o = owner(me, 30);
        final CheckoutActivity checkout = boostToCheckout(o[1], "30");
        ((TextView) checkout.findViewById(R.id.coupon)).setText("NOSUCH1");
        checkout.findViewById(R.id.apply).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // An unknown code is refused with a toast and leaves the total at the full 50.
                return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("Coupon not found");
            }
        });
        assertTrue(((TextView) checkout.findViewById(R.id.total)).getText().toString().contains("50"));
        ((TextView) checkout.findViewById(R.id.coupon)).setText("");
        checkout.findViewById(R.id.checkout).performClick();
        idle(10);
        android.app.Dialog shortOf = ShadowDialog.getLatestDialog();
        assertTrue(shows(shortOf.getWindow().getDecorView(), "short of"));
        ((android.support.v7.app.AlertDialog) shortOf).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(SettingsActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(checkout).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The refusal spent nothing and created no PaidFeatures.
        assertEquals(30, server.store().credits(o[0]));
        assertTrue(serverPost(o[1]).get("PaidFeatures") == null);
        // The server refuses the same purchase too: call() throws IllegalStateException with
        // status 402 in its message, and the balance stays 30.
        try {
            call("POST", "/Api/PaidFeature/PurchsaePaidFeature?accessToken=" + me[0].getAccessToken(),
                    "{\"PostId\":\"" + o[1] + "\",\"RespondentCount\":50,\"Gender\":0,\"Country\":2}");
            assertTrue("the server took a payment over the balance", false);
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("402"));
        }
        assertEquals(30, server.store().credits(o[0]));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void couponOverThePriceMakesTotalZeroAndAFailedPriceListClosesTheScreen() throws Exception {
        User[] me = new User[1];
        final String[] o = owner(me, 30);
        call("POST", "/Api/Post?accessToken=" + me[0].getAccessToken(), "{\"Question\":\"Gem?\",\"Choices\":[{\"Text\":\"a\"}]}");
        // Raises the coupon amount of store item 3 to 60 by reflection, above the 50 price.
        java.lang.reflect.Field items = server.store().getClass().getDeclaredField("items");
        items.setAccessible(true);
        ((java.util.Map<Integer, JsonObject>) items.get(server.store())).get(3).addProperty("CoupenAmount", 60);
        String coupon = json(call("POST", "/Api/Purchase?accessToken=" + me[0].getAccessToken(), "{\"ItemId\":3}")).get("CoupenCode").getAsString();
        final CheckoutActivity checkout = boostToCheckout(o[1], "30");
        ((TextView) checkout.findViewById(R.id.coupon)).setText(coupon);
        checkout.findViewById(R.id.apply).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The total is clamped at 0 and not shown as negative: 50 − 60 gives "0 ".
                return ((TextView) checkout.findViewById(R.id.total)).getText().toString().startsWith("0 ");
            }
        });
        checkout.findViewById(R.id.checkout).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Post is Sponsored".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A zero total leaves the balance at 30 while the 50-respondent boost is still recorded.
        assertEquals(30, server.store().credits(o[0]));
        assertEquals(50, serverPost(o[1]).getAsJsonObject("PaidFeatures").get("RespondentCount").getAsInt());

        // Removing the price route makes the paid-features screen's price request fail, and the
        // screen must then finish itself.
        java.lang.reflect.Field routes = server.getClass().getDeclaredField("routes");
        routes.setAccessible(true);
        ((java.util.Map<?, ?>) routes.get(server)).remove("GET paidfeature/paidfeatureprice");
        PaidFeaturesActivity.start(checkout, o[1]);
        final PaidFeaturesActivity failed = next(checkout);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return failed.isFinishing();
            }
        });
    }

    /**
     * From the user's start: the post's paid features with the server's credit balance, a boost to the second
     * respondent option, then the checkout once it shows that balance.
     */
    CheckoutActivity boostToCheckout(String postId, final String credits) throws Exception {
        // Starts from a freshly launched main activity and waits for the server balance on the
        // paid-features screen. It then chooses boost, opens the budget dialog, picks item 1 and
        // checks out. It returns the checkout once that screen shows the balance too.
        Activity main = launchApp();
        PaidFeaturesActivity.start(main, postId);
        final PaidFeaturesActivity paid = next(main);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) paid.findViewById(R.id.my_credits)).getText().toString().contains(credits);
            }
        });
        paid.findViewById(R.id.boost).performClick();
        paid.findViewById(R.id.budget_container).performClick();
        idle(10);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle(10);
        paid.findViewById(R.id.checkout).performClick();
        final CheckoutActivity checkout = next(paid);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) checkout.findViewById(R.id.my_credits)).getText().toString().contains(credits);
            }
        });
        return checkout;
    }
}
