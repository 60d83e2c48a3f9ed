/*
 * Collects a new choice when Submit is pressed: either typed text alone, or an image URL with
 * optional text. Callers pick the content with showTextInput or showImageOption. Each of these
 * replaces the dialog view and sets the input field that the button handler reads. The finished
 * choice goes to the submit listener, and if there is neither text nor image a short toast appears
 * instead. Dismissal drops the stored activity and input references.
 */
package com.zennerix.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennerix.R;
import com.zennerix.model.Choice;
import com.zennerix.model.Photo;

import java.util.ArrayList;
import java.util.List;

public class AddOptionsDialog extends AlertDialog {

    public interface onSubmitListener {
        void onSubmit(Choice choice);
    }

    private Activity hostActivity;

    private final onSubmitListener submitListener;

    private EditText suggestionInput;

    /**
     * Shared by both buttons; Cancel does nothing beyond the dialog closing.
     */
    private final DialogInterface.OnClickListener buttonListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case BUTTON_POSITIVE:
                            // suggestion stays null when no input view was set, and
                            // TextUtils.isEmpty treats null as empty.
                            String suggestion = null;
                            if (suggestionInput != null) {
                                suggestion = suggestionInput.getText().toString().trim();
                            }
                            // With no listener set, Submit does nothing at all, not even the
                            // empty-field toast.
                            if (submitListener != null) {
                                Choice c = null;
                                // A choice is built when either part is present. Text "  red "
                                // with no image gives a choice with text "red" and no photo. An
                                // image with blank text gives a choice with empty text and a
                                // one-photo list.
                                if (!TextUtils.isEmpty(imageUrl) || !TextUtils.isEmpty(suggestion)) {
                                    c = new Choice();
                                    c.setText(suggestion);
                                    if (!TextUtils.isEmpty(imageUrl)) {
                                        List<Photo> photos = new ArrayList<Photo>(1);
                                        photos.add(new Photo().withImageUrl(imageUrl));
                                        c.setPhotos(photos);
                                    }
                                }
                                if (c != null) {
                                    submitListener.onSubmit(c);
                                } else {
                                    Toast.makeText(getContext(), "Field is empty", Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                        case BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

    public AddOptionsDialog(final Activity activity, onSubmitListener submitListener) {
        super(activity);
        this.hostActivity = activity;
        this.submitListener = submitListener;
        setButton(BUTTON_NEGATIVE, "Cancel", buttonListener);
        setButton(BUTTON_POSITIVE, "Submit", buttonListener);
    }

    public final void showTextInput() {
        // 16dp converted to pixels for the current display, for example 32 px at density 2.0.
        int padding = (int) TypedValue
                .applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        16,
                        getContext().getResources().getDisplayMetrics());
        LinearLayout imageContainer = new LinearLayout(getContext());
        imageContainer.setPadding(padding, padding, padding, padding);
        suggestionInput = new EditText(getContext());
        suggestionInput.setHint("Add your suggestion");
        suggestionInput.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        imageContainer.addView(suggestionInput);
        setView(imageContainer);
    }

    /**
     * Set only by showImageOption; a text-only dialog leaves it null, so no photo is attached.
     */
    private String imageUrl;

    public final void showImageOption(String url) {
        imageUrl = url;
        View imageContainer = getLayoutInflater()
                .inflate(R.layout.list_item_image_choice, null, false);
        ImageView image = (ImageView) imageContainer.findViewById(R.id.image);
        // Here the text field comes from the inflated item layout instead of being created, and
        // that layout's number and overflow views are hidden.
        suggestionInput = (EditText) imageContainer.findViewById(R.id.options);
        ImageLoader.getInstance().displayImage(url, image);
        imageContainer.findViewById(R.id.number).setVisibility(View.GONE);
        imageContainer.findViewById(R.id.overflow).setVisibility(View.GONE);
        setView(imageContainer);
    }

    @Override
    public void dismiss() {
        hostActivity = null;
        suggestionInput = null;
        super.dismiss();
    }

}
