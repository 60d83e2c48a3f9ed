package com.zennerix.ui.suggestion;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zennerix.R;
import com.sromku.simple.fb.entities.Profile;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An {@link ArrayAdapter} to display a list of Facebook friends.
 */
public class InviteFbAdapter extends ArrayAdapter<Profile> {
  // ~ Instance fields
  // --------------------------------------------------------------------------------------

  /** All friends data set. */
  private final List<Profile> friends;

  /** Selected friends data. */
  final Set<Profile> selected;

  /** The image display options. */
  private final DisplayImageOptions imageOptions;

  // ~ Constructors
  // ------------------------------------------------------------------------------------

  /**
   * Instantiates a new invite fb adapter.
   * 
   * @param context
   *            The current context.
   * @param friends
   *            The list of friends to show.
   */
  public InviteFbAdapter(Context context, List<Profile> friends) {
    // Resource id 0 is never used for inflation, because getView inflates its own row layout.
    super(context, 0, friends);

    // The same list backs ArrayAdapter, so sort() reorders it too and pages from selectPage follow
    // the displayed order.
    this.friends = friends;
    selected = new HashSet<Profile>(friends.size());

    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cacheOnDisk(true);
    builder.showImageOnLoading(R.drawable.profilepic_ph);
    // RGB_565 uses two bytes per pixel instead of four and has no alpha channel.
    builder = builder.bitmapConfig(Bitmap.Config.RGB_565);
    builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
    builder.resetViewBeforeLoading(true);
    imageOptions = builder.build();
  }

  /**
   * Selects the page of up to 50 friends starting at the given offset.
   * 
   * @param offset
   *            the offset
   */
  public final void selectPage(int offset) {
    // An offset at or past the end leaves the current selection untouched.
    if (offset < friends.size()) {
      selected.clear();

      // The page is clamped to the end of the list: with 120 friends, offset 100 gives end 120 and
      // selects 20.
      int end = offset + 50;
      if (end > friends.size()) {
        end = friends.size();
      }

      selected.addAll(friends.subList(offset, end));
      this.notifyDataSetChanged();
    }
  }

  // ~ Methods
  // --------------------------------------------------------------------------------------

  /*
   * (non-Javadoc)
   * @see android.widget.ArrayAdapter#getView(int, android.view.View,
   * android.view.ViewGroup)
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder viewHolder;
    if (convertView == null) {
      viewHolder = new ViewHolder();
      convertView =
          LayoutInflater.from(getContext()).inflate(R.layout.list_item_invite_fb, parent, false);
      viewHolder.nameView = (TextView) convertView.findViewById(R.id.first_name);
      viewHolder.selectedView = (TextView) convertView.findViewById(R.id.selected);
      viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    Profile user = getItem(position);

    viewHolder.nameView.setText(user.getName());

    // Selection is read from the set on every bind, so notifyDataSetChanged is enough to show
    // changes.
    if (selected.contains(user)) {
      viewHolder.selectedView.setVisibility(View.VISIBLE);
    } else {
      viewHolder.selectedView.setVisibility(View.GONE);
    }

    String pictureUrl = user.getPicture();
    // Friends without a picture URL get the placeholder.
    if (TextUtils.isEmpty(pictureUrl)) {
      viewHolder.imageView.setTag(null);
      viewHolder.imageView.setImageDrawable(getContext().getResources().getDrawable(
          R.drawable.profilepic_ph));
    } else if (!pictureUrl.equals(viewHolder.imageView.getTag())) {
      viewHolder.imageView.setTag(pictureUrl);
      ImageLoader.getInstance().displayImage(pictureUrl, viewHolder.imageView, imageOptions);
    }

    return convertView;
  }

  // ~ Inner Classes
  // ------------------------------------------------------------------------------------

  /**
   * A ViewHolder to hold the required views to display.
   */
  class ViewHolder {
    /** The name view. */
    TextView nameView;

    /** The selected view. */
    TextView selectedView;

    /** The image view. */
    ImageView imageView;
  }
}
