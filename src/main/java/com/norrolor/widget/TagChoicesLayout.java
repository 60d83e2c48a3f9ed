/*
 * Shows a vertical list of tagged-user choice rows, optionally ending in a footer, and turns the
 * selected users into a post's choices. Row order must match selectedUsers order, because removal
 * takes the tapped user's list index and drops the child at that same position. A footer click is
 * forwarded to the target fragment's tag button, and overflow clicks open a remove menu. Removing
 * the last row, or all rows, broadcasts a local "onEmpty" intent.
 */
package com.norrolor.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zennerix.R;
import com.zennerix.model.Choice;
import com.zennerix.model.Post;
import com.zennerix.model.SimpleUser;
import com.zennerix.ui.post.PostFollowerFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TagChoicesLayout extends LinearLayoutCompat {

    /**
     * Parallel to the choice rows: the user at index i belongs to the child at index i, which the
     * remove-choice handler relies on.
     */
    public List<SimpleUser> selectedUsers = Collections.emptyList();
    /**
     * Held weakly so this view does not keep the fragment alive; it is null until
     * setTargetFragment() is called, and a footer click before that throws.
     */
    private WeakReference<PostFollowerFragment> targetFragment;
    public View footerView;

    /**
     * Image loading options built once per instance: disk caching, a placeholder while loading,
     * 16-bit RGB_565 bitmaps, integer-factor downsampling and a reset of the target view before
     * each load.
     */
    public final DisplayImageOptions displayOptions;

    {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheOnDisk(true);
        builder.showImageOnLoading(R.drawable.profilepic_ph);
        builder = builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        builder.resetViewBeforeLoading(true);
        displayOptions = builder.build();
    }

    public TagChoicesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTargetFragment(PostFollowerFragment targetFragment) {
        this.targetFragment = new WeakReference<>(targetFragment);
    }

    public List<SimpleUser> getSelectedList() {
        return selectedUsers;
    }

    /**
     * Child count minus this gives the number of choice rows, since the footer is the only child
     * that is not a row.
     */
    public int getFooterCount() {
        return footerView == null ? 0 : 1;
    }

    /**
     * Builds one Choice per selected user, each tagging only that user, in list order, and
     * replaces the post's choices; with no selection the post gets an empty list.
     */
    public final void applyChoices(Post post) {
        ArrayList<Choice> newChoices = new ArrayList<>(selectedUsers.size());
        for (SimpleUser user : selectedUsers) {
            List<SimpleUser> tagUsers = new ArrayList<>(1);
            tagUsers.add(user);
            Choice choice = new Choice().withTagUsers(tagUsers);
            newChoices.add(choice);
        }
        post.setChoices(newChoices);
    }

    /**
     * Also forgets the footer and empties selectedUsers, so the list stays aligned with the now
     * empty children.
     */
    @Override
    public void removeAllViews() {
        super.removeAllViews();
        footerView = null;
        selectedUsers.clear();
    }

    /**
     * User whose overflow button opened the popup menu; menuItemClickListener reads it when an
     * item is picked.
     */
    private SimpleUser selectedUser;

    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
            if (view == footerView) {
                if (targetFragment == null) {
                    throw new RuntimeException("call TagChoicesLayout.setTargetFragment()");
                }
                if (targetFragment.get() != null) {
                    targetFragment.get().tagButton.performClick();
                }
            } else if (view.getId() == R.id.overflow) {
                PopupMenu popupMenu = new PopupMenu(getContext(), view);
                popupMenu.getMenuInflater().inflate(R.menu.popup_choices, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(menuItemClickListener);
                popupMenu.show();
                // Each overflow button carries its row's SimpleUser as its tag; it is stored here
                // for the menu handler, which runs only after a later menu tap.
                selectedUser = (SimpleUser) view.getTag();
            }
        }
    };

    private final PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick( MenuItem menuItem ) {
            boolean ret = false;
            switch ( menuItem.getItemId() ) {
                case R.id.remove_choice:
                    int index = selectedUsers.indexOf(selectedUser);
                    selectedUsers.remove(index);
                    removeViewAt(index);
                    // Renumbers rows from the removed position onward: removing row 2 of 4 (index
                    // 1) relabels the rows now at indices 1 and 2 as "2" and "3".
                    for ( int i = index, len = getChildCount() - getFooterCount() ; i < len; i++) {
                        View view = getChildAt(i);
                        TextView position = (TextView) view.findViewById(R.id.number);
                        position.setText(String.valueOf(i + 1));
                    }
                    if (getChildCount() - getFooterCount() == 0) {
                        Intent intent = new Intent("onEmpty");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast( intent);
                    }
                    ret = true;
                    break;
                // Clears rows, footer and selection, then always broadcasts "onEmpty".
                case R.id.remove_all_choice:
                    removeAllViews();
                    Intent intent = new Intent("onEmpty");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast( intent);
                    ret = true;
                    break;
            }
            return ret;
        }
    };

}
