/*
 * Tests profile editing against the users stored on the server. openEdit turns on password login,
 * launches the app, and waits until the country list is loaded. It then opens the drawer's first
 * item and that screen's edit menu item, and keeps the wall in main and the edit screen in edit.
 * Each test changes fields on the fragment, presses done, and either reads the profile back from
 * the server store or checks a field error set by the form. Password tests use the change-password
 * dialog and then log in through the API with the password that should now work.
 */
package com.zennerix.ui.profile;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norrolor.AgmoUser;
import com.norrolor.PrefUtil;
import com.zennerix.AppTestBase;
import com.zennerix.R;
import com.zennerix.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Editing one's profile from the own-profile menu: fields, photo, password. */
public class EditProfileTest extends AppTestBase {

    /**
     * Set by openEdit and used by done, alerts and the tests; a fresh test instance starts with
     * both unset.
     */
    MainActivity main;
    EditProfileActivity edit;

    /** Signed in with a password, the drawer's profile entry, then its "edit" menu item. */
    EditProfileFragment openEdit(String email) throws Exception {
        signedIn(email, "Ann");
        return openEdit();
    }

    EditProfileFragment openEdit() throws Exception {
        PrefUtil.setPasswdLogin(app, true);
        main = (MainActivity) launchApp();
        // Waits until the countries are saved in preferences, so the edit screen opens with them
        // already available.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !PrefUtil.getCountries(app).isEmpty();
            }
        });
        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, 0, 0);
        idle(100);
        shadowOf(main).clickMenuItem(R.id.edit);
        edit = next(main);
        idle(100);
        // Returns the fragment in the edit screen's container; tests set its fields directly.
        return (EditProfileFragment) edit.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    void done() {
        // The done button sits in the action bar's custom view.
        edit.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
    }

    /**
     * Finds the user whose UserName equals the email and fails with the email as the message when
     * none matches.
     */
    static JsonObject profile(String email) {
        for (com.google.gson.JsonElement u : server.store().snapshot().getAsJsonArray("Users")) {
            if (email.equals(u.getAsJsonObject().get("UserName").getAsString())) {
                return u.getAsJsonObject().getAsJsonObject("UserProfile");
            }
        }
        throw new AssertionError(email);
    }

    // Name, tagline and a photo picked from the gallery
    @Test
    public void editsProfileAndPhoto() throws Exception {
        final EditProfileFragment f = openEdit("edit1@example.com");
        f.firstNameField.setText("Ann Lee");
        f.tagLineField.setText("Hello there");

        // A real 40x40 JPEG, so the picked URI points at a readable image.
        File picked = new File(app.getCacheDir(), "picked.jpg");
        FileOutputStream out = new FileOutputStream(picked);
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        f.getView().findViewById(R.id.LinearLayout1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns the file's URI as the pick's data, as a gallery would.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        done();
        // Waits for three things: the server's profile has a PhotoUrl, the edit screen has
        // finished, and the locally cached user has a photo URL.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return profile("edit1@example.com").has("PhotoUrl") && edit.isFinishing()
                        && AgmoUser.getInstance(app).getUser().getUserProfile().getPhotoUrl() != null;
            }
        });
        JsonObject p = profile("edit1@example.com");
        assertEquals("Ann Lee", p.get("Name").getAsString());
        assertEquals("Hello there", p.get("TagLine").getAsString());
        final String photo = p.get("PhotoUrl").getAsString();
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(7654));
        // The drawer's image view carries the loaded URL as its tag, so a match means the drawer
        // shows the new photo.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return photo.equals(main.findViewById(R.id.navigation_drawer).findViewById(R.id.profileImage).getTag());
            }
        });
        View drawer = main.findViewById(R.id.navigation_drawer);
        assertEquals("Ann Lee", ((TextView) drawer.findViewById(R.id.profileName)).getText().toString());
        assertEquals("Hello there", ((TextView) drawer.findViewById(R.id.profileTagLine)).getText().toString());
        // The profile screen under the edit screen has refreshed as well.
        View profile = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals(photo, profile.findViewById(R.id.profileImage).getTag());
    }

    @Test
    public void galleryClosedWithoutAPhotoKeepsTheForm() throws Exception {
        EditProfileFragment f = openEdit("edit5@example.com");
        f.getView().findViewById(R.id.LinearLayout1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        // A successful result with null data must leave photoUri unset and keep the form open.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, null);
        assertNull(f.photoUri);
        assertFalse(edit.isFinishing());
    }

    /**
     * Opens the dialog, enters the old password and a matching new pair, and confirms. It then
     * waits until progressDialog stops showing, which marks the end of the server call.
     */
    void changePassword(final EditProfileFragment f, String old) throws Exception {
        f.getView().findViewById(R.id.edit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.oldPw)).setText(old);
        ((EditText) dialog.findViewById(R.id.password)).setText("newpass1");
        ((EditText) dialog.findViewById(R.id.confirm_password)).setText("newpass1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !f.progressDialog.isShowing();
            }
        });
    }

    /** Waits for the screen's alert (a Crouton) to show the text. */
    void alerts(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(edit, text);
            }
        });
    }

    // The change-password dialog
    @Test
    public void changesPassword() throws Exception {
        EditProfileFragment f = openEdit("edit2@example.com");
        changePassword(f, "secret1");
        alerts("Password changed");
        // Logs in with the new password through the API to check that the change reached the
        // server.
        call("POST", "/Api/Account/LoginEmail", "{\"Email\":\"edit2@example.com\",\"Password\":\"newpass1\"}");
    }

    // The rule: the server checks the old password
    @Test
    public void wrongOldPasswordChangesNothing() throws Exception {
        EditProfileFragment f = openEdit("edit4@example.com");
        changePassword(f, "wrong1");
        alerts("The current password is incorrect.");
        assertFalse(shows(edit, "Password changed"));
        // The old password still logs in, so nothing changed.
        call("POST", "/Api/Account/LoginEmail", "{\"Email\":\"edit4@example.com\",\"Password\":\"secret1\"}");
    }

    // The rule: an individual must be 13 by calendar year
    @Test
    public void ageCheck() throws Exception {
        final EditProfileFragment f = openEdit("edit3@example.com");
        final int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        // Sets a birthday twelve calendar years back, on 1 January, so the age check fails.
        f.birthday = (year - 12) + "-01-01T00:00:00.000Z";
        done();
        assertEquals("You must be at least 13 years old", String.valueOf(f.dobButton.getError()));
        assertFalse(edit.isFinishing());
        // 31 December of year - 13 is the last day of that year and is still accepted, so the
        // check compares calendar years only; Calendar counts months from 0, so 11 is December.
        f.onDateSet(null, year - 13, 11, 31);
        // Picking a valid date clears the earlier error.
        assertEquals(null, f.dobButton.getError());
        done();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        assertTrue(profile("edit3@example.com").get("Birthday").getAsString().startsWith((year - 13) + "-12-31"));
    }

    // For a business: its own fields, each required
    @Test
    public void businessEditsItsOwnFields() throws Exception {
        // Registers and logs in a business account directly through the API and stores the
        // returned user as current, so openEdit() without a sign-in opens that account.
        call("POST", "/Api/Account/Register", "{\"Email\":\"biz@example.com\",\"Password\":\"secret1\",\"Role\":1,"
                + "\"UserProfile\":{\"Name\":\"Biz\",\"RegistrationNumber\":\"R1\",\"ContactName\":\"Bo\","
                + "\"ContactEmail\":\"bo@example.com\",\"CountryId\":\"1\",\"StateId\":\"101\"}}");
        AgmoUser.getInstance(app).setUser(com.norrolor.Utils.getGson().fromJson(call("POST", "/Api/Account/LoginEmail",
                "{\"Email\":\"biz@example.com\",\"Password\":\"secret1\"}"), com.zennerix.model.User.class));
        final EditProfileFragment b = openEdit();
        // A business profile hides the birthday row.
        assertEquals(View.GONE, b.getView().findViewById(R.id.dob_row).getVisibility());
        assertEquals("R1", b.businessRegNoField.getText().toString());
        b.empNameField.setText("");
        done();
        // Emptying a required field sets the "Field is empty" error on it when done is pressed.
        assertEquals("Field is empty", String.valueOf(b.empNameField.getError()));
        b.empNameField.setText("Cy");
        b.businessRegNoField.setText("R2");
        done();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        // Both edits reached the server once the screen finished.
        assertEquals("R2", profile("biz@example.com").get("RegistrationNumber").getAsString());
        assertEquals("Cy", profile("biz@example.com").get("ContactName").getAsString());
    }
}
