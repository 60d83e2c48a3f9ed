/*
 * Asks for a reason and, when Submit is pressed, reports a post as spam through ReportSpamService.
 * An info Crouton then appears on the owner activity. The constructor builds the padded text field
 * and both buttons; Cancel sends nothing. Dismissal clears the input reference.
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

public class ReportSpamDialog extends AlertDialog {

    private final String postId;

    private EditText reasonInput;

    private final DialogInterface.OnClickListener buttonListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case BUTTON_POSITIVE:
                            // The reason is trimmed, and a blank reason is sent as an empty
                            // string.
                            final String reason = reasonInput.getText().toString().trim();
                            ReportSpamService.reportPostSpam(getOwnerActivity(), postId, reason);
                            Crouton.makeText(getOwnerActivity(), "Reported post as spam", Style.INFO)
                                    .show();
                            break;
                        case BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

    public ReportSpamDialog(Activity activity, String postId) {
        super(activity);
        // The owner activity is set first, because the padding, container and field below are all
        // built from getOwnerActivity.
        setOwnerActivity(activity);
        this.postId = postId;
        setTitle("Report Spam");
        // 16dp converted to pixels for this display, for example 48 px at density 3.0.
        int padding = (int) TypedValue
                .applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        16,
                        getOwnerActivity().getResources().getDisplayMetrics());
        LinearLayout imageContainer = new LinearLayout(getOwnerActivity());
        imageContainer.setPadding(padding, padding, padding, padding);
        reasonInput = new EditText(getOwnerActivity());
        reasonInput.setHint("Reason");
        // Caps the field's height at five lines of text.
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
