/*
 * Asks for a reason and, when Submit is pressed, reports a user through
 * ReportSpamService.reportUserSpam. An info Crouton then appears on the owner activity. It follows
 * the same steps as the post report dialog, with a user id in place of a post id. Cancel sends
 * nothing, and dismissal clears the input reference.
 */
package com.zennerix.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zennerix.services.ReportSpamService;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class ReportUserDialog extends AlertDialog {

    /**
     * The id passed to the report call; it stays fixed for the dialog's lifetime.
     */
    private final String userId;

    private EditText reasonInput;

    private final DialogInterface.OnClickListener buttonListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case BUTTON_POSITIVE:
                            // The reason is trimmed before sending, and a blank reason goes out as
                            // an empty string.
                            final String reason = reasonInput.getText().toString().trim();
                            ReportSpamService.reportUserSpam(getOwnerActivity(), userId, reason);
                            Crouton.makeText(getOwnerActivity(), "Successfully reported this user", Style.INFO)
                                    .show();
                            break;
                        case BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

    public ReportUserDialog(Activity activity, String userId) {
        super(activity);
        // Must come before the layout code, which takes its context and display metrics from
        // getOwnerActivity.
        setOwnerActivity(activity);
        this.userId = userId;
        setTitle("Report User");
        // 16dp converted to pixels, for example 32 px at density 2.0.
        int padding = (int) TypedValue
                .applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        16,
                        getOwnerActivity().getResources().getDisplayMetrics());
        LinearLayout imageContainer = new LinearLayout(getOwnerActivity());
        imageContainer.setPadding(padding, padding, padding, padding);
        reasonInput = new EditText(getOwnerActivity());
        reasonInput.setHint("Reason");
        // Limits the field's height to five lines.
        reasonInput.setMaxLines(5);
        reasonInput.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        imageContainer.addView(reasonInput);
        setView(imageContainer);
        setButton(BUTTON_NEGATIVE, "Cancel", buttonListener);
        setButton(BUTTON_POSITIVE, "Submit", buttonListener);
    }

    @Override
    public void dismiss() {
        reasonInput = null;
        super.dismiss();
    }

}
