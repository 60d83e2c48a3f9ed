/*
 * Shows a date picker dialog and reports the chosen date to the fragment set as its target. The
 * initial date travels in the fragment arguments, and onAttach resolves the target fragment as the
 * OnDateSetListener. On Jelly Bean and later, the date is sent to the listener only from the
 * positive button. Earlier versions pass the listener to the dialog itself. setTargetFragment must
 * be called before the dialog is shown, or attaching fails.
 */
package com.norrolor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment {

    private DatePickerDialog.OnDateSetListener listener;

    /**
     * Creates a new instance of {@link DatePickerDialogFragment}.
     *
     * @param month Month is 0 based, so January = 0
     */
    public static DatePickerDialogFragment newInstance(int day, int month, int year) {

        // Stores the date in the arguments bundle rather than in fields, so it survives the system
        // recreating the fragment.
        Bundle bundle = new Bundle();
        bundle.putInt("Year", year);
        bundle.putInt("Month", month);
        bundle.putInt("Day", day);

        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    public static DatePickerDialogFragment newToday() {
        // Calendar.MONTH is already 0-based, which matches the month that newInstance expects.
        Calendar c = Calendar.getInstance();
        return newInstance(
            c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.MONTH),
            c.get(Calendar.YEAR)
        );
    }

    private static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Make sure that the Fragment that created this dialog implements the
        // OnDateSetListener.
        try {
            // A target that does not implement the listener throws ClassCastException, which is
            // rethrown with a clearer message. A null target passes the cast and is caught by the
            // check below.
            listener = (DatePickerDialog.OnDateSetListener) getTargetFragment();
        } catch (ClassCastException cce) {
            throw new RuntimeException("Must implement onDateSetListener " +
                    "on caller fragment");
        }

        if (listener == null)
            throw new RuntimeException("No Target fragment has been set");
    }

    @Override
    public void onDetach() {
        // Clears the listener on detach, so the fragment keeps no reference to the target once it
        // leaves.
        listener = null;
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        int year = bundle.getInt("Year");
        int month = bundle.getInt("Month");
        int day = bundle.getInt("Day");

        // On Jelly Bean and later, the dialog gets a null listener, so the only path that reports
        // a date is the positive button wired just below.
        DatePickerDialog dialog = new DatePickerDialog(
                getActivity(), isJellyBeanOrLater() ? null : listener, year, month, day);

        if (isJellyBeanOrLater()) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), clickListener);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), clickListener);
        }
        // If the picker's minimum date falls after 1970, it is set to -1 ms, one millisecond
        // before the epoch, so dates back to 1970 can be picked. This needs API 11 for
        // getDatePicker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // clear a minimum date later than 1970
            DatePicker datePicker = dialog.getDatePicker();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(datePicker.getMinDate());
            if(calendar.get(Calendar.YEAR) > 1970) {
                int minYear = -1;
                datePicker.setMinDate(minYear);
            }
        }
        return dialog;
    }

    private final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

        @Override
        @TargetApi(11)
        public void onClick(DialogInterface dialogInterface, int button) {
            // Only the positive button reports a date, read from the picker at click time. The
            // negative button reports nothing.
            if (DialogInterface.BUTTON_POSITIVE == button) {
                DatePicker datePicker = ((DatePickerDialog) dialogInterface).getDatePicker();
                listener.onDateSet(datePicker, datePicker.getYear(),
                        datePicker.getMonth(), datePicker.getDayOfMonth());
            }
        }
    };
}
