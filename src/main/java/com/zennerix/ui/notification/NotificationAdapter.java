/*
 * Binds notification items to list rows. Each row shows the sender's avatar and name, an icon for
 * the notification type, and the notification text. Rows are recycled through a ViewHolder kept in
 * the view's tag, so every field that varies by item is set on each bind. The image view's tag
 * remembers which photo URL it last loaded, so a recycled row showing the same sender does not ask
 * ImageLoader to load that photo again.
 */
package com.zennerix.ui.notification;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrolor.AgmoEnum;
import com.norrolor.widget.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennerix.R;
import com.zennerix.model.Notification;
import com.zennerix.model.SimpleUser;

import java.util.List;

public class NotificationAdapter extends ArrayAdapter<Notification> {

    private final LayoutInflater inflater;

    public NotificationAdapter(Context context, List<Notification> list) {
        // Resource id 0 is passed because getView inflates its own layout and never uses the
        // default one.
        super(context, 0, list);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its child views are looked up once; after that the holder
        // comes back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_notification, parent, false);
            holder = ViewHolder.create((RelativeLayout) convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        Notification notification = getItem(position);
        SimpleUser fromUser = notification.getFromUser();

        String photoUrl = fromUser.getPhotoUrl();
        // With no photo URL the placeholder is shown and the tag is cleared, so the next non-empty
        // URL always triggers a load.
        if (TextUtils.isEmpty(photoUrl)) {
            holder.image.setImageDrawable(getContext().getResources().getDrawable(R.drawable.profilepic_ph));
            holder.image.setTag(null);
        }
        else {
            String imageTag = (String) holder.image.getTag();
            // Skips the load when the row already shows this URL, for example when a list refresh
            // rebinds the same item.
            if (imageTag == null || !imageTag.equals(photoUrl))
                ImageLoader.getInstance().displayImage(photoUrl, holder.image);

            holder.image.setTag(photoUrl);
        }
        holder.name.setText(fromUser.getName());

        // Stays 0 for types not matched below, such as REQUEST or INFO. Passing 0 to
        // setCompoundDrawablesWithIntrinsicBounds removes any icon left on a recycled row.
        int drawableId = 0;
        AgmoEnum.NotificationType notifType = AgmoEnum.NotificationType.fromCode(notification.getNotificationType());
        switch (notifType) {
            case FOLLOWER:
                drawableId = R.drawable.noti_follow;
                break;
            case LIKE:
                drawableId = R.drawable.noti_like;
                break;
            case EXPIRED_POST:
                drawableId = R.drawable.noti_expired;
                break;
            case SUGGESTION:
            case COMMENT:
                drawableId = R.drawable.noti_comment;
                break;
            case TAG:
                drawableId = R.drawable.noti_follow;
                break;
            case GROUP_INVITE:
                drawableId = R.drawable.noti_group;
                break;
        }
        holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableId, 0);

        holder.text.setText(notification.getText());

        // The selected state follows the read flag on every bind, so a recycled row never keeps
        // the previous item's read state.
        holder.name.setSelected(notification.isIsRead());
        holder.text.setSelected(notification.isIsRead());
        return holder.root;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder {
        public final RelativeLayout root;
        public final CircularImageView image;
        public final TextView name;
        public final TextView text;

        private ViewHolder(RelativeLayout root, CircularImageView image, TextView name, TextView text) {
            this.root = root;
            this.image = image;
            this.name = name;
            this.text = text;
        }

        /**
         * Expects list_item_notification to contain image, first_name and text ids with these view
         * types.
         */
        public static ViewHolder create(RelativeLayout root) {
            CircularImageView image = (CircularImageView) root.findViewById(R.id.image);
            TextView name = (TextView) root.findViewById(R.id.first_name);
            TextView text = (TextView) root.findViewById(R.id.text);
            return new ViewHolder(root, image, name, text);
        }
    }
}
