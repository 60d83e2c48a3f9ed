/*
 * Runs a full private photo poll from the wall through to Twitter. It adds three gallery pictures,
 * enters a question, picks one question photo and two photo choices, and marks the poll private.
 * Turning on Twitter sharing opens a sign-in dialog with a web view. The test follows that page's
 * redirect by hand and waits for a token secret in the "twitter" preferences before posting. The
 * intent the form starts is then delivered to the open wall, and the test waits for the stored
 * post, the share dialog and the tweet before checking the result.
 */
package com.zennerix.ui.post;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.zennerix.R;
import com.zennerix.ui.FavouriteFragment;
import com.zennerix.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A private photo poll from the gallery, with a question photo, shared to Twitter; it ends on Favourites with its link. */
public class PhotoPollTest extends PostTestBase {

    @Test
    public void privatePhotoPollSharedToTwitterEndsOnFavouritesWithLink() throws Exception {
        // Set before any screen opens, so the Twitter base address points at server.baseUrl(); the
        // tweets checked at the end are read from server.twitter.
        System.setProperty("twitter.base", server.baseUrl());
        signedIn("ph@x.com", "Phil");
        // Three pictures are added: gallery row 0 becomes the question photo, and rows 1 and 2
        // become the two photo choices.
        for (int i = 0; i < 3; i++) {
            addMedia("Camera", 0);
        }
        final MainActivity main = wall();
        final PostFollowerActivity form = openForm(main);
        ((EditText) form.findViewById(R.id.question)).setText("Which view?");
        form.findViewById(R.id.add_photo).performClick();
        pickFromGallery(form, 0);
        assertEquals(View.VISIBLE, form.findViewById(R.id.photo_section).getVisibility());
        form.findViewById(R.id.choice_photo).performClick();
        pickFromGallery(form, 1, 2);
        ((CompoundButton) form.findViewById(R.id.keep_private)).setChecked(true);

        // Twitter sign-in: the authorization page in a dialog; the stand-in grants at once and redirects to the app
        ((CompoundButton) form.findViewById(R.id.tw_share)).setChecked(true);
        // The dialog's layout is unknown, so the web view is found by searching down from the
        // decor view; the wait ends once the dialog is showing and holds one.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && webView(d.getWindow().getDecorView()) != null;
            }
        });
        WebView web = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the 302 response and its Location header can be read
        // directly.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // Passing the Location URL to the client stands for the web view navigating there; true
        // means the app handled the redirect itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
        // The sign-in completes asynchronously; a stored oauth_token_secret is the only sign here
        // that it has finished.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getSharedPreferences("twitter", 0).getString("oauth_token_secret", null) != null;
            }
        });

        actionBarButton(form, R.id.actionbar_post).performClick();
        // MainActivity is singleTask: the system hands the intent to the wall below the form
        Intent started = shadowOf(form).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(form.isFinishing());
        // Robolectric only records the start, so the recorded intent is delivered by hand to the
        // wall that is already open.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, started);
        // Upload, publish and share run asynchronously, so all three results are awaited together:
        // a published post, a dialog showing its share link, and at least one tweet.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return post("Which view?").contains("\"Published\":true") && d != null && d.isShowing()
                        && shows(d.getWindow().getDecorView(), "/share?postid=") && !server.twitter.tweets.isEmpty();
            }
        });
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FavouriteFragment);
        String post = post("Which view?");
        assertTrue(post.contains("\"IsPrivate\":true"));
        // Splitting gives one more piece than there are matches, so 4 pieces means three image
        // URLs: the question photo plus two choices.
        assertEquals(4, post.split("\"ImageUrl\"").length);
        assertTrue(server.twitter.tweets.get(0).startsWith("Which view? http") && server.twitter.tweets.get(0).contains("/share?postid="));
    }

    /**
     * A depth-first search that returns the first WebView at or under view, or null; for a leaf
     * the loop test fails at once.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
