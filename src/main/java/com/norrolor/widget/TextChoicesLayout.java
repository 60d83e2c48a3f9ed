/*
 * Shows an editable list of text choice rows with an optional footer that adds rows, and turns the
 * non-blank texts into a post's choices. The footer is kept as the last child, so the row count is
 * child count minus footer count, and new rows are inserted just before it. Overflow buttons open
 * a remove menu and share the target row through pendingView. Rows are renumbered after each
 * removal, and emptying the list broadcasts a local "onEmpty" intent.
 */
package com.norrolor.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zennerix.R;
import com.zennerix.model.Choice;
import com.zennerix.model.Post;
import com.zennerix.ui.post.ChoicesWriteActivity;

import java.util.ArrayList;

public class TextChoicesLayout extends LinearLayoutCompat {

    /**
     * Null while no footer is attached; addFooter sets it and removeAllViews clears it.
     */
    private View footerView;
    /**
     * Row whose overflow button opened the popup menu; it is removed if the user picks
     * remove-choice.
     */
    private View pendingView;

    public TextChoicesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void addChoice(String text, boolean focus) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_text_choices, this, false);
        TextView position = (TextView) view.findViewById(R.id.number);
        // The number label is the row count plus one: with two rows and a footer, child count 3
        // minus 1 gives "3", and the row goes in at index 2, ahead of the footer.
        position.setText(String.valueOf(getChildCount() - getFooterCount() + 1));
        EditText editText = (EditText) view.findViewById(R.id.options);
        editText.setText(text);
        View overflow = view.findViewById(R.id.overflow);
        // The overflow button carries its row view, so the menu handler can remove that exact row.
        overflow.setTag(view);
        overflow.setOnClickListener(clickListener);
        if (focus) {
            editText.requestFocus();
        }
        addView(view, getChildCount() - getFooterCount());
    }

    /**
     * Adds the footer once; later calls do nothing while a footer exists.
     */
    public final void addFooter() {
        if (footerView == null) {
            footerView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_choices_footer, this, false);
            footerView.setOnClickListener(clickListener);
            addView(footerView);
        }
    }

    private int getFooterCount() {
        return footerView == null ? 0 : 1;
    }

    /**
     * Returns trimmed texts in row order and skips blank or whitespace-only rows, so the result
     * can be shorter than the row count and its indices need not match rows.
     */
    public final ArrayList<String> getChoiceTexts() {
        int textCount = getChildCount() - getFooterCount();
        ArrayList<String> ret = new ArrayList<>(textCount);
        for (int i = 0; i < textCount; i++) {
            String text = getChoiceText(i);
            if (!TextUtils.isEmpty(text)) {
                ret.add(text);
            }
        }
        return ret;
    }

    private String getChoiceText(int index) {
        EditText editText = (EditText) getChildAt(index).findViewById(R.id.options);
        // Returns null when the row has no options field; TextUtils.isEmpty treats null as empty,
        // so callers skip such rows.
        return editText != null ? editText.getText().toString().trim() : null;
    }

    /**
     * Each non-blank text becomes one Choice, and the result replaces the post's choices.
     */
    public final void applyChoices(Post post) {
        ArrayList<String> texts = getChoiceTexts();
        ArrayList<Choice> newChoices = new ArrayList<>(texts.size());
        for (String text : texts) {
            Choice choice = new Choice().withText(text);
            newChoices.add(choice);
        }
        post.setChoices(newChoices);
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        // Resetting the field lets addFooter attach a fresh footer afterwards.
        footerView = null;
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
            if (view == footerView) {
                // Blocks adding a row while any existing row is blank after trimming; the loop
                // stops at the first blank one.
                boolean has = false;
                for ( int i = 0, max = getChildCount() - getFooterCount(); i < max; i++) {
                    has = TextUtils.isEmpty(getChoiceText(i));
                    if (has) {
                        break;
                    }
                }
                if (has) {
                    Toast.makeText(getContext(), "Fill up the empty choice slots first.", Toast.LENGTH_SHORT).show();
                } else {
                    addChoice(null, true);
                }
            } else if (view.getId() == R.id.overflow) {
                PopupMenu popupMenu = new PopupMenu(getContext(), view);
                popupMenu.getMenuInflater().inflate(R.menu.popup_choices, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(menuListener);
                popupMenu.show();
                pendingView = (View) view.getTag();
            }
        }
    };

    private final PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick( MenuItem item ) {
            boolean ret = false;
            switch (item.getItemId()) {
                case R.id.remove_choice:
                    removeView(pendingView);
                    // Renumbers every remaining row from 1, so the labels stay consecutive.
                    for ( int i = 0, len = getChildCount() - getFooterCount() ; i < len; i++) {
                        TextView position = (TextView) getChildAt(i).findViewById(R.id.number);
                        position.setText(String.valueOf(i + 1));
                    }
                    if (getChildCount() - getFooterCount() == 0) {
                        Intent intent = new Intent("onEmpty");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    }
                    ret = true;
                    break;
                case R.id.remove_all_choice:
                    removeAllViews();
                    // The footer is re-added only when the context is a ChoicesWriteActivity;
                    // elsewhere the list stays without one.
                    if (getContext() instanceof ChoicesWriteActivity) {
                        addFooter();
                    }
                    Intent intent = new Intent("onEmpty");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    ret = true;
                    break;
            }
            return ret;
        }
    };

}
