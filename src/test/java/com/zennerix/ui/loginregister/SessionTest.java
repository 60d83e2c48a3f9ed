/*
 * Drives the sign-in and sign-up screens against the test server, from the welcome screen through
 * each form to MainActivity, then checks both the views and the accounts in the server's store.
 * welcome and clickThrough form the shared path. welcome marks the walkthrough as seen and waits
 * for the country preference and the timed welcome work. clickThrough waits until a click has
 * started an activity before following it. Forms fill their state spinner from the server, so
 * tests call waitForStates before filling them, and the Facebook test's fb.id and fb.name system
 * properties are cleared after every test.
 */
package com.zennerix.ui.loginregister;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norrolor.AgmoUser;
import com.norrolor.PrefUtil;
import com.zennerix.AppTestBase;
import com.zennerix.R;
import com.zennerix.ui.MainActivity;


import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in with Facebook or e-mail, completing the profile, signing up; and their error paths. */
public class SessionTest extends AppTestBase {

    @After
    public void clearSignInServiceAccount() {
        System.clearProperty("fb.id");
        System.clearProperty("fb.name");
    }

    /** A user who has seen the walkthrough launches the app and waits for the welcome buttons. */
    private Activity welcome() throws Exception {
        // The flag skips the walkthrough, so launchApp opens WelcomeActivity directly.
        PrefUtil.setWtFlag(app, true);
        Activity welcome = launchApp();
        assertTrue(welcome instanceof WelcomeActivity);
        // The country preference arrives asynchronously, and idle(3000) then lets the welcome
        // screen's timed work run before its buttons are used.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PrefUtil.getString2(app, "country") != null;
            }
        });
        idle(3000);
        return welcome;
    }

    /** Clicks the view, then follows the activity that the click started once the app has started one. */
    private Activity clickThrough(final Activity from, int id) throws Exception {
        from.findViewById(id).performClick();
        // Starting the next activity may wait on a server reply, so the started-activity queue is
        // polled before next reads it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return next(from);
    }

    private Activity signUpForm(int button) throws Exception {
        // Each call goes through a fresh welcome screen, then the sign-up selector, then the form
        // for the chosen account type.
        Activity selector = clickThrough(welcome(), R.id.sign_up);
        Activity form = clickThrough(selector, button);
        waitForStates(form);
        return form;
    }

    /** The country spinner selects its first country, whose states load from the server. */
    private void waitForStates(final Activity form) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The spinner with id city holds the states of the selected country, and a count
                // above zero means they have loaded.
                return ((Spinner) form.findViewById(R.id.city)).getCount() > 0;
            }
        });
    }

    /** Picks a date in the form's date picker dialog, as a user does. */
    private static void pickBirthDate(Activity form, int year) {
        form.findViewById(R.id.dob).performClick();
        idle(100);
        // The picker is found by its fragment tag once the dob click and the idle have shown it.
        DialogFragment picker = (DialogFragment) ((FragmentActivity) form).getSupportFragmentManager()
                .findFragmentByTag("date_picker_dialog");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        // DatePickerDialog months count from zero, so month 4 with day 20 gives 20 May, which the
        // Facebook test reads back as 1991-05-20.
        dialog.updateDate(year, 4, 20);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    private static void type(Activity form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    private static JsonObject account(String email) {
        // Users without a UserName are skipped, and null means no account with that address exists
        // yet.
        for (JsonElement u : server.store().snapshot().getAsJsonArray("Users")) {
            JsonObject o = u.getAsJsonObject();
            if (o.has("UserName") && email.equals(o.get("UserName").getAsString())) {
                return o;
            }
        }
        return null;
    }

    private void fillSignUp(Activity form, String email, String password) {
        type(form, R.id.first_name, "Ann Lee");
        type(form, R.id.email, email);
        type(form, R.id.password, password);
        type(form, R.id.confirm_password, password);
        // A birth date of 20 May 1990 is old enough for the sign-up test's forms to be accepted.
        pickBirthDate(form, 1990);
        form.findViewById(R.id.agree).performClick();
    }

    private void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest toast is compared, and text.equals returns false when no toast
                // has shown and the shadow gives null.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private void waitForShown(final Activity activity, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(activity, text);
            }
        });
    }

    @Test
    public void facebookSignInOfNewUserCompletesProfileThenKnownUserGoesToMain() throws Exception {
        // fb.id and fb.name describe the Facebook account the sign-in yields, and that name is
        // expected prefilled in the form.
        System.setProperty("fb.id", "7001");
        System.setProperty("fb.name", "Fay Book");
        Activity form = clickThrough(welcome(), R.id.fb_sign_in);
        assertTrue(form instanceof SignUpOAuthActivity);
        waitForStates(form);
        assertEquals("Fay Book", ((TextView) form.findViewById(R.id.first_name)).getText().toString());
        ((Spinner) form.findViewById(R.id.country)).setSelection(1);
        // Selecting country row 1 reloads the state spinner, and the wait below ends when its
        // selection is Central.
        idle(100);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Central".equals(String.valueOf(((Spinner) form.findViewById(R.id.city)).getSelectedItem()));
            }
        });
        ((Spinner) form.findViewById(R.id.gender)).setSelection(1);
        pickBirthDate(form, 1991);
        form.findViewById(R.id.agree).performClick();
        Activity main = clickThrough(form, R.id.submit);

        assertTrue(main instanceof MainActivity);
        // Gender row 1 is stored as 2, and country row 1 is stored as CountryId 2 with StateId
        // 201, as the checks below assert.
        JsonObject profile = account(AgmoUser.getInstance(app).getUser().getUserName()).getAsJsonObject("UserProfile");
        assertEquals("2", profile.get("CountryId").getAsString());
        assertEquals("201", profile.get("StateId").getAsString());
        assertEquals(2, profile.get("Gender").getAsInt());
        assertTrue(profile.get("Birthday").getAsString().startsWith("1991-05-20"));
        assertTrue(AgmoUser.getInstance(app).hasAccessToken());

        // Clearing the saved token and the AgmoUser singleton leaves the device signed out, while
        // the server keeps the account.
        PrefUtil.saveString(app, "token", "");
        AgmoUser.instance = null;
        // a known account is signed in and leaves the welcome screen for MainActivity (checked without the
        // started-activity queue, which the wall's late loads also fill)
        final Activity again = start(WelcomeActivity.class, null);
        idle(3000);
        again.findViewById(R.id.fb_sign_in).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return again.isFinishing();
            }
        });
        assertTrue(AgmoUser.getInstance(app).hasAccessToken());
    }

    @Test
    public void signUpAsIndividualAndAsBusinessStoresTheAccounts() throws Exception {
        Activity form = signUpForm(R.id.register_acc_indv);
        assertTrue(form instanceof SignUpIndividualActivity);
        // The individual form leaves gender untouched, and the server is expected to store 1 for
        // it together with Role 2.
        fillSignUp(form, "ann@example.com", "password1");
        form.findViewById(R.id.submit).performClick();
        waitForToast("Account created successfully. Check your email to activate your account.");
        assertEquals(2, account("ann@example.com").get("Role").getAsInt());
        assertEquals(1, account("ann@example.com").getAsJsonObject("UserProfile").get("Gender").getAsInt());
        assertEquals("Ann Lee", account("ann@example.com").getAsJsonObject("UserProfile").get("Name").getAsString());

        // A second pass through welcome and the selector opens the business form.
        form = signUpForm(R.id.register_acc_business);
        assertTrue(form instanceof SignUpBusinessActivity);
        assertTrue(shows(form, "Business Account"));
        fillSignUp(form, "shop@example.com", "password1");
        form.findViewById(R.id.submit).performClick();
        // The business case waits on the server store instead of on a toast.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return account("shop@example.com") != null;
            }
        });
        assertEquals(1, account("shop@example.com").get("Role").getAsInt());
    }

    @Test
    public void signUpRejectsRegisteredEmailEmptyFieldAndUnder13() throws Exception {
        register("taken@example.com", "secret1", "Tak En");
        Activity form = signUpForm(R.id.register_acc_indv);
        // The taken address is refused, and the message shows on the form.
        fillSignUp(form, "taken@example.com", "password1");
        form.findViewById(R.id.submit).performClick();
        waitForShown(form, "This email is already registered.");

        // An empty name is caught on the client with a field error.
        type(form, R.id.first_name, "");
        form.findViewById(R.id.submit).performClick();
        assertEquals("Field is empty", ((TextView) form.findViewById(R.id.first_name)).getError().toString());

        type(form, R.id.first_name, "Kid");
        type(form, R.id.email, "kid@example.com");
        // A birth year 12 years back makes the user 11 or 12 whatever today's date, so under 13
        // either way; the picked date is not kept and dob stays empty.
        pickBirthDate(form, Calendar.getInstance().get(Calendar.YEAR) - 12);
        assertEquals("", ((TextView) form.findViewById(R.id.dob)).getText().toString());
        form.findViewById(R.id.submit).performClick();
        assertEquals("Birth date is required", ((TextView) form.findViewById(R.id.dob)).getError().toString());
        idle(1000);
        // No account is created for the rejected sign-up, even after a further second of idling.
        assertNull(account("kid@example.com"));
    }

    @Test
    public void signInWithEmailThenWrongPasswordShowsServerMessage() throws Exception {
        register("sam@example.com", "secret1", "Sam");
        Activity signIn = clickThrough(welcome(), R.id.sign_in);
        assertTrue(signIn instanceof SignInActivity);
        type(signIn, R.id.email, "sam@example.com");
        type(signIn, R.id.password, "wrong-one");
        signIn.findViewById(R.id.sign_in).performClick();
        // The wrong password leaves the device without an access token.
        waitForShown(signIn, "Incorrect email or password.");
        assertFalse(AgmoUser.getInstance(app).hasAccessToken());

        type(signIn, R.id.password, "secret1");
        Activity main = clickThrough(signIn, R.id.sign_in);
        assertTrue(main instanceof MainActivity);
        // Tokens counts 1, so the failed attempt added none.
        assertEquals(1, account("sam@example.com").get("Tokens").getAsInt());
        assertEquals("sam@example.com", AgmoUser.getInstance(app).getUser().getUserName());
    }
}
