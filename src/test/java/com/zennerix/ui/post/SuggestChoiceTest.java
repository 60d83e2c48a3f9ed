/*
 * Signs in, registers a second user, follows them through the API, and publishes their poll with
 * suggestions allowed, so it appears on the signed-in user's wall. The test taps the card's "Add a
 * choice" control, types into the dialog's text field and confirms. It then waits until the new
 * choice is both stored on the server and shown on the wall.
 */
package com.zennerix.ui.post;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zennerix.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/** Suggesting a choice on someone else's post from its card. */
public class SuggestChoiceTest extends PostTestBase {

    /**
     * A depth-first search for the first EditText, because the dialog's field is found without an
     * id; returns null when there is none.
     */
    static EditText input(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = input(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void suggestTextChoice() throws Exception {
        signedIn("sug@x.com", "Sue");
        String[] carol = other("carol@x.com", "Carol");
        call("GET", "/Api/User/Follow?accessToken=" + token() + "&userId=" + carol[0], null);
        // Passes true for allowSuggest; the card's "Add a choice" control, used below, is then
        // expected to be shown.
        postOf(carol[1], "Best pet?", true);
        final MainActivity main = wall();
        assertTrue(shows(main, "Best pet?"));

        clickable(main.getWindow().getDecorView(), "Add a choice").performClick();
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        input(dialog.getWindow().getDecorView()).setText("Parrot");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for both the server store and the wall, since the suggestion is sent and
                // the card refreshed asynchronously.
                return posts().contains("Parrot") && shows(main, "Parrot");
            }
        });
    }
}
