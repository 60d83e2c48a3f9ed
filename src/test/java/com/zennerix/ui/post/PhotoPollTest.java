package com.zennerix.ui.post;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.zennerix.R;
import com.zennerix.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25: a private photo poll from the gallery, with a question photo; it ends on Favourites with its link. */
public class PhotoPollTest extends PostTestBase {

    @Test
    public void privatePhotoPollEndsOnFavouritesWithLink() throws Exception {
        signedIn("ph@x.com", "Phil");
        for (int i = 0; i < 3; i++) {
            addMedia("Camera", 0);
        }
        MainActivity main = wall();
        final PostFollowerActivity form = openForm(main);
        ((EditText) form.findViewById(R.id.question)).setText("Which view?");
        form.findViewById(R.id.add_photo).performClick();
        pickFromGallery(form, 0);
        assertEquals(View.VISIBLE, form.findViewById(R.id.photo_section).getVisibility());
        form.findViewById(R.id.choice_photo).performClick();
        pickFromGallery(form, 1, 2);
        ((CompoundButton) form.findViewById(R.id.keep_private)).setChecked(true);

        actionBarButton(form, R.id.actionbar_post).performClick();
        final Activity favourites = next(form);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return posts().contains("\"Published\":true") && d != null && d.isShowing()
                        && shows(d.getWindow().getDecorView(), "/share");
            }
        });
        String post = null;
        for (com.google.gson.JsonElement each : server.store().snapshot().getAsJsonArray("Posts")) {
            if (each.toString().contains("Which view?")) {
                post = each.toString();
            }
        }
        assertTrue(post.contains("\"IsPrivate\":true"));
        assertEquals(4, post.split("/files/").length);
    }
}
