/*
 * Binds SimpleUser search results to list rows and keeps them in its own users list instead of
 * ArrayAdapter's storage. getCount and getItem read only that list, so callers change or swap
 * users and then call notifyDataSetChanged. getView reuses recycled rows through a ViewHolder kept
 * in the view tag. Because rows are reused, each bind sets every field again, including the
 * placeholder photo and the tag-line visibility.
 */
package com.zennerix.ui.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennerix.R;
import com.zennerix.model.SimpleUser;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends ArrayAdapter {
    private final LayoutInflater inflater;
    /**
     * Package-private so the people search fragment can replace the list directly; ArrayAdapter's
     * own item list is never filled.
     */
    List<SimpleUser> users;

    @Override
    public Object getItem(int position) {
        return getUser(position);
    }

    public SearchAdapter(Context context) {
        // Resource id 0 is never used, because getView inflates its own row layout.
        super(context, 0);
        this.inflater = LayoutInflater.from(context);
        this.users = new ArrayList<>();

    }

    @Override
    public int getCount() {
        return users.size();
    }

    private SimpleUser getUser(int position) {
        return users.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_search, parent,
                    false);
            holder = ViewHolder.from(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SimpleUser u = getUser(position);
        // A null or empty URL sets the placeholder explicitly; without this, a recycled row would
        // keep the previous user's photo.
        if (TextUtils.isEmpty(u.getPhotoUrl())) {
            holder.photoView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.profilepic_ph));
        } else {
            ImageLoader.getInstance().displayImage(u.getPhotoUrl(), holder.photoView);
        }
        holder.firstNameView.setText(u.getName());
        // The tag line is hidden when empty and made visible again otherwise, because a recycled
        // row may still be GONE.
        if (TextUtils.isEmpty(u.getTagLine())) {
            holder.tagLineView.setVisibility(View.GONE);
        } else {
            holder.tagLineView.setText(u.getTagLine());
            holder.tagLineView.setVisibility(View.VISIBLE);
        }
        return holder.rootView;
    }

    /**
     * Holds the row's child views so that each lookup runs only once, when the row is first
     * inflated.
     */
    private static class ViewHolder {
        public View rootView;

        public ImageView photoView;

        public TextView firstNameView;

        public TextView tagLineView;



        public static ViewHolder from(View v) {
            ViewHolder holder = new ViewHolder();
            holder.rootView = v;
            holder.photoView = (ImageView) v
                    .findViewById(R.id.image);
            holder.firstNameView = (TextView) v.findViewById(R.id.first_name);
            holder.tagLineView = (TextView) v.findViewById(R.id.tagline);
            return holder;
        }
    }

}
