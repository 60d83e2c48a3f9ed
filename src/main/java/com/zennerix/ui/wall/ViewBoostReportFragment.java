/*
 * Shows a dialog with five figures from a PurchaseFeature: respondent count, total reach, total
 * response, respondents left and budget left. The report sits in a public field. It is written out
 * as JSON in onSaveInstanceState and read back in onCreate, so the dialog can be rebuilt after
 * recreation. onCreateDialog runs after onCreate and fills the text views from that field.
 */
package com.zennerix.ui.wall;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zennerix.R;
import com.zennerix.model.PurchaseFeature;

/**
 * Shows the boost report of a post. The caller fetches the report (GetBoostReportJob, answered by
 * PurchaseEvent.OnGetBoostReport) and sets feature before show().
 */
public class ViewBoostReportFragment extends DialogFragment {

    /**
     * Public and set directly rather than through arguments. It must be set before the dialog is
     * created, or the text views keep their layout text.
     */
    public PurchaseFeature feature;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field is not kept across recreation, so the report is saved as JSON.
        if (feature == null && savedInstanceState != null && savedInstanceState.getString("feature") != null) {
            // The static PurchaseFeature.toJson(String) is what turns the saved string back into
            // an object here.
            feature = PurchaseFeature.toJson(savedInstanceState.getString("feature"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (feature != null) {
            // Nothing is saved when feature is null, so onCreate finds no key and the field stays
            // null.
            outState.putString("feature", feature.toJson());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the AlertDialog attaches the view itself through
        // setView.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_boost_report, null);
        TextView targetText = (TextView) view.findViewById(R.id.respondent_count);
        TextView reachText = (TextView) view.findViewById(R.id.total_reach);
        TextView responseText = (TextView) view.findViewById(R.id.total_response);
        TextView leftText = (TextView) view.findViewById(R.id.respondents_left);
        TextView budgetText = (TextView) view.findViewById(R.id.budget_left);

        // With no report the dialog still opens, and the text views keep whatever the layout
        // defines.
        if (feature != null) {
            targetText.setText(String.valueOf(feature.getRespondentCount()));
            reachText.setText(String.valueOf(feature.getTotalReach()));
            responseText.setText(String.valueOf(feature.getTotalResponse()));
            leftText.setText(String.valueOf(feature.getRespondentLeft()));
            budgetText.setText(String.valueOf(feature.getBudgetLeft()));
        }

        // The OK button has no listener; an AlertDialog button closes the dialog by itself when
        // pressed.
        return new AlertDialog.Builder(getActivity())
                .setTitle("Boost Report")
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
