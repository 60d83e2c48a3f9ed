/*
 * Adapts a list of Group objects to list rows showing photo, name, member count, new-post marker
 * and admin tag, plus an overflow popup menu per row. Rows are recycled through a ViewHolder
 * stored in the view's tag. Each bind stores the row position on the overflow button, and the
 * popup's item listener reads the group at that position. Admins get a different menu than
 * members. Choosing quit is passed to an optional OnQuitGroup listener.
 */
package com.zennerix.ui.group;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrolor.widget.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennerix.R;
import com.zennerix.model.Group;

import java.util.Collection;
import java.util.List;

public class GroupAdapter extends ArrayAdapter<Group> {

    /**
     * Callback for the quit action; the adapter only forwards the chosen group and does not remove
     * it itself.
     */
    public interface OnQuitGroup {
        void onQuit(Group group);
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row instead of on every
     * bind.
     */
    private static class ViewHolder {
        public final LinearLayout root;
        public final CircularImageView photo;
        public final TextView nameLabel;
        public final TextView adminTag;
        public final TextView groupCount;
        public final TextView newPostLabel;
        public final ImageButton overflowButton;

        private ViewHolder(LinearLayout root, CircularImageView photo, TextView nameLabel, TextView adminTag, TextView groupCount, TextView newPostLabel, ImageButton overflowButton) {
            this.root = root;
            this.photo = photo;
            this.nameLabel = nameLabel;
            this.adminTag = adminTag;
            this.groupCount = groupCount;
            this.newPostLabel = newPostLabel;
            this.overflowButton = overflowButton;
        }

        public static ViewHolder from(LinearLayout root) {
            CircularImageView photo = (CircularImageView) root.findViewById(R.id.image);
            TextView nameLabel = (TextView) root.findViewById(R.id.group_name);
            TextView adminTag = (TextView) root.findViewById(R.id.admin_tag);
            TextView groupCount = (TextView) root.findViewById(R.id.group_count);
            TextView newPostLabel = (TextView) root.findViewById(R.id.number);
            ImageButton overflowButton = (ImageButton) root.findViewById(R.id.overflow);
            return new ViewHolder(root, photo, nameLabel, adminTag, groupCount, newPostLabel, overflowButton);
        }
    }

    /**
     * The same list passed to the ArrayAdapter constructor, so changes made through it are seen by
     * getItem and getCount.
     */
    private final List<Group> groups;
    private final LayoutInflater inflater;
    /**
     * May be null; the quit menu item then does nothing beyond being reported as handled.
     */
    OnQuitGroup quitListener;

    public GroupAdapter(Context context, List<Group> objects) {
        super(context, 0, objects);
        this.inflater = LayoutInflater.from(context);
        this.groups = objects;
    }

    /**
     * Adds straight to the shared backing list and then notifies once so the list redraws.
     */
    @Override
    public void addAll(Collection<? extends Group> collection) {
        groups.addAll(collection);
        notifyDataSetChanged();
    }

    /**
     * Position of the row whose overflow menu was opened last; -1 until the first tap.
     */
    private int selectedPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            View root = inflater.inflate(R.layout.list_item_group, parent, false);
            holder = ViewHolder.from((LinearLayout) root);
            root.setTag(holder);
            // The listener is attached only when a row is inflated; recycled rows keep it, and
            // only the position tag changes.
            holder.overflowButton.setOnClickListener(overflowListener);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Group group = getItem(position);

        if (TextUtils.isEmpty(group.getPhotoThumbnailUrl())) {
            holder.photo.setImageDrawable(ContextCompat.getDrawable(parent.getContext(), R.drawable.grouppic_ph));
        } else {
            ImageLoader.getInstance().displayImage(group.getPhotoThumbnailUrl(), holder.photo);
        }

        holder.nameLabel.setText(group.getGroupName());

        // The member count is used both to pick the plural form and as the format argument, so for
        // example 1 picks the singular form and 5 the plural form showing "5".
        holder.groupCount.setText(getContext().getResources()
                .getQuantityString(R.plurals.member_count,
                        group.getMembersCount(),
                        group.getMembersCount()));

        if (group.getNewPostCount() > 0) {
            holder.newPostLabel.setVisibility(View.VISIBLE);
        } else {
            holder.newPostLabel.setVisibility(View.GONE);
        }

        int adminTagVisibility = group.isIsAdmin() ? View.VISIBLE : View.GONE;
        holder.adminTag.setVisibility(adminTagVisibility);

        // The tag is reset on every bind because recycled rows move to new positions.
        holder.overflowButton.setTag(position);

        return holder.root;
    }

    private final PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Reads the group stored at the position recorded when the popup was opened.
            Group group = groups.get(selectedPosition);
            boolean handled = false;

            switch (item.getItemId()) {
                // Has no break, so edit falls through to the invite case and opens the same
                // members screen.
                case R.id.edit: {
                    // same as invite
                }
                case R.id.invite: {
                    GroupMembersActivity.start(getContext(), group);
                    handled = true;
                    break;
                }
                case R.id.quit_group: {
                    if (quitListener != null) {
                        quitListener.onQuit(group);
                    }
                    handled = true;
                    break;
                }
            }

            // Returns true only for the three handled menu ids; any other id is reported as not
            // handled.
            return handled;
        }
    };

    private final View.OnClickListener overflowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.overflow) {
                selectedPosition = (int) v.getTag();
                Group group = getItem(selectedPosition);
                // The admin flag decides which menu is inflated, so admins and members see
                // different actions.
                int popupMenuRes = group.isIsAdmin() ? R.menu.popup_group_admin : R.menu.popup_group_member;
                PopupMenu popupMenu = new PopupMenu(getContext(), v);
                popupMenu.getMenuInflater()
                        .inflate(popupMenuRes, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(menuItemListener);
                popupMenu.show();
            }

        }
    };
}
