/*
 * Adapter for the tag pop-up list: each row shows one user's avatar and name from the tags list.
 * Rows are recycled through a ViewHolder kept in the view tag, so lookups by id happen only when a
 * row is first inflated.
 */
package com.zennerix.ui.post;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrolor.Utils;
import com.zennerix.R;
import com.zennerix.model.SimpleUser;

import java.util.ArrayList;
import java.util.List;

public class TagPopupAdapter extends BaseAdapter {
  /**
   * Callers fill or replace this list directly; the adapter reads it on every call, but the list
   * view redraws only after notifyDataSetChanged, which this class never calls.
   */
  public List<SimpleUser> tags = new ArrayList<>();

  private final LayoutInflater inflater;

  public TagPopupAdapter(Context context) {
    this.inflater = LayoutInflater.from(context);
  }

  @Override public int getCount() {
    return tags.size();
  }

  /**
   * getItem and getUser both return the SimpleUser at the position; an out-of-range position
   * throws from List.get.
   */
  @Override public Object getItem(int position) {
    return getUser(position);
  }

  public final SimpleUser getUser(int position) {
    return tags.get(position);
  }

  /**
   * Ids are just positions, so they change whenever the list is reordered or edited.
   */
  @Override public long getItemId(int position) {
    return position;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder vh;
    // A new row is inflated and its holder stored in the view tag; a recycled row reuses that
    // stored holder instead of searching for its children again.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.list_item_tag_popup, parent, false);
      vh = ViewHolder.from(convertView);
      convertView.setTag(vh);
    } else {
      vh = (ViewHolder) convertView.getTag();
    }

    SimpleUser user = tags.get(position);
    // The placeholder shows while the photo loads.
    Utils.setImageWithPlaceholder(vh.avatar, user.getPhotoUrl(), R.drawable.placeholder);
    vh.nameText.setText(user.getName());

    return convertView;
  }

  /**
   * Caches a row's child views; from() is the only place it is built.
   */
  private static class ViewHolder {
    public View rootView;
    public ImageView avatar;
    public TextView nameText;

    public static ViewHolder from(View view) {
      ViewHolder vh = new ViewHolder();
      vh.rootView = view;
      vh.avatar = (ImageView) view.findViewById(R.id.image);
      vh.nameText = (TextView) view.findViewById(R.id.first_name);
      return vh;
    }
  }
}
