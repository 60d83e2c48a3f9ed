/*
 * Shows a list of users, each row with avatar, name, optional tagline, a Facebook-friend icon and
 * a follow checkbox. getView binds each SimpleUser into a cached ViewHolder and stores that user
 * as the checkbox tag. The one shared checked-change listener reads the tag, updates the user's
 * follow flags and the signed-in user's following count, calls the follow or request service,
 * broadcasts "refresh_profile", records the user in FollowHolder and redraws. The list passed in
 * is also the superclass's list, so replaceAll and addAll change it in place.
 */
package com.zennerix.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrolor.AgmoUser;
import com.norrolor.Utils;
import com.norrolor.widget.CircularImageView;
import com.zennerix.R;
import com.zennerix.model.SimpleUser;
import com.zennerix.model.User;
import com.zennerix.services.FollowUserService;
import com.zennerix.services.RequestUserService;
import com.zennerix.util.FollowHolder;

import java.util.Collection;
import java.util.List;

public class ProfileFollowAdapter extends ArrayAdapter<SimpleUser> {

  private final LayoutInflater inflater;
  private String currentUserId;

  /**
   * One listener serves every row and relies on getView having tagged the checkbox with its
   * SimpleUser and set its label. For a private account, checking only marks a request, so the
   * following count is left unchanged.
   */
  private final CompoundButton.OnCheckedChangeListener checkedChangeListener =
      new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          AgmoUser agmoUser = AgmoUser.getInstance(getContext());
          User currentUser = agmoUser.getUser();
          int totalFollowings = currentUser.getTotalFollowings();

          SimpleUser tag = (SimpleUser) buttonView.getTag();
          boolean cancelRequest = false;

          if (tag.isIsPrivate()) {
            if (isChecked) {
              tag.setIsFollowRequesting(isChecked);
            } else {
              // Unchecking a box labelled "Requested" withdraws a pending request instead of
              // unfollowing, so only a real unfollow lowers the count: 3 becomes 2 on unfollow but
              // stays 3 on a cancel.
              cancelRequest = buttonView.getText().equals("Requested");
              if (!cancelRequest) {
                totalFollowings--;
              }
              tag.setIsFollowing(isChecked);
              tag.setIsFollowRequesting(isChecked);
            }

            // Clamps at zero, so an unfollow at a count of 0 gives 0 rather than -1.
            if (totalFollowings < 0) totalFollowings = 0;

            currentUser.setTotalFollowings(totalFollowings);
            tag.setIsFollowRequestSent(isChecked);
            // A withdrawn request goes to the request service as a negative response; every other
            // change, including a new request, goes through the follow service.
            if (cancelRequest) {
              // cancel request
              RequestUserService.respondToUserRequest(getContext(), false, tag.getUserId(), true);
            } else {
              FollowUserService.startFollowing(getContext(), isChecked, tag.getUserId());
            }
            // Asks receivers of the local "refresh_profile" broadcast to reload, keeps the changed
            // user in FollowHolder, and redraws so getView relabels the box from the new flags.
            Intent broadcastIntent = new Intent("refresh_profile");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);
            FollowHolder.addSimpleUser(tag);
            notifyDataSetChanged();
          } else {
            // Public accounts are followed at once, so the count moves by one either way before
            // the same clamp, service call and broadcast.
            if (isChecked) {
              totalFollowings++;
            } else {
              totalFollowings--;
            }
            if (totalFollowings < 0) totalFollowings = 0;

            currentUser.setTotalFollowings(totalFollowings);
            tag.setIsFollowing(isChecked);
            FollowUserService.startFollowing(getContext(), isChecked, tag.getUserId());

            Intent broadcastIntent = new Intent("refresh_profile");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);
            FollowHolder.addSimpleUser(tag);
            notifyDataSetChanged();
          }
        }
      };

  public final List<SimpleUser> users;

  public ProfileFollowAdapter(Context context, List<SimpleUser> users) {
    super(context, 0, users);
    inflater = LayoutInflater.from(context);

    this.users = users;
    // The signed-in user's id is read once; an empty or null id becomes "-1" so getView's equals
    // call has a value and does not hide the checkbox on rows with empty ids.
    this.currentUserId = AgmoUser.getInstance(context).getUser().getUserId();
    if (TextUtils.isEmpty(currentUserId)) {
      currentUserId = "-1";
    }
  }

  /**
   * clear() empties the list shared with ArrayAdapter, then the overriding addAll appends the new
   * rows and redraws.
   */
  public final void replaceAll(List<SimpleUser> items) {
    clear();
    addAll(items);
  }

  @Override public void addAll(Collection<? extends SimpleUser> collection) {
    users.addAll(collection);
    notifyDataSetChanged();
  }

  /**
   * Inflates only when no recycled view is given and keeps the ViewHolder in the view tag, so
   * later binds skip the view lookups.
   */
  @Override public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder h;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.list_item_follow, parent, false);
      h = ViewHolder.from(convertView);
      convertView.setTag(h);
    } else {
      h = (ViewHolder) convertView.getTag();
    }

    final SimpleUser user = getItem(position);
    // load photo
    Utils.loadProfilePicture(h.avatar, user.getPhotoUrl(), user.isAnonymous());

    h.nameText.setText(user.getName());
    if (!TextUtils.isEmpty(user.getTagLine()) && !user.isAnonymous()) {
      h.taglineText.setVisibility(View.VISIBLE);
      h.taglineText.setText(user.getTagLine());
    } else {
      h.taglineText.setVisibility(View.GONE);
    }

    // Rows for the signed-in user and for anonymous users hide the checkbox and drop its listener,
    // so a recycled box cannot act on a user it no longer shows.
    if (currentUserId.equals(user.getUserId())) {
      // dont show follow checkbox when its the currently logged in user
      h.followCheckBox.setVisibility(View.GONE);
      h.followCheckBox.setOnCheckedChangeListener(null);
    } else {
      if (user.isAnonymous()) {
        h.followCheckBox.setVisibility(View.GONE);
        h.followCheckBox.setOnCheckedChangeListener(null);
      } else {
        h.followCheckBox.setVisibility(View.VISIBLE);

        // we need to manually change the checkbox without invoking the listener
        h.followCheckBox.setOnCheckedChangeListener(null);
        // Both following and a pending request show as checked; the label tells them apart, with
        // "Requested" winning when both flags are set.
        h.followCheckBox.setChecked(user.isIsFollowing() || user.isIsFollowRequesting());
        if (h.followCheckBox.isChecked()) {
          if (user.isIsFollowRequesting()) {
            h.followCheckBox.setText("Requested");
          } else {
            h.followCheckBox.setText("Following");
          }
        } else {
          h.followCheckBox.setText("Follow");
        }
        // re-attach listener
        h.followCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        // The listener updates whatever SimpleUser it finds here, so this must be the user just
        // bound.
        h.followCheckBox.setTag(user);
      }
    }

    // show facebook icon only if friends
    h.facebookIcon.setVisibility(user.isIsFacebookFriend() ? View.VISIBLE : View.GONE);

    return h.rootView;
  }

  private static class ViewHolder {

    public final View rootView;
    public final CircularImageView avatar;
    public final ImageView facebookIcon;
    public final TextView nameText;
    public final TextView taglineText;
    public final CheckBox followCheckBox;

    private ViewHolder(View rootView, CircularImageView avatar, ImageView facebookIcon,
        TextView nameText, TextView taglineText, CheckBox followCheckBox) {
      this.rootView = rootView;
      this.avatar = avatar;
      this.facebookIcon = facebookIcon;
      this.nameText = nameText;
      this.taglineText = taglineText;
      this.followCheckBox = followCheckBox;
    }

    public static ViewHolder from(View rootView) {
      CircularImageView avatar = (CircularImageView) rootView.findViewById(R.id.image);
      ImageView facebookIcon = (ImageView) rootView.findViewById(R.id.fb_icon);
      TextView nameText = (TextView) rootView.findViewById(R.id.first_name);
      TextView taglineText = (TextView) rootView.findViewById(R.id.tagline);
      CheckBox followCheckBox = (CheckBox) rootView.findViewById(R.id.follow);

      return new ViewHolder(rootView, avatar, facebookIcon, nameText, taglineText, followCheckBox);
    }
  }
}
