/*
 * Every test signs in a fresh account, opens Settings through openSettings and acts on the
 * fragment's views. It then checks the outcome in the server's store, in the intents the screen
 * started, or in the app's stored user. The main field holds the MainActivity that openSettings
 * launched, and pick and the intent checks read it. Switch values count as loaded once both
 * switches are enabled, and the receipt test listens on EventBus through Receipts.
 */
package com.zennerix.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norrolor.AgmoUser;
import com.zennerix.AppTestBase;
import com.zennerix.MyApplication;
import com.zennerix.R;
import com.zennerix.SplashScreenActivity;
import com.zennerix.event.PaidFeatureEvent;
import com.zennerix.job.SubmitIapJob;
import com.zennerix.ui.suggestion.UserSuggestionActivity;

import org.junit.Test;

import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Settings (drawer entry 6): notification and privacy switches, credits, sharing the app, deleting the account. */
public class SettingsTest extends AppTestBase {

    /**
     * Set by openSettings; it is null until openSettings has run.
     */
    MainActivity main;

    /** The signed-in user's start, then the drawer's Settings entry, once the server's settings have arrived. */
    SettingsFragment openSettings() throws Exception {
        main = (MainActivity) launchApp();
        // the wall's first page, empty for a new account, opens the suggested people; it lands before the pick, so
        // the screens a test's step starts are the next ones
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        assertEquals(UserSuggestionActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        return (SettingsFragment) pick(main, 6);
    }

    static Object pick(final MainActivity main, int position) throws Exception {
        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, position, position);
        idle(100);
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    SwitchCompat view(SettingsFragment f, int id) {
        // The cast is unchecked, so an ID that is not a SwitchCompat throws ClassCastException.
        return (SwitchCompat) f.getView().findViewById(id);
    }

    Callable<Boolean> loaded(final SettingsFragment f) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Both switches being enabled is taken as the sign that the server's settings have
                // been applied to the screen.
                return view(f, R.id.noti_owner).isEnabled() && view(f, R.id.post_privacy).isEnabled();
            }
        };
    }

    JsonObject me(String email) {
        for (com.google.gson.JsonElement u : server.store().snapshot().getAsJsonArray("Users")) {
            if (email.equals(u.getAsJsonObject().get("UserName").getAsString())) {
                return u.getAsJsonObject();
            }
        }
        // Fails the test, with the email as the message, when no user of that name is in the
        // store.
        throw new AssertionError(email);
    }

    @Test
    public void switchesAreSavedWhenLeavingAndReadBack() throws Exception {
        signedIn("ann0@example.com", "Ann");
        SettingsFragment f = openSettings();
        waitFor(loaded(f));
        // A new account starts with owner notifications on and its posts not private.
        assertTrue(view(f, R.id.noti_owner).isChecked());
        assertFalse(view(f, R.id.post_privacy).isChecked());

        view(f, R.id.noti_owner).performClick();
        view(f, R.id.post_privacy).performClick();
        // Leaving Settings for row 1 triggers the save the test then waits for.
        pick(main, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Reads the server's notification settings with the app's token and checks them
                // with a plain substring match on the JSON answer.
                String s = AppTestBase.call("GET", "/Api/Notification/Settings?accessToken="
                        + AgmoUser.getInstance(app).getAccessToken(), null);
                return s.contains("\"PostOwner\":false") && AgmoUser.getInstance(app).getUser().isIsPrivate();
            }
        });
        assertTrue(me("ann0@example.com").get("IsPrivate").getAsBoolean());

        // The fragment found after returning reads the saved values back; the untouched
        // noti_others switch keeps its default of on.
        f = (SettingsFragment) pick(main, 6);
        waitFor(loaded(f));
        assertFalse(view(f, R.id.noti_owner).isChecked());
        assertTrue(view(f, R.id.noti_others).isChecked());
        assertTrue(view(f, R.id.post_privacy).isChecked());
    }

    @Test
    public void creditsShownAreTheServersAndNothingIsForSale() throws Exception {
        signedIn("ann1@example.com", "Ann");
        // The credits are written straight into the server's store, not through any purchase.
        server.store().grantCredits("ann1@example.com", 120);
        final SettingsFragment f = openSettings();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "120".equals(((TextView) f.getView().findViewById(R.id.credit_balance)).getText().toString());
            }
        });
        // Two seconds of looper time in which purchase options could appear; none may.
        idle(2000);
        assertEquals(0, ((android.view.ViewGroup) f.getView().findViewById(R.id.purchase_container)).getChildCount());
        assertEquals(120, server.store().credits("ann1@example.com"));
    }

    @Test
    public void shareButtonsSendTheRightIntents() throws Exception {
        signedIn("ann2@example.com", "Ann");
        SettingsFragment f = openSettings();
        f.getView().findViewById(R.id.tw_share).performClick();
        Intent tw = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tw.getAction());
        assertTrue(tw.getDataString().startsWith("https://twitter.com/intent/tweet?text="));
        f.getView().findViewById(R.id.email_share).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.zennerix"));
        f.getView().findViewById(R.id.sms_share).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("smsto", sms.getData().getScheme());
        assertTrue(sms.getStringExtra("sms_body").contains("id=com.zennerix"));
        f.getView().findViewById(R.id.fb_share).performClick();
        Intent fb = shadowOf(main).getNextStartedActivity();
        // When the check fails, the message shows the intent, or null when nothing was started.
        assertTrue(String.valueOf(fb), fb != null && fb.getComponent().getClassName().startsWith("com.facebook."));
    }

    @Test
    public void deletedAccountIsLoggedOutAndCannotSignIn() throws Exception {
        signedIn("ann3@example.com", "Ann");
        SettingsFragment f = openSettings();
        f.getView().findViewById(R.id.deacticate).performClick();
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the screen starts its next activity, which the checks below expect to be the
        // splash screen.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        assertTrue(me("ann3@example.com").get("Deleted").getAsBoolean());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return android.text.TextUtils.isEmpty(AgmoUser.getInstance(app).getAccessToken());
            }
        });
        // call throws IllegalStateException for any answer but 200, with the code in its message;
        // a deleted account must get 401.
        try {
            call("POST", "/Api/Account/LoginEmail", "{\"Email\":\"ann3@example.com\",\"Password\":\"secret1\"}");
            fail("a deleted account signed in");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("401"));
        }
    }

    /** Receives what the receipt path reports. */
    public static class Receipts {
        /**
         * Counters raised by the bus's deliveries and read by the wait in the test below.
         */
        int failed;
        int accepted;

        @Subscribe
        public void onEvent(PaidFeatureEvent.OnSubmitReceiptToServerFailed e) {
            failed++;
        }

        @Subscribe
        public void onEvent(PaidFeatureEvent.OnSubmitReceiptToServer e) {
            accepted++;
        }
    }

    // Credits come only from a purchase the server verified.
    @Test
    public void nothingIsCreditedWithoutAPurchase() throws Exception {
        signedIn("ann4@example.com", "Ann");
        final SettingsFragment f = openSettings();
        final Receipts receipts = new Receipts();
        EventBus.getDefault().register(receipts);
        try {
            // A receipt the server cannot verify, sent through the app's job queue as a purchase
            // would be.
            MyApplication.enqueueJob(new SubmitIapJob("{\"productId\":\"credit_500\",\"purchaseToken\":\"t1\"}",
                    "forged", "t1"));
            // Waits until exactly one failure event has arrived and the balance still shows 0.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return receipts.failed == 1 && ((TextView) f.getView().findViewById(R.id.credit_balance)).getText()
                            .toString().equals("0");
                }
            });
        } finally {
            // Unregistered in finally, so a timeout does not leave this subscriber on the bus.
            EventBus.getDefault().unregister(receipts);
        }
        // No acceptance event may have arrived, and the server must hold no credits for the
        // account.
        assertEquals(0, receipts.accepted);
        assertEquals(0, server.store().credits("ann4@example.com"));
    }
}
