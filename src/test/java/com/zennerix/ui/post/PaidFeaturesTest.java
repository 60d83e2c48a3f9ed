package com.zennerix.ui.post;

import android.app.Activity;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennerix.AppTestBase;
import com.zennerix.R;
import com.zennerix.model.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Paid features (issue 14): boosting one's post with credits and a coupon. */
public class PaidFeaturesTest extends AppTestBase {

    static int seq;

    static JsonObject json(String s) {
        return new JsonParser().parse(s).getAsJsonObject();
    }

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
        for (int i = 0; i < 2; i++) {
            postId = json(call("POST", "/Api/Post?accessToken=" + token,
                    "{\"Question\":\"Q" + i + "?\",\"Choices\":[{\"Text\":\"a\"},{\"Text\":\"b\"}]}")).get("PostId").getAsString();
            call("GET", "/Api/Post/Publish?accessToken=" + token + "&postId=" + postId, null);
        }
        String coupon = json(call("POST", "/Api/Purchase?accessToken=" + token, "{\"ItemId\":3}")).get("CoupenCode").getAsString();
        server.store().grantCredits(email, 100);

        Activity main = launchApp();
        PaidFeaturesActivity.start(main, postId);
        final PaidFeaturesActivity paid = next(main);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) paid.findViewById(R.id.my_credits)).getText().toString().contains("100");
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
                return ((TextView) checkout.findViewById(R.id.my_credits)).getText().toString().contains("100");
            }
        });
        ((TextView) checkout.findViewById(R.id.coupon)).setText(coupon.toLowerCase());
        checkout.findViewById(R.id.apply).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) checkout.findViewById(R.id.total)).getText().toString().contains("40");
            }
        });
        checkout.findViewById(R.id.checkout).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Post is Sponsored".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(60, server.store().credits(email));
        JsonObject sponsor = serverPost(postId).getAsJsonObject("PaidFeatures");
        assertEquals(50, sponsor.get("RespondentCount").getAsInt());
        assertEquals(coupon, sponsor.get("CouponCode").getAsString());
    }
}
