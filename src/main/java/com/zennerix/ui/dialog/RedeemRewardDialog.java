/*
 * Builds a form dialog that cannot be cancelled, collecting shipping details for a reward claim.
 * The layout's positive button validates the inputs and then opens a second dialog to confirm.
 * Only Confirm there builds a ClaimForm, passes it to the listener and closes both dialogs. The
 * layout's negative button closes the form without calling the listener.
 */
package com.zennerix.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norrolor.AgmoUser;
import com.zennerix.R;
import com.zennerix.model.ClaimForm;

public class RedeemRewardDialog {

    public interface OnConfirmListener {
        void onConfirm(ClaimForm form);
    }

    public static AlertDialog create(Activity activity, final OnConfirmListener confirmListener) {
        View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_redeem_reward, null);
        final TextView nameInput = (TextView) layout.findViewById(R.id.name);
        final TextView emailInput = (TextView) layout.findViewById(R.id.email);
        final TextView contactInput = (TextView) layout.findViewById(R.id.contact);
        final TextView addressInput = (TextView) layout.findViewById(R.id.addr);
        final TextView remarksInput = (TextView) layout.findViewById(R.id.remarks);
        View negativeButton = layout.findViewById(R.id.button_negative);
        View positiveButton = layout.findViewById(R.id.button_positive);
        AgmoUser.getInstance(activity).getUser();

        // With setCancelable(false), Back and outside taps do not close the form; only the
        // layout's own buttons do.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(layout)
                .setCancelable(false)
                .create();

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dialog.dismiss();
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Old errors are cleared first, so only the checks that fail on this press leave a
                // message.
                nameInput.setError(null);
                emailInput.setError(null);
                contactInput.setError(null);
                addressInput.setError(null);
                remarksInput.setError(null);
                final String name = nameInput.getText().toString().trim();
                final String email = emailInput.getText().toString().trim();
                final String contact = contactInput.getText().toString().trim();
                final String address = addressInput.getText().toString().trim();
                final String remarks = remarksInput.getText().toString().trim();
                // The name check and the empty-email check do not stop what follows. The pattern
                // check below still runs, so an empty email ends up showing Invalid Email.
                if (TextUtils.isEmpty(name)) {
                    nameInput.setError("Field is empty");
                    nameInput.requestFocus();
                }
                if (TextUtils.isEmpty(email)) {
                    emailInput.setError("Field is empty");
                    emailInput.requestFocus();
                }
                // Only one of these branches reports. A valid email moves on to contact, then
                // address, and the first empty field gets the error and focus.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    emailInput.setError("Invalid Email");
                    emailInput.requestFocus();
                } else if (TextUtils.isEmpty(contact)) {
                    contactInput.setError("Field is empty");
                    contactInput.requestFocus();
                } else if (TextUtils.isEmpty(address)) {
                    addressInput.setError("Field is empty");
                    addressInput.requestFocus();
                } else {
                    // An empty name, already flagged above, also blocks the confirmation here. So
                    // does a null listener, which leaves the form open with no message.
                    if (confirmListener != null && !TextUtils.isEmpty(name)) {
                        new AlertDialog.Builder(v.getContext())
                                .setTitle("Confirmation")
                                .setMessage("This item will be shipped to you according to your details. Do you want to proceed?")
                                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface newDialog, int which) {
                                        // These are the trimmed texts captured when the form's
                                        // button was pressed; edits made while the confirmation is
                                        // open are not included.
                                        ClaimForm form = new ClaimForm();
                                        form.setReceiverName(name);
                                        form.setEmail(email);
                                        form.setContactPhone(contact);
                                        form.setShippingAddress(address);
                                        form.setRemarks(remarks);
                                        confirmListener.onConfirm(form);
                                        // The form is closed first and then the confirmation,
                                        // after the listener has already received the form.
                                        dialog.dismiss();
                                        newDialog.dismiss();
                                    }
                                })
                                .setNegativeButton("Cancel", null)
                                .show();

                    }
                }
            }
        });

        return dialog;
    }

}
