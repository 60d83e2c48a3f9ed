/*
 * Builds, without showing, an edit dialog for an existing post that holds the current user's photo
 * and the post question as editable mention text. Submit runs one path: it serializes the text and
 * its mention spans back into the post, then settles the post's URL preview model. When a fresh
 * preview is needed, it is fetched first and the save waits in the network callback. Each path
 * ends the same way: a local REFRESH broadcast, then PostController.createPost with the post's id.
 * EditPostDialogRefreshCallback reports the save result.
 */
package com.zennerix.ui.post;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.norrolor.AgmoUser;
import com.norrolor.Utils;
import com.linkedin.android.spyglass.mentions.MentionSpan;
import com.zennerix.R;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.controller.PostController;
import com.zennerix.model.Post;
import com.zennerix.model.ScrapedData;
import com.zennerix.model.SimpleUser;
import com.zennerix.util.MentionHelper;
import com.zennerix.util.PostUtil;

import java.util.ArrayList;
import java.util.List;

public class EditPostDialog {
  /**
   * The caller must show the returned builder; the Post passed in is changed in place when Submit
   * runs, so the caller's copy reflects the edit even before the save completes.
   */
  public static AlertDialog.Builder buildDialog(final Context context, final Post post) {
    final LayoutInflater inflater = LayoutInflater.from(context);
    final View dialogView = inflater.inflate(R.layout.dialog_edit_post, null, false);
    final ImageView profileImage = (ImageView) dialogView.findViewById(R.id.profileImage);
    final EditText questionText = (EditText) dialogView.findViewById(R.id.question);
    Utils.setImageWithPlaceholder(profileImage,
        AgmoUser.getInstance(context).getUser().getUserProfile().getPhotoUrl(),
        R.drawable.profilepic_ph);

    // Stored mentions in the question are turned into spans here, so MentionHelper below can read
    // them back as MentionSpan objects on submit.
    questionText.setText(Utils.buildMentionSpans(context, post.getQuestion()));
    // Appends one space and then puts the cursor after it, at the very end of the text.
    questionText.getText().append(' ');
    questionText.setSelection(questionText.getText().length());
    // Created after the text is set, so the helper is attached to the already filled field.
    final MentionHelper mentionHelper = new MentionHelper(questionText);
    final int padding = Utils.getPaddingSizePx(context);

    // Not cancelable, so back or an outside tap does not dismiss it; only Submit or Cancel closes
    // it, and Cancel discards the edit.
    return new AlertDialog.Builder(context).setView(dialogView, padding, padding, padding, padding)
        .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
          @Override public final void onClick(DialogInterface dialog, int which) {

            // Converts the edited text, with its mention spans, back into the string form stored
            // on the post.
            final String questionString =
                MentionHelper.serializeMentions(questionText.getText());

            //update post tag users
            final List<SimpleUser> tagUsers = new ArrayList<>();
            // Tag users are rebuilt from whatever mentions remain in the text, so a mention
            // deleted while editing also drops that user from the post's tags.
            for (MentionSpan span : mentionHelper.getMentionSpans()) {
              tagUsers.add(SimpleUser.fromJson(span.getMention().toString()));
            }

            post.setQuestion(questionString);
            post.setTagUsers(tagUsers);

            // The URL is looked for in the new question, because setQuestion has already run.
            String url = PostUtil.extractUrl(post.getQuestion());
            if (!TextUtils.isEmpty(url)) {
              // A URL in a text-only post gets a fresh preview; if the post is not text-only,
              // control falls through to the save below and keeps the existing preview model.
              if (PostUtil.isTextOnlyPost(post)) {
                PostController.loadUrlPreview(context, url, new NetworkCallback() {
                  @Override public void onCompleted(Exception e, Object o) {
                    // The preview result replaces the model even when e is set.
                    ScrapedData scrapedData = (ScrapedData) o;
                    post.withPostedUrlModel(scrapedData);

                    Context appContext = context.getApplicationContext();

                    Intent refreshIntent = new Intent("com.zennerix.action.REFRESH");
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(refreshIntent);

                    PostController.createPost(context, new EditPostDialogRefreshCallback(appContext),
                        post.getPostId(), post.getQuestion(), post.getPostTarget(),
                        post.getPostedUrlModel(), post.getTagUsers());
                  }
                });
                // Returning here leaves the save to the callback above, so the post is saved only
                // once, after the preview arrives.
                return;
              }

            } else {
              if (post.getPostedUrlModel() != null) {
                // A blank or whitespace-only URL, for example "   ", trims to empty and clears the
                // preview model instead of fetching it.
                if (post.getPostedUrlModel().getPostedUrl().isEmpty() ||
                    post.getPostedUrlModel().getPostedUrl().trim().isEmpty()) {
                  post.withPostedUrlModel(null);
                } else {
                  // With no URL left in the question, the stored preview URL is fetched again
                  // before saving.
                  PostController.loadUrlPreview(context, post.getPostedUrlModel().getPostedUrl(), new NetworkCallback() {
                    @Override public void onCompleted(Exception e, Object o) {
                      ScrapedData scrapedData = (ScrapedData) o;
                      // On error the old preview model is kept, and the save still goes ahead.
                      if (e == null) {
                        post.withPostedUrlModel(scrapedData);
                      }

                      Context appContext = context.getApplicationContext();

                      Intent refreshIntent = new Intent("com.zennerix.action.REFRESH");
                      LocalBroadcastManager.getInstance(appContext).sendBroadcast(refreshIntent);

                      PostController.createPost(context, new EditPostDialogRefreshCallback(appContext),
                          post.getPostId(), post.getQuestion(), post.getPostTarget(),
                          post.getPostedUrlModel(), post.getTagUsers());
                    }
                  });
                  // As above, the callback does the save, so the code after this branch must not
                  // run.
                  return;
                }
              } else {
                // With no URL in the question and no stored model, the post is saved with no
                // preview.
                post.withPostedUrlModel(null);
              }
            }

            Context appContext = context.getApplicationContext();

            // The refresh broadcast is sent before the save starts, so lists reload from the
            // pre-save state; the callback broadcasts again once the save succeeds.
            Intent refreshIntent = new Intent("com.zennerix.action.REFRESH");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(refreshIntent);

            PostController.createPost(context, new EditPostDialogRefreshCallback(appContext),
                post.getPostId(), post.getQuestion(), post.getPostTarget(),
                post.getPostedUrlModel(), post.getTagUsers());
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .setCancelable(false);
  }
}
