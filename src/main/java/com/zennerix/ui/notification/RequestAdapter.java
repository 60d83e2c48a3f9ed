/*
 * Binds pending user requests to rows that show an avatar, a name, a Facebook-friend badge, and
 * accept and reject buttons. Each button tells RequestUserService about the response and removes
 * that user from the list right away. The adapter keeps a reference to the list it was given, and
 * addAll appends to that same list.
 */
package com.zennerix.ui.notification;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrolor.AgmoUser;
import com.norrolor.widget.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennerix.R;
import com.zennerix.model.SimpleUser;
import com.zennerix.services.RequestUserService;

import java.util.Collection;
import java.util.List;

public class RequestAdapter extends ArrayAdapter<SimpleUser> {

    /**
     * The caller's list itself is kept, not a copy, so the overridden addAll changes the same list
     * that the superclass reads.
     */
    private final List<SimpleUser> requests;
    private final LayoutInflater inflater;
    private String currentUserId;

    public RequestAdapter(Context context, List<SimpleUser> list) {
        super(context, 0, list);

        inflater = LayoutInflater.from(context);
        requests = list;

        AgmoUser agmoUser = AgmoUser.getInstance(context);
        // Read from the stored user when the adapter is built, with "-1" used in place of an empty
        // id.
        currentUserId = agmoUser.getUser().getUserId();
        if (TextUtils.isEmpty(currentUserId))
            currentUserId = "-1";
    }

    @Override
    public void addAll(Collection<? extends SimpleUser> collection) {
        requests.addAll(collection);
        // Redraws after the direct list change, because the superclass is not told about changes
        // made straight to the list.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_request, parent, false);
            holder = ViewHolder.create(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }


        final SimpleUser user = getItem(position);

        holder.name.setText(user.getName());

        String picUrl = user.getPhotoUrl();
        // Unlike the notification rows, no URL tag is kept here, so a non-empty photo URL is
        // passed to ImageLoader on every bind.
        if (TextUtils.isEmpty(picUrl))
            holder.image.setImageDrawable(getContext().getResources().getDrawable(R.drawable.profilepic_ph));
        else {
            ImageLoader.getInstance().displayImage(picUrl, holder.image);
        }

        // The listeners are reattached on every bind, so a recycled row always acts on the user it
        // currently shows.
        holder.accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons call the same service method and differ only in the second
                // argument; the row is then dropped from the list whatever the outcome.
                RequestUserService.respondToUserRequest(getContext(), false, user.getUserId(), false);
                remove(user);
                notifyDataSetChanged();
            }
        });

        holder.reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestUserService.respondToUserRequest(getContext(), true, user.getUserId(), false);
                remove(user);
                notifyDataSetChanged();
            }
        });

        // Setting both states on each bind keeps a recycled row from showing the previous user's
        // badge.
        holder.fbIcon.setVisibility(user.isIsFacebookFriend() ? View.VISIBLE : View.GONE);

        return holder.root;
    }

    private static class ViewHolder {
        public final View root;
        public final CircularImageView image;
        public final ImageView fbIcon;
        public final TextView name;
        public final Button accept;
        public final Button reject;

        private ViewHolder(View root, CircularImageView image, ImageView fbIcon, TextView name, Button accept, Button reject) {
            this.root = root;
            this.image = image;
            this.fbIcon = fbIcon;
            this.name = name;
            this.accept = accept;
            this.reject = reject;
        }

        /**
         * Expects list_item_request to contain image, fb_icon, first_name, accept and reject ids
         * with these view types.
         */
        public static ViewHolder create(View root) {
            CircularImageView image = (CircularImageView) root.findViewById(R.id.image);
            ImageView fbIcon = (ImageView) root.findViewById(R.id.fb_icon);
            TextView name = (TextView) root.findViewById(R.id.first_name);
            Button accept = (Button) root.findViewById(R.id.accept);
            Button reject = (Button) root.findViewById(R.id.reject);

            return new ViewHolder(root, image, fbIcon, name, accept, reject);
        }
    }
}
