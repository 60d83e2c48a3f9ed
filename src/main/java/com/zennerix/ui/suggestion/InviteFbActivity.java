/*
 * Loads the user's Facebook friends, lets the user pick up to 50 of them, and sends those picked a
 * Facebook invite. onCreate shows a progress bar and calls loadFriends, which logs in first if
 * needed. friendsListener then builds the InviteFbAdapter, whose selected set holds the selection
 * shared by every handler here. Item taps and the page buttons edit that set and call
 * updateActionMode, which keeps a contextual action mode open while anything is selected. Closing
 * that mode normally sends the invite, closing it with back finishes the activity, and a failed or
 * cancelled invite reopens the mode so the user can try again.
 */
package com.zennerix.ui.suggestion;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrolor.BaseOnLoginListener;
import com.norrolor.FbProfileSorter;
import com.zennerix.R;
import com.zennerix.ui.BaseActivity;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnFriendsListener;
import com.sromku.simple.fb.listeners.OnInviteListener;
import com.sromku.simple.fb.utils.Attributes;
import com.sromku.simple.fb.utils.PictureAttributes;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;
import java.util.Set;

/**
 * Lets the user pick Facebook friends and invite them.
 */
public class InviteFbActivity extends BaseActivity {
  // ~ Instance fields
  // --------------------------------------------------------------------------------------

  /** The adapter. */
  InviteFbAdapter adapter;

  /** The facebook. */
  SimpleFacebook facebook;

  /** The action mode. */
  private ActionMode actionMode;

  /** Whether the action mode is shown, and whether back was pressed while it was. */
  boolean inActionMode = false, backInActionMode = false;

  /** The offset of the currently selected page of friends. */
  private int pageOffset;

  /** The list view. */
  private ListView listView;

  /** The list container. */
  private View listContainer;

  /** The empty view. */
  private TextView emptyView;

  /** The progress bar. */
  private ContentLoadingProgressBar progressBar;

  /** The select clear and next50 buttons. */
  private Button selectClearButton, next50Button;

  // ~ Methods
  // --------------------------------------------------------------------------------------

  /**
   * Update action mode.
   */
  private void updateActionMode() {
    // With nothing selected the action mode is closed and the page buttons go back to their start
    // state, so deselecting the last friend by tapping also leaves "first 50" mode.
    if (adapter.selected.isEmpty()) {
      if (actionMode != null) {
        // finish() runs onDestroyActionMode, which nulls actionMode; because the selection is
        // empty there, no invite is sent.
        actionMode.finish();
      }

      selectClearButton.setText(R.string.first_50);
      next50Button.setVisibility(View.GONE);
    } else {
      if (actionMode == null) {
        // Only one action mode is started; later calls just retitle it, e.g. "3 selected" after a
        // third tap.
        actionMode = startSupportActionMode(actionModeCallback);
      }
      actionMode.setTitle(adapter.selected.size() + " selected");
    }
  }

  /**
   * Invite selected.
   */
  private void inviteSelected() {
    if (facebook.isLogin()) {
      Set<Profile> selected = adapter.selected;

      // Builds a comma-separated id list, e.g. ids 11 and 22 give "11,22," and then "11,22" once
      // the trailing comma is removed below.
      StringBuilder selectedCsv = new StringBuilder();
      for (Profile profile : selected) {
        selectedCsv.append(profile.getId()).append(",");
      }

      // Reads the last character, which needs at least one selected profile; onDestroyActionMode
      // calls this only when the selection is non-empty.
      if (",".equals(String.valueOf(selectedCsv.charAt(selectedCsv.length() - 1)))) {
        selectedCsv.deleteCharAt(selectedCsv.length() - 1);
      }
      // Friends Invite
      facebook.invite(selectedCsv.toString(), "Check out PollHub", inviteListener, null);
    } else {
      // When logged out, login runs first and the whole invite is retried from its success
      // callback, reading the selection again at that point.
      facebook.login(new BaseOnLoginListener() {

        @Override
        public void onLogin(String accessToken, List<Permission> acceptedPermissions,
            List<Permission> declinedPermissions) {
          inviteSelected();
        }

      });
    }
  }

  // ~ Inner Classes
  // ------------------------------------------------------------------------------------

  /** The invite listener. */
  final OnInviteListener inviteListener = new OnInviteListener() {
    // On failure, exception or cancel the selection is kept, and since onDestroyActionMode already
    // nulled actionMode, updateActionMode starts a new mode so that closing it retries the invite.
    @Override
    public void onFail(String reason) {
      updateActionMode();
    }

    @Override
    public void onException(Throwable throwable) {
      updateActionMode();
    }

    @Override
    public void onComplete(List<String> invitedFriends, String requestId) {
      // The shown count comes from the invite result rather than the local selection, and success
      // closes the activity.
      Toast.makeText(InviteFbActivity.this, "Invited friends: " + invitedFriends.size(),
          Toast.LENGTH_SHORT)
          .show();

      finish();
    }

    @Override
    public void onCancel() {
      updateActionMode();
    }
  };

  // ~ Methods
  // --------------------------------------------------------------------------------------

  /*
   * (non-Javadoc)
   * 
   * @see android.support.v7.app.AppCompatActivity#onCreate(android.os.Bundle)
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.list_view_fb_friend);
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

    listContainer = findViewById(R.id.listContainer);
    listView = (ListView) findViewById(R.id.listView);
    emptyView = (TextView) findViewById(R.id.empty);
    progressBar = (ContentLoadingProgressBar) findViewById(R.id.progressbar);
    selectClearButton = (Button) findViewById(R.id.selectClear);
    next50Button = (Button) findViewById(R.id.next50);

    // The empty view reads "Try again later" until a failed friends request replaces the text with
    // the reason.
    listView.setOnItemClickListener(itemClickListener);
    emptyView.setText("Try again later");
    listView.setEmptyView(emptyView);

    facebook = SimpleFacebook.getInstance(this);

    selectClearButton.setOnClickListener(clickListener);
    next50Button.setOnClickListener(clickListener);

    // Starts with the list hidden and the progress bar shown; friendsListener later calls
    // setLoading(true) to reveal the list.
    setLoading(false);
    loadFriends();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zennerix.ui.BaseActivity#onResume()
   */
  @Override
  protected void onResume() {
    super.onResume();

    facebook = SimpleFacebook.getInstance(this);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * android.support.v4.app.FragmentActivity#onActivityResult(int, int,
   * android.content.Intent)
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Passes activity results on to SimpleFacebook so that its login and invite screens can report
    // back to the listeners.
    SimpleFacebook.getInstance(this).onActivityResult(requestCode, resultCode, data);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.support.v4.app.FragmentActivity#onBackPressed()
   */
  @Override
  public void onBackPressed() {
    // the adapter only exists once the friends have been loaded
    if (adapter != null) {
      // Clears the shared selection before the activity closes.
      adapter.selected.clear();
    }
    super.onBackPressed();
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Recomputed on every key event before dispatch, so it is true only while back is handled
    // during action mode; onDestroyActionMode reads it to choose between finishing and inviting,
    // then resets it.
    backInActionMode = inActionMode && (event.getKeyCode() == KeyEvent.KEYCODE_BACK);
    return super.dispatchKeyEvent(event);
  }

  // ~ Methods
  // --------------------------------------------------------------------------------------

  /**
   * Sets the loading.
   * 
   * @param isLoading
   *            the new loading
   */
  private void setLoading(boolean isLoading) {
    // true shows the list container and hides the progress bar; false does the reverse.
    if (isLoading) {
      listContainer.setVisibility(View.VISIBLE);
      progressBar.hide();
    } else {
      listContainer.setVisibility(View.GONE);
      progressBar.show();
    }
  }

  /**
   * Loads the friends list, logging in first if needed.
   */
  private void loadFriends() {
    if (facebook.isLogin()) {
      // Requests only id, name and a 100 by 100 square picture, the fields used by the rows and by
      // the invite.
      PictureAttributes attributes = Attributes.createPictureAttributes();
      attributes.setHeight(100);
      attributes.setWidth(100);
      attributes.setType(PictureAttributes.PictureType.SQUARE);
      Profile.Properties properties = new Profile.Properties.Builder().add("id").add("name")
          .add("picture", attributes).build();
      facebook.getFriends(properties, friendsListener);
    } else {
      // When logged out, login runs first and loadFriends repeats from its success callback.
      facebook.login(new BaseOnLoginListener() {

        @Override
        public void onLogin(String accessToken, List<Permission> acceptedPermissions,
            List<Permission> declinedPermissions) {
          loadFriends();
        }

      });
    }
  }

  // ~ Inner Classes
  // ------------------------------------------------------------------------------------

  /** A listener for {@link OnFriendsListener}. */
  private final OnFriendsListener friendsListener = new OnFriendsListener() {
    @Override
    public void onComplete(Object response) {
      // The response is cast without a check, so it must be a List of Profile.
      List<Profile> friends = (List<Profile>) response;

      // The adapter is created only here, which is why other handlers check it for null; its
      // selected set starts empty.
      adapter = new InviteFbAdapter(InviteFbActivity.this, friends);
      adapter.sort(new FbProfileSorter());
      listView.setAdapter(adapter);

      setLoading(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sromku.simple.fb.listeners.OnFriendsListener#onFail(java.lang.String)
     */
    @Override
    public void onFail(String reason) {
      Crouton.makeText(InviteFbActivity.this, reason, Style.ALERT).show();
      // The reason replaces the empty view's text, which the list shows because no adapter has
      // been set.
      emptyView.setText(reason);
      setLoading(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sromku.simple.fb.listeners.OnFriendsListener#onException(java.lang.Throwable)
     */
    @Override
    public void onException(Throwable throwable) {
      // Falls back to a fixed message when the exception has none; the empty view keeps its
      // default text.
      String errorMsg = throwable.getMessage();
      if (TextUtils.isEmpty(errorMsg)) {
        errorMsg = "Unexpected Facebook Error";
      }
      Crouton.makeText(InviteFbActivity.this, errorMsg, Style.ALERT).show();
      setLoading(true);
    }
  };

  // ~ Members
  // -----------------------------------------------------------------------------------------------

  /** The item click listener. */
  private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
      Profile item = adapter.getItem(position);
      // Caps the selection at 50: tapping a 51st friend only shows a notice, while a selected
      // friend can still be removed, e.g. tapping one of 50 selected leaves 49.
      if ((adapter.selected.size() >= 50) && !adapter.selected.contains(item)) {
        Crouton.makeText(InviteFbActivity.this, "Facebook limits 50 friends per invite.",
            Style.INFO).show();
      } else {
        if (adapter.selected.contains(item)) {
          adapter.selected.remove(item);
        } else {
          adapter.selected.add(item);
        }

        // Redraws the rows so each row's selected marker matches the set.
        adapter.notifyDataSetChanged();
      }

      updateActionMode();
    }
  };

  // ~ Members
  // -----------------------------------------------------------------------------------------------

  /** The action mode callback. */
  private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
    @Override
    public boolean onPrepareActionMode(ActionMode action, Menu menu) {
      // Switches the action bar to the contextual background; returning false reports the menu as
      // unchanged.
      getSupportActionBar().setBackgroundDrawable(
          getResources().getDrawable(R.drawable.cab_background_top_pollbook));
      return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      inActionMode = false;
      getSupportActionBar().setBackgroundDrawable(
          getResources().getDrawable(R.drawable.ab_solid_pollbook));
      // Nulled so the next updateActionMode starts a fresh mode instead of retitling a closed one.
      actionMode = null;

      // Closing without back sends the invite for a non-empty selection, while closing with back
      // finishes the activity.
      if (!backInActionMode) {
        if (!adapter.selected.isEmpty()) {
          inviteSelected();
        }
      } else {
        finish();
      }

      backInActionMode = false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode action, Menu menu) {
      // inActionMode lets dispatchKeyEvent tell a back press that closes this mode apart from an
      // ordinary one.
      inActionMode = true;
      return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode action, MenuItem item) {
      return true;
    }
  };

  // ~ Members
  // -----------------------------------------------------------------------------------------------

  /** The button click listener. */
  private final View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // the adapter only exists once the friends have been loaded
      if (adapter == null) {
        return;
      }
      // Every button press starts from an empty selection; selectPage then fills a page, while the
      // clear path leaves it empty.
      adapter.selected.clear();

      if (v == selectClearButton) {
        pageOffset = 0;

        // The button's current label is its state: showing first_50 means select the first page,
        // and any other label means clear.
        if (getString(R.string.first_50).equals(selectClearButton.getText().toString())) {
          selectClearButton.setText(R.string.clear_sel);
          next50Button.setVisibility(View.VISIBLE);
          // selectPage(0) selects friends 0 to 49, and the list scrolls to the first one.
          adapter.selectPage(pageOffset);
          listView.setSelection(pageOffset);
        } else {
          selectClearButton.setText(R.string.first_50);
          next50Button.setVisibility(View.GONE);
        }
      } else if (v == next50Button) {
        // Each press moves one page on, e.g. with 120 friends offsets 50 and 100 select 50-99 and
        // 100-119; at 150 selectPage does nothing, so the selection stays empty and
        // updateActionMode closes the mode and resets the buttons.
        pageOffset += 50;
        adapter.selectPage(pageOffset);
        listView.setSelection(pageOffset);
      }

      // Opens, retitles or closes the action mode to match the new selection.
      updateActionMode();
    }
  };

}
