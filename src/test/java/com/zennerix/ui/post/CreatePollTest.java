/*
 * Drives the poll form end to end against the test server, and checks the stored post JSON, the
 * wall and the last Facebook feed entry. In the first test a signed-in user follows another and
 * opens the form from the wall. They fill in a question with a mention, tagged people, text
 * choices, option boxes and a timer, then share and post. The second test holds the server store's
 * monitor so the tag picker's search is typed and cleared before the followings can arrive. The
 * third hands two CreatePostService intents, one with a photo, to a single service instance and
 * waits for both posts to be published. Each screen is reached with next(...) and closed with
 * returnResult(...), so the steps run in the order a user takes them.
 */
package com.zennerix.ui.post;

import android.support.v7.widget.SearchView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.zennerix.R;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;
import com.zennerix.model.Post;
import com.zennerix.services.CreatePostService;
import com.zennerix.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Writing a poll from the wall's write button, shared to Facebook. */
public class CreatePollTest extends PostTestBase {

    @Test
    public void textPollWithMentionTagOptionsAndTimerSharedToFacebook() throws Exception {
        signedIn("ann@x.com", "Ann");
        String[] bob = other("bob@x.com", "Bobby");
        // Ann follows Bobby before the form opens, so the tag picker's list of followings holds
        // one person, which the count-of-one wait below depends on.
        call("GET", "/Api/User/Follow?accessToken=" + token() + "&userId=" + bob[0], null);
        final MainActivity main = wall();
        final PostFollowerActivity form = openForm(main);
        final PostFollowerFragment fragment = (PostFollowerFragment) form.getSupportFragmentManager().findFragmentById(R.id.container);

        // the question, with a mention picked from the autocomplete
        EditText question = (EditText) form.findViewById(R.id.question);
        question.setText("");
        question.append("Lunch with @Bob");
        // The suggestion list must be showing before an item can be picked from it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment.questionCard.mentionHelper.isDisplayingSuggestions();
            }
        });
        // Picks the suggestion at position 0; the stored text later shows this became the
        // @[[userId:contact:Bobby]] token.
        fragment.questionCard.mentionHelper.onItemClick(null, null, 0, 0);
        // No leading space here, yet the expected text reads "Bobby]] today?", so the space comes
        // from inserting the mention.
        question.append("today?");

        // tagged people, from the picker over the people Ann follows
        form.findViewById(R.id.add_tag).performClick();
        ChoicesTagActivity tag = next(form);
        final ListView people = (ListView) tag.findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return people.getAdapter().getCount() == 1;
            }
        });
        // The row view is built from the adapter because the click needs a view for position 0;
        // the action mode is then closed before the result goes back to the form.
        people.performItemClick(people.getAdapter().getView(0, null, people), 0, 0);
        ((ChoicesTagFragment) tag.getSupportFragmentManager().findFragmentById(R.id.container)).actionMode.finish();
        returnResult(form, tag);
        assertTrue(shows(form.findViewById(R.id.tagged_people), "Bobby"));

        // two text choices
        form.findViewById(R.id.choice_write).performClick();
        ChoicesWriteActivity write = next(form);
        ((EditText) row(write, R.id.choices_text_list, 0).findViewById(R.id.options)).setText("Noodles");
        // The second row exists only after "Add a choice", so the order is fill row 0, add, fill
        // row 1.
        clickable(write.findViewById(R.id.choices_text_list), "Add a choice").performClick();
        ((EditText) row(write, R.id.choices_text_list, 1).findViewById(R.id.options)).setText("Rice");
        actionBarButton(write, R.id.actionbar_done).performClick();
        returnResult(form, write);
        // Once choices exist, the form lays out its second row and hides the write button.
        assertTrue(row(form, R.id.choices_text_list, 1).getWidth() > 0 && !form.findViewById(R.id.choice_write).isShown());

        // options and a timer for tomorrow 10:30
        ((CheckBox) form.findViewById(R.id.hide_result)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.allow_suggest)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.allow_multiple_like)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.timer)).setChecked(true);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        // The dialog callbacks are called directly with no picker; Calendar.MONTH is zero-based,
        // as DatePickerDialog passes it. Adding one day rolls over months, e.g. the 31st of
        // January becomes the 1st of February.
        fragment.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        fragment.onTimeSet(null, 10, 30);

        // shared to Facebook (stand-in): sign-in, then the publish permission asked for on its own
        final CheckBox facebook = (CheckBox) form.findViewById(R.id.fb_share);
        // Ticking the box starts the sign-in and then a separate publish-permission request, and
        // the box must still be ticked after 100 ms of idling.
        facebook.setChecked(true);
        idle(100);
        assertTrue(facebook.isChecked());

        actionBarButton(form, R.id.actionbar_post).performClick();
        // The form closes at once and the upload goes on without it, which is why the wait that
        // follows polls the server's Published flag and the wall.
        assertTrue(form.isFinishing());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return post("Noodles").contains("\"Published\":true") && shows(main, "Noodles");
            }
        });
        String post = post("Noodles");
        // Mentions are stored as @[[userId:contact:Name]], while the wall renders the same text
        // with the plain name.
        assertTrue(post.contains("Lunch with @[[" + bob[0] + ":contact:Bobby]] today?"));
        // The choices keep the order in which they were written.
        assertTrue(post.indexOf("Noodles") < post.indexOf("Rice"));
        assertTrue(post.contains("\"IsHideResult\":true") && post.contains("\"AllowSuggest\":true")
                && post.contains("\"AllowMultipleLikes\":true"));
        assertTrue(post.contains("T10:30"));
        assertTrue(shows(main, "Lunch with Bobby today?"));
        String link = com.zennerix.model.Post.fromJson(post).getWebsiteLink();
        List<Feed> published = SimpleFacebook.getInstance().published;
        // Only the last published entry is taken, so entries left by earlier tests don't matter.
        Feed feed = published.get(published.size() - 1);
        // The shared message is the question with its raw mention token, followed by " at " and
        // the post's website link.
        assertEquals("I have created a post: Lunch with @[[" + bob[0] + ":contact:Bobby]] today? at " + link, feed.getMessage());
        assertEquals(link, feed.getLink());
    }

    @Test
    public void tagSearchClearedBeforeTheFollowingsLoadListsThemAll() throws Exception {
        signedIn("ann@x.com", "Ann");
        String[] bob = other("bob@x.com", "Bobby");
        call("GET", "/Api/User/Follow?accessToken=" + token() + "&userId=" + bob[0], null);
        PostFollowerActivity form = openForm(wall());
        form.findViewById(R.id.add_tag).performClick();
        ChoicesTagActivity tag;
        // the server answers the followings only once the search is typed and cleared and its filter has run
        synchronized (server.store()) {
            tag = next(form);
            SearchView search = (SearchView) tag.findViewById(R.id.searchView);
            // Passing false only changes the query text without submitting it.
            search.setQuery("B", false);
            search.setQuery("", false);
            // Sleeping while still holding the monitor gives the filter time to run before the
            // server may answer.
            Thread.sleep(200);
        }
        final ListView people = (ListView) tag.findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A count of one shows the cleared filter lists every following, not just the
                // names matching "B".
                return people.getAdapter().getCount() == 1;
            }
        });
    }

    @Test
    public void postQueuedWhileAnotherUploadsItsPhotoIsPublishedInItsTurn() throws Exception {
        signedIn("cy@x.com", "Cy");
        // The returned value is used as the photo's ImageUrl in the first post.
        String photo = addMedia("Camera", 0);
        CreatePostService.start(app, Post.fromJson("{\"Question\":\"Sunrise?\",\"PostLayout\":1,\"PostTarget\":1,"
                + "\"Photos\":[{\"ImageUrl\":\"" + photo + "\"}],\"Choices\":[{\"Text\":\"Yes\"},{\"Text\":\"No\"}]}"));
        CreatePostService.start(app, Post.fromJson("{\"Question\":\"Sunset?\",\"PostLayout\":1,\"PostTarget\":1,"
                + "\"Choices\":[{\"Text\":\"Yes\"},{\"Text\":\"No\"}]}"));
        // the system hands both intents to the one running service
        ServiceController<CreatePostService> service = Robolectric.buildService(CreatePostService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return post("Sunrise?").contains("\"Published\":true") && post("Sunset?").contains("\"Published\":true");
            }
        });
        // Splitting on the key yields two parts when "ImageUrl" occurs once, so the photo was
        // stored exactly once.
        assertEquals(2, post("Sunrise?").split("\"ImageUrl\"").length);
        service.destroy();
    }
}
