/*
 * Covers the checks the poll form makes itself and the retrying of server calls. The first test
 * shows four things: a blank question keeps the post button disabled, posting without choices only
 * shows a toast and starts no CreatePostService, a date or time in the past is rejected and leaves
 * scheduledDate null, and photo choices stop at ten. The second test makes the server fail the
 * create, photo upload and publish calls a set number of times. It then checks that the post still
 * ends up published with its photo, and that every planned failure was used.
 */
package com.zennerix.ui.post;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zennerix.R;
import com.zennerix.services.CreatePostService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the poll form checks, and the retries of the create, upload and publish calls. */
public class PollRulesTest extends PostTestBase {

    @Test
    public void formNeedsQuestionAndChoicesFutureTimerAndAtMostTenPhotos() throws Exception {
        signedIn("rules@x.com", "Rita");
        // Eleven pictures, one more than the cap, so one gallery row is left over after ten are
        // kept.
        for (int i = 0; i < 11; i++) {
            addMedia("Camera", 0);
        }
        PostFollowerActivity form = openForm(wall());
        PostFollowerFragment fragment = (PostFollowerFragment) form.getSupportFragmentManager().findFragmentById(R.id.container);
        View post = actionBarButton(form, R.id.actionbar_post);
        assertFalse(post.isEnabled());
        ((EditText) form.findViewById(R.id.question)).setText("   ");
        assertFalse(post.isEnabled());
        ((EditText) form.findViewById(R.id.question)).setText("No choices yet?");
        post.performClick();
        assertEquals("You have to offer choices to proceed", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // Goes through every service start that was queued; none may be CreatePostService, which
        // shows the choice check stopped the send.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(started.getComponent().getClassName().equals(CreatePostService.class.getName()));
        }

        // the timer must end in the future
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // The fragment's date and time callbacks are called directly with a null picker, so no
        // dialog has to be shown.
        fragment.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        assertEquals("Pick a future date", ShadowToast.getTextOfLatestToast());
        Calendar now = Calendar.getInstance();
        fragment.onDateSet(null, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        // Today at 00:00 passes the date check but not the time check, because that moment has
        // already passed; the different toast shows the two checks are separate.
        fragment.onTimeSet(null, 0, 0);
        assertEquals("Pick a future date and time", ShadowToast.getTextOfLatestToast());
        // Neither rejected pick stored a date.
        assertNull(fragment.scheduledDate);

        // at most 10 photo choices: the gallery takes 10, the form then opens no picker
        form.findViewById(R.id.choice_photo).performClick();
        // Eleven rows are clicked but only ten are kept, so the gallery itself enforces the cap.
        pickFromGallery(form, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        assertEquals(10, fragment.imageChoices.getImageUriList().size());
        // Clears earlier starts, so the null check below sees only what the next click starts.
        shadowOf(form).clearNextStartedActivities();
        form.findViewById(R.id.choice_photo).performClick();
        assertEquals("You can only select 10 pictures at one go on mobile", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void createUploadAndPublishAreRetried() throws Exception {
        signedIn("retry@x.com", "Rex");
        addMedia("Camera", 0);
        PostFollowerActivity form = openForm(wall());
        ((EditText) form.findViewById(R.id.question)).setText("Retry me?");
        form.findViewById(R.id.add_photo).performClick();
        pickFromGallery(form, 0);
        // Adds the text choice "Yes" on the write screen and hands its result back, so the form
        // has the choice it needs.
        form.findViewById(R.id.choice_write).performClick();
        ChoicesWriteActivity write = next(form);
        ((EditText) row(write, R.id.choices_text_list, 0).findViewById(R.id.options)).setText("Yes");
        actionBarButton(write, R.id.actionbar_done).performClick();
        returnResult(form, write);

        // Each key is a method and a path mapped to a planned failure count; the final check needs
        // every count at zero, which shows each failure was hit and then retried.
        server.failures.put("POST post", 1);
        server.failures.put("POST post/photo", 2);
        server.failures.put("GET post/publish", 1);
        actionBarButton(form, R.id.actionbar_post).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return post("Retry me?").contains("\"Published\":true");
            }
        });
        // The stored post holds a "/files/" URL, so the photo upload succeeded after its two
        // failures.
        assertTrue(post("Retry me?").contains("/files/"));
        assertTrue(server.failures.get("POST post") == 0 && server.failures.get("POST post/photo") == 0
                && server.failures.get("GET post/publish") == 0);
    }
}
