/*
 * Builds the create-group screen: a custom action bar with Create and Cancel buttons, a group name
 * field, an optional group photo and a list of members to invite. The Create button is enabled
 * only while the trimmed name is non-empty. Picked photos come back through PhotoPickerHelper, and
 * picked members come back as JSON through onActivityResult. Both are held in photoUri and
 * selectedUsers until Create runs a chain of server calls: create the group, then add members if
 * there are any, then upload the photo if one was chosen. The hosting activity is finished when
 * the last step completes.
 */
package com.zennerix.ui.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrolor.AgmoUser;
import com.norrolor.ErrorUtil;
import com.norrolor.ImageUtil;
import com.norrolor.PhotoPickerHelper;
import com.norrolor.URLConst;
import com.norrolor.Utils;
import com.norrolor.widget.CircularImageView;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennerix.R;
import com.zennerix.controller.GroupController;
import com.zennerix.controller.NetworkCallback;
import com.zennerix.model.AgmoError;
import com.zennerix.model.Group;
import com.zennerix.model.SimpleUser;
import com.zennerix.ui.gallery.GalleryAlbumActivity;
import com.zennerix.ui.post.ChoicesTagActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CreateGroupFragment extends Fragment implements PhotoPickerHelper.onPhotoSelected {

    /**
     * Text button in the custom action bar view; nameWatcher toggles its enabled state as the name
     * changes.
     */
    private TextView postButton;

    public static Fragment newInstance() {
        Fragment fragment = new CreateGroupFragment();
        return fragment;
    }

    public CreateGroupFragment() {
    }

    private LinearLayout groupPhotoCard;
    private CircularImageView photoImage;
    /**
     * Content URI of the chosen group photo, or null when none has been picked; createGroup
     * uploads it only when it is set.
     */
    Uri photoUri;

    EditText groupNameInput;

    private LinearLayoutCompat memberList;

    /**
     * Refreshed in onResume so the helper is obtained again for this fragment each time it
     * resumes.
     */
    private PhotoPickerHelper photoPicker;
    /**
     * Row that opens the member picker; it is always kept as child 0 of memberList, so member rows
     * sit at index position + 1.
     */
    private View inviteFooter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_create_group, container, false);


        // Inflates the action bar layout with the action bar's themed context so its buttons match
        // the bar's theme.
        LayoutInflater actionBarInflater = (LayoutInflater) getSupportBar().getThemedContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customActionBar = actionBarInflater.inflate(R.layout.actionbar_custom_view_post_cancel, null);

        postButton = (TextView)customActionBar.findViewById(R.id.actionbar_post);
        postButton.setText("Create");
        // On first creation groupNameInput is still null here because it is looked up further
        // down, so hasGroupName returns false and the button starts disabled.
        postButton.setEnabled(hasGroupName());
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Connectivity is checked here with a Crouton banner, and createGroup checks it
                // again with a dialog.
                if (!Utils.isNetworkAvailable(getActivity())) {
                    Crouton.makeText(getActivity(), "No Internet connection. Please try again later.", Style.ALERT, 0).show();
                    return;
                }
                //creating the group
                if (hasGroupName()) {
                    createGroup(getActivity());
                }
            }
        });
        customActionBar.findViewById(R.id.actionbar_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        ActionBar supportBar = getSupportBar();
        // The mask covers custom, title and home while the value sets only custom, so the custom
        // view is shown and the title and home icon are hidden.
        supportBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        supportBar.setCustomView(customActionBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        supportBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_solid_pollbook_grey));
        supportBar.setDisplayHomeAsUpEnabled(false);

        groupPhotoCard = (LinearLayout) rootView.findViewById(R.id.group_photo_card);
        photoImage = (CircularImageView) rootView.findViewById(R.id.image);
        groupNameInput = (EditText) rootView.findViewById(R.id.group_name);

        memberList = (LinearLayoutCompat) rootView.findViewById(R.id.member_list);

        groupPhotoCard.setOnClickListener(cardClickListener);
        photoImage.setOnCircularClickListener(circularClickListener);
        groupNameInput.addTextChangedListener(nameWatcher);

        photoPicker = PhotoPickerHelper.getInstance(this);

        // Inflated against memberList for layout params but not attached yet; it is added by hand
        // below and again on each rebuild in showMembers.
        inviteFooter = LayoutInflater.from(getActivity())
            .inflate(R.layout.list_item_choices_footer, memberList, false);
        ((TextView)inviteFooter.findViewById(R.id.add_options)).setText("Invite members");
        inviteFooter.setOnClickListener(cardClickListener);

        memberList.addView(inviteFooter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        photoPicker = PhotoPickerHelper.getInstance(this);
    }

    private final CircularImageView.onCircularClickListener circularClickListener = new CircularImageView.onCircularClickListener() {
        @Override public final void onCircularClick(View v) {
            pickPhoto();
        }
    };

    /**
     * Shared by the photo card, the photo view and the invite footer, so it checks which view was
     * clicked.
     */
    private final View.OnClickListener cardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v == inviteFooter) {
                // Passes the current selection so the picker opens with it; the result comes back
                // to onActivityResult under the same request code.
                Intent intent = ChoicesTagActivity.createOriginalListIntent(getActivity(), selectedUsers);
                startActivityForResult(intent, 57978);
            } else if (v == groupPhotoCard || v == photoImage) {
                pickPhoto();
            }
        }
    };

    private final TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            // A name made only of spaces counts as empty. For example, "  " has length 2, but
            // trimmed it is empty, so the button stays disabled.
            boolean disable = s.length() == 0 || s.toString().trim().isEmpty();
            postButton.setEnabled(!disable);
        }
    };

    ProgressDialog progressDialog;

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is first passed to the photo helper so it can handle its own request codes;
        // the switch then handles only the invite picker result.
        PhotoPickerHelper.getInstance(this).onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 57978: {
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns the chosen users as a JSON array under "extras", which is
                    // parsed back into SimpleUser objects with a TypeToken for the generic list
                    // type.
                    String jsonExtras = data.getStringExtra("extras");
                    Type type = new TypeToken<List<SimpleUser>>(){}.getType();
                    ArrayList<SimpleUser> selectedUserList = Utils.getGson().fromJson(jsonExtras, type);
                    showMembers(selectedUserList);
                }
            }
        }
    }

    /**
     * Replaces the whole selection with the picker's result rather than merging it, then rebuilds
     * the rows from scratch: the footer first, then one row per user in list order.
     */
    private void showMembers(List<SimpleUser> selectedUserList) {

        selectedUsers.clear();
        selectedUsers.addAll(selectedUserList);

        memberList.removeAllViews();
        memberList.addView(inviteFooter);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0, size = selectedUserList.size(); i < size; ++i) {
            View view = inflater.inflate(R.layout.list_item_invite_member, memberList, false);
            CircularImageView photoImageView = (CircularImageView) view.findViewById(R.id.image);
            TextView nameTextView = (TextView) view.findViewById(R.id.first_name);
            TextView taglineTextView = (TextView) view.findViewById(R.id.tagline);
            ImageButton overflowButton = (ImageButton) view.findViewById(R.id.overflow);

            SimpleUser user = selectedUserList.get(i);

            // Rows whose user has no photo URL keep the layout's default image.
            if (!TextUtils.isEmpty(user.getPhotoUrl())) {
                ImageLoader.getInstance().displayImage(user.getPhotoUrl(), photoImageView);
            }

            nameTextView.setText(user.getName());

            taglineTextView.setText(user.getTagLine());
            // Hides the tagline view when it is empty so the row does not keep a blank line.
            taglineTextView.setVisibility(TextUtils.isEmpty(user.getTagLine()) ? View.GONE : View.VISIBLE);

            overflowButton.setOnClickListener(overflowClickListener);
            // The tag holds the row's position in selectedUsers, which the overflow popup reads to
            // know which member to remove.
            overflowButton.setTag(i);

            memberList.addView(view);
        }
    }

    @Override public final void onPhotoPicked(Intent data) {
        // A cancelled or empty pick leaves any earlier photoUri and preview in place.
        if (data == null || data.getData() == null) {
            return;
        }
        // Only the URI is stored here; it is turned into a file path and compressed when the group
        // is created.
        photoUri = data.getData();
        ImageLoader.getInstance().displayImage(data.getDataString(), photoImage);
    }

    @Override public final void onPhotoCancelled() {/* ignored */}

    public final void pickPhoto() {
        Bundle bundle = new Bundle(1);
        // Asks the gallery to allow only one image to be selected.
        bundle.putBoolean("single", true);
        photoPicker.startPicker(this, GalleryAlbumActivity.class, bundle);
    }

    /**
     * Applies the same trimmed, non-empty rule as nameWatcher, and also returns false before the
     * field has been looked up.
     */
    final boolean hasGroupName() {
        EditText nameEditText = groupNameInput;
        return nameEditText != null && !nameEditText.getText().toString().trim().isEmpty();
    }

    final List<SimpleUser> selectedUsers = new ArrayList<>();

    /**
     * Index into selectedUsers of the row whose overflow menu was opened last; -1 until one is
     * opened.
     */
    private int selectedPosition = -1;

    private final PopupMenu.OnMenuItemClickListener removeMemberListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.remove: {
                    // The view index is offset by one because the invite footer is child 0.
                    memberList.removeViewAt(selectedPosition + 1);
                    selectedUsers.remove(selectedPosition);
                    // keep the remaining overflow tags in line with the list positions
                    for (int index = selectedPosition; index < selectedUsers.size(); index++) {
                        // Example: members A, B and C have tags 0, 1 and 2 at children 1, 2 and 3.
                        // Removing B deletes child 2 and list entry 1, and the loop then re-tags
                        // C, now at child 2, with 1.
                        memberList.getChildAt(index + 1).findViewById(R.id.overflow).setTag(index);
                    }
                }
            }

            return false;
        }
    };

    private final View.OnClickListener overflowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag was set to the row's list position in showMembers and updated on each
            // removal.
            selectedPosition = (int) v.getTag();

            PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
            Menu menu = popupMenu.getMenu();
            int popupMenuRes = R.menu.popup_invite;
            popupMenu.getMenuInflater().inflate(popupMenuRes, menu);
            popupMenu.setOnMenuItemClickListener(removeMemberListener);
            popupMenu.show();

        }
    };

    private ActionBar getSupportBar() {
        return ((AppCompatActivity)getActivity()).getSupportActionBar();
    }

    /**
     * Runs the server calls in a fixed order, with each step started from the previous step's
     * callback: create the group, then add members if any were selected, then upload the photo if
     * one was chosen. One progress dialog is kept in progressDialog and replaced with an
     * "Uploading..." dialog before the upload.
     */
    private void createGroup(final Context context) {
        if (!Utils.isNetworkAvailable(context)) {
            new AlertDialog.Builder(context).setTitle("No Internet Connection")
                    .setMessage("Please ensure that you have internet connection.")
                    .setNeutralButton(android.R.string.ok, null).show();
            return;
        }

        // The dialog is indeterminate and not cancelable, so the user cannot leave the screen
        // while requests are running.
        progressDialog =  ProgressDialog.show(context, "", "", true, false);
        // The name is trimmed before it is sent, matching the rule that enables the button.
        final String groupName = groupNameInput.getText().toString().trim();
        GroupController.createGroup(context, new NetworkCallback() {
            @Override
            public void onCompleted(Exception e, final Object result) {
                final Group group = (Group) result;
                // When creation fails, the error is shown and the screen stays open so the user
                // can try again.
                if (e != null) {
                    ErrorUtil.showError(getActivity(), e);
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    return;
                } else {
                    // group is created
                    if (selectedUsers.isEmpty()) {
                        if (photoUri == null) {
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            getActivity().finish();
                            return;

                        } else {
                            // upload the group photo
                            String filePath = Utils.getRealPathFromUri(getActivity(), photoUri);
                            // The new group's id from the create response is needed to build the
                            // photo upload URL.
                            String groupId = group.getGroupId();
                            if (progressDialog != null)
                                progressDialog.dismiss();

                            progressDialog =  ProgressDialog.show(getActivity(), "", "Uploading...", true, false);
                            // The URL is built from the current user's access token and the group
                            // id.
                            final String url = URLConst.getGroupPhotoUrl(AgmoUser.getInstance(getActivity()).getAccessToken(), groupId);
                            File file = new File(filePath);
                            // The photo is compressed before upload, and the compressed file's
                            // name is used as the multipart part name.
                            File compressedFile = ImageUtil.compressImage(getActivity(), file);
                            Ion.with(getActivity()).load(url).setMultipartFile(compressedFile.getName(), compressedFile)
                                    .asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
                                @Override
                                public void onCompleted(Exception e, Response<String> result) {
                                    if (progressDialog != null)
                                        progressDialog.dismiss();

                                    // A response other than HTTP 200 counts as a failure; its body
                                    // is wrapped in an AgmoError so ErrorUtil can show it.
                                    if (e != null || result.getHeaders().code() != 200) {
                                        if (e == null) {
                                            e = new AgmoError(result.getResult());
                                        }
                                        ErrorUtil.showError(getActivity(), e);
                                    }

                                    // The activity finishes whether the upload succeeded or not,
                                    // since the group already exists at this point.
                                    getActivity().finish();
                                }
                            });
                        }
                    } else {
                        // Only user ids are sent to the server when adding members.
                        List<String> ids = new ArrayList<>(selectedUsers.size());
                        for (SimpleUser u : selectedUsers) {
                            ids.add(u.getUserId());
                        }

                        GroupController.addGroupMembers(getActivity(), new NetworkCallback() {
                                    @Override
                                    public void onCompleted(Exception e, final Object result) {
                                        // This branch runs whatever the value of e, so the screen
                                        // moves on to the photo upload or finishes even when
                                        // adding members failed.
                                        if (photoUri == null) {
                                            if (progressDialog != null)
                                                progressDialog.dismiss();

                                            getActivity().finish();

                                        } else {
                                            // upload the group photo
                                            String filePath = Utils.getRealPathFromUri(getActivity(), photoUri);

                                            String groupId = group.getGroupId();
                                            if (progressDialog != null)
                                                progressDialog.dismiss();

                                            progressDialog =  ProgressDialog.show(getActivity(), "", "Uploading...", true, false);
                                            final String url = URLConst.getGroupPhotoUrl(AgmoUser.getInstance(getActivity()).getAccessToken(), groupId);
                                            File file = new File(filePath);
                                            File compressedFile = ImageUtil.compressImage(getActivity(), file);
                                            Ion.with(getActivity()).load(url).setMultipartFile(compressedFile.getName(), compressedFile)
                                                    .asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
                                                @Override
                                                public void onCompleted(Exception e, Response<String> result) {
                                                    if (progressDialog != null)
                                                        progressDialog.dismiss();

                                                    if (e != null || result.getHeaders().code() != 200) {
                                                        if (e == null) {
                                                            e = new AgmoError(result.getResult());
                                                        }
                                                        ErrorUtil.showError(getActivity(), e);
                                                    }

                                                    getActivity().finish();
                                                }
                                            });
                                        }
                                        if (e != null) {
                                            ErrorUtil.showError(getActivity(), e);
                                        }
                                    }
                                },
                                group.getGroupId(),
                                ids);
                    }
                }
            }
        }, groupName);
    }
}
