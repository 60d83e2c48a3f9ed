/*
 * Collects several text choices and returns them to the calling activity. onCreateView replaces
 * the host's action bar content with custom Done and Cancel buttons and seeds the choice list with
 * a footer and one entry. Done returns the typed choices under "users_choices" with RESULT_OK when
 * there is at least one. Otherwise, and on Cancel, the activity just finishes and keeps its
 * default result.
 */
package com.zennerix.ui.post;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrolor.widget.TextChoicesLayout;
import com.zennerix.R;

import java.util.ArrayList;

/**
 * Fragment that allows writing of multiple text choices.
 */
public class ChoicesWriteFragment extends Fragment {

    private TextChoicesLayout choicesLayout;
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity activity = getActivity();
            // Both buttons share this listener, which tells them apart by view identity.
            if(v == doneButton) {
                Intent intent = new Intent();
                ArrayList<String> choiceList = choicesLayout.getChoiceTexts();
                // An empty list sets no result, so the caller sees the same outcome as a cancel.
                if(!choiceList.isEmpty()) {
                    intent.putStringArrayListExtra("users_choices", choiceList);
                    activity.setResult(Activity.RESULT_OK, intent);
                }
                activity.finish();
            } else if(v == cancelButton) {
                activity.finish();
            }
        }
    };
    private View doneButton;
    private View cancelButton;

    public static Fragment newInstance() {
        return new ChoicesWriteFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        ActionBar actionBar = getActionBar();
        // Inflating with the bar's themed context gives the custom buttons the action bar's
        // styling rather than the fragment's.
        LayoutInflater inflater2 = (LayoutInflater)actionBar.getThemedContext()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View view = inflater2.inflate(R.layout.actionbar_custom_view_done_cancel, null);
        doneButton = view.findViewById(R.id.actionbar_done);
        cancelButton = view.findViewById(R.id.actionbar_cancel);
        doneButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        // The mask limits the change to the custom, title and home flags: only the custom view is
        // shown, while title and home are hidden.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setCustomView(view, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_solid_pollbook_grey));

        View root = inflater.inflate(R.layout.fragment_choice_write, container, false);
        choicesLayout = (com.norrolor.widget.TextChoicesLayout) root.findViewById(R.id.choices_text_list);
        choicesLayout.addFooter();
        choicesLayout.addChoice(null, false);

        return root;
    }

    private ActionBar getActionBar() {
        // The cast requires the fragment to be hosted by ChoicesWriteActivity, which is also where
        // the action bar comes from.
        ChoicesWriteActivity activity = (ChoicesWriteActivity) getActivity();
        return activity.getSupportActionBar();
    }


}
