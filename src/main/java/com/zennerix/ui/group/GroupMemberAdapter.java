/*
 * Binds each member of a group to a row showing avatar, name and an optional tagline. A row shows
 * the overflow button only when the group's admin flag is set and the row's user differs from the
 * signed-in user, whose id is read once in the constructor. A single shared click listener reads
 * the row's user from the button's tag and opens a menu. Choosing remove calls
 * GroupController.updateMembership, and only on success does the member leave the backing list,
 * the group's count drop, the list redraw and removeListener get told.
 */
package com.zennerix.ui.group;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrolor.AgmoUser;
import com.norrolor.ErrorUtil;
import com.norrolor.Utils;
import com.norrolor.widget.CircularImageView;
import com.zennerix.R;
import com.zennerix.controller.GroupController;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.model.Group;
import com.zennerix.model.SimpleUser;

import java.util.List;

/**
 * Row adapter for a group's members. An admin gets an overflow menu on every other member's row
 * that removes the member from the group; removeListener hears of each removal.
 */
public class GroupMemberAdapter extends ArrayAdapter<SimpleUser> {

  /**
   * Called once per successful removal, after the list has been redrawn.
   */
  public interface onUserRemoveListener {
    void onUserRemoved();
  }

  private final LayoutInflater inflater;
  private final Group group;
  /**
   * Not final because a null or empty id is replaced in the constructor.
   */
  private String currentUserId;

  /**
   * The list handed to ArrayAdapter, so addAll and clear act on it.
   */
  public final List<SimpleUser> members;
  /**
   * Optional; when null, removals are not reported to anyone.
   */
  public onUserRemoveListener removeListener;

  public GroupMemberAdapter(Context context, List<SimpleUser> members, Group group) {
    super(context, 0, members);
    inflater = LayoutInflater.from(context);
    this.members = members;
    this.group = group;
    // "-1" replaces a null or empty id so the equals check in getView never runs on null.
    this.currentUserId = AgmoUser.getInstance(context).getUser().getUserId();
    if (TextUtils.isEmpty(currentUserId)) {
      currentUserId = "-1";
    }
  }

  /**
   * The overflow button's tag is the row's user, set on every bind.
   */
  private final View.OnClickListener overflowClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      final SimpleUser user = (SimpleUser) v.getTag();
      PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
      // Only the item with id remove is handled; any other item returns false and is left to the
      // menu.
      popupMenu.getMenuInflater().inflate(R.menu.popup_invite, popupMenu.getMenu());
      popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        @Override public boolean onMenuItemClick(MenuItem item) {
          if (item.getItemId() == R.id.remove) {
            removeMember(user);
            return true;
          }
          return false;
        }
      });
      popupMenu.show();
    }
  };

  private void removeMember(final SimpleUser user) {
    // The member's id is passed first and the group's id second.
    GroupController.updateMembership(getContext(), new NetworkCallback<Boolean>() {
      @Override public void onCompleted(Exception e, Boolean result) {
        if (e != null) {
          // The error is shown only when the adapter's context is an Activity; otherwise it is
          // dropped without notice.
          if (getContext() instanceof Activity) {
            ErrorUtil.showError((Activity) getContext(), e);
          }
        } else {
          // Removal matches through SimpleUser.equals. Because this is the adapter's backing list,
          // the row disappears once notifyDataSetChanged runs.
          members.remove(user);
          // Clamped at zero, so a count of 5 becomes 4 and a count of 0 stays 0 rather than -1.
          // The Group is the object passed in, so whoever holds it sees the new count.
          group.setMembersCount(Math.max(0, group.getMembersCount() - 1));
          notifyDataSetChanged();
          if (removeListener != null) {
            removeListener.onUserRemoved();
          }
        }
      }
    }, user.getUserId(), group.getGroupId());
  }

  /**
   * Rows are recycled, so every view state set on one branch is reset on the others.
   */
  @Override public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder h;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.list_item_invite_member, parent, false);
      h = ViewHolder.from(convertView);
      convertView.setTag(h);
    } else {
      h = (ViewHolder) convertView.getTag();
    }

    final SimpleUser user = getItem(position);
    Utils.loadProfilePicture(h.avatar, user.getPhotoUrl(), user.isAnonymous());

    h.nameText.setText(user.getName());
    if (!TextUtils.isEmpty(user.getTagLine())) {
      h.taglineText.setVisibility(View.VISIBLE);
      h.taglineText.setText(user.getTagLine());
    } else {
      h.taglineText.setVisibility(View.GONE);
    }

    // Only an admin may remove members, and not from their own row.
    if (group.isIsAdmin() && !currentUserId.equals(user.getUserId())) {
      h.overflowButton.setVisibility(View.VISIBLE);
      h.overflowButton.setOnClickListener(overflowClickListener);
      // The tag is reset on every bind because a recycled row would otherwise keep the user it
      // showed before.
      h.overflowButton.setTag(user);
    } else {
      h.overflowButton.setVisibility(View.GONE);
      // A hidden button also loses its listener, so a recycled row cannot open a menu for its old
      // user.
      h.overflowButton.setOnClickListener(null);
    }

    return h.rootView;
  }

  /**
   * Holds the row's child views in the root view's tag, so findViewById runs once per inflated row
   * and not on every bind.
   */
  private static class ViewHolder {

    public final View rootView;
    public final CircularImageView avatar;
    public final TextView nameText;
    public final TextView taglineText;
    public final View overflowButton;

    private ViewHolder(View rootView, CircularImageView avatar, TextView nameText,
        TextView taglineText, View overflowButton) {
      this.rootView = rootView;
      this.avatar = avatar;
      this.nameText = nameText;
      this.taglineText = taglineText;
      this.overflowButton = overflowButton;
    }

    public static ViewHolder from(View rootView) {
      CircularImageView avatar = (CircularImageView) rootView.findViewById(R.id.image);
      TextView nameText = (TextView) rootView.findViewById(R.id.first_name);
      TextView taglineText = (TextView) rootView.findViewById(R.id.tagline);
      View overflowButton = rootView.findViewById(R.id.overflow);

      return new ViewHolder(rootView, avatar, nameText, taglineText, overflowButton);
    }
  }
}
